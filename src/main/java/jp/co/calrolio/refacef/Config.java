/*
 * Compile-time constants: a debug switch and two grid layout values.
 */
package jp.co.calrolio.refacef;

final public class Config {
	// debug configuration
	final static boolean CONFIG_DISABLE_0AGREE = true;

	// grid folder
	public static final int GRID_MARGIN_H = 3;
	public static final int GRID_DIVNUM_H = 3;

}

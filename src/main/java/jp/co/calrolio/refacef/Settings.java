/*
 * Shows the app's preference screen, built from the settings XML resource, and holds shared
 * default values and opening-action codes for other code to read.
 */
package jp.co.calrolio.refacef;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {

	// 設定値のデフォルト
	public static final String DEFAULT_RESOLUTION = "48000";
	/**
	 * The string "2" matches OPENING_ACT_SIMPLE, so the default opening action is the simple one.
	 */
	public static final String DEFAULT_OPENING = "2";
	public static final boolean DEFAULT_ANIMATION = true;
	public static final boolean DEFAULT_GUIDE = false;
	public static final boolean DEFAULT_EXPAND = false;
	public static final boolean DEFAULT_SHAKE = true;

	public static final int OPENING_ACT_NOTHING = 0;
	public static final int OPENING_ACT_RANDOM = 1;
	public static final int OPENING_ACT_SIMPLE = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

}

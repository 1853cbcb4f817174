/*
 * Displays the usage layout as a static screen that keeps no state of its own.
 */
package jp.co.calrolio.refacef;

import android.app.Activity;
import android.os.Bundle;

public class Usage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.usage);
		
	}
}

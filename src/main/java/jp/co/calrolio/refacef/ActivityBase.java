/*
 * Base for the app's activities that ties each screen to the application-wide CompositeImage and
 * to three user settings read from default shared preferences. onCreate fetches the shared object
 * from the AppThrough application; when it is null, it shows an alert that ends the app instead of
 * reading settings. onResume finishes the activity once the application has been marked as ending,
 * and compares the stored resolution with the current preference so that a changed resolution also
 * ends the app. The options menu sends save and reset to subclass hooks and the other items to
 * static helpers on AppThrough.
 */
package jp.co.calrolio.refacef;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class ActivityBase extends Activity
{
	// Shared data for subclasses.
	protected CompositeImage mCompositeImage;
	protected AppThrough mApp;

	protected boolean mDoAnimation;
	/**
	 * Parsed from the resolution preference at creation; onResume compares against it to detect a
	 * change.
	 */
	protected int mMaxInputPixels;
	/**
	 * Parsed from the opening preference at creation and not reread on resume.
	 */
	protected int m_ActType;

	//------------------------------------------------------------------------
	// Activity lifecycle.
	//------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call parent class's create method.
		super.onCreate(savedInstanceState);
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onCreate");

		// Getting an application object.
		mApp = (AppThrough)this.getApplication();
		mCompositeImage = mApp.GetCompositeObject();
		// A null object is treated as out of memory: settings stay unread and the alert's OK
		// button ends the app.
		if (mCompositeImage == null)
		{
			Log.e("ReFace(ERR)", "no CompositeImage");
			Resources res = this.getResources();
			CharSequence mssageOutOfMemory =
					res.getString(R.string.message_out_of_memory)+"\n" +
					res.getString(R.string.message_exit);
			mApp.finishApplicationAlert(this, mssageOutOfMemory);

			AppThrough.LogActivity(this.getClass().getSimpleName(), "finish-ng01");
		}
		else
		{
			// Get setting values from shared preferences.
			String restmp = PreferenceManager.getDefaultSharedPreferences(this).getString(
					this.getResources().getString(R.string.prefkey_resolution), Settings.DEFAULT_RESOLUTION);
			// Preferences hold these as strings, so a value that is not an integer makes parseInt
			// throw NumberFormatException.
			mMaxInputPixels = Integer.parseInt(restmp);
			String acttmp = PreferenceManager.getDefaultSharedPreferences(this).getString(
					this.getResources().getString(R.string.prefkey_opening), Settings.DEFAULT_OPENING);
			m_ActType = Integer.parseInt(acttmp);

			// Get bool values from shared preferences.
			mDoAnimation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					this.getResources().getString(R.string.prefkey_animation), Settings.DEFAULT_ANIMATION);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onDestroy");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onStart");
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onRestart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onStop");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onResume");
		// Set by either finish dialog on AppThrough, so every activity resumed after an exit
		// confirmation closes itself in turn.
		if (mApp.IsApplicationEnd())
		{
			finish();

			AppThrough.LogActivity(this.getClass().getSimpleName(), "finish-resume");
		}
		else
		{
			// Getting setting values from shared preferences.
			String restmp = PreferenceManager.getDefaultSharedPreferences(this).getString(
					this.getResources().getString(R.string.prefkey_resolution), Settings.DEFAULT_RESOLUTION);
            // The resolution cannot change while the app runs: a differing value, for instance
            // after returning from the settings screen, ends the app through the alert.
            if (mMaxInputPixels != Integer.parseInt(restmp))
            {
            	Resources res = this.getResources();
    			CharSequence mssageChangeResolution =
    					res.getString(R.string.message_change_resolution)+"\n" +
    					res.getString(R.string.message_exit);
    			mApp.finishApplicationAlert(this, mssageChangeResolution);

            	AppThrough.LogActivity(this.getClass().getSimpleName(), "finish-resolution");
            }
            else
            {
            	// Getting setting values from shared preferences.
    			mDoAnimation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
    					this.getResources().getString(R.string.prefkey_animation), Settings.DEFAULT_ANIMATION);
            }
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AppThrough.LogActivity(this.getClass().getSimpleName(), "onPause");
	}

	//------------------------------------------------------------------------
	/// Menu
	//------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    // Subclasses adjust item visibility after inflation and before the menu is shown.
	    onMenuVisible(menu);
		return true;
	}

	// Assistant's function for menu handling
	public abstract void onMenuVisible(Menu menu);
	/**
	 * onReset and onSave are the subclass actions behind the reset and save menu items.
	 */
	public abstract void onReset();
	public abstract void onSave();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId())
	    {
	        case R.id.menu_save:
	        	onSave();
	            return true;
	        case R.id.menu_reset:
	        	onReset();
	            return true;
	        case R.id.menu_setteings:
	        	AppThrough.ShowSetting(this);
	            return true;
	        case R.id.menu_jump:
	        	AppThrough.StartMarketForPaid(this);
	            return true;
	        case R.id.menu_usage:
	        	AppThrough.ShowUsage(this);
	            return true;
	        case R.id.menu_exit:
	            // This only shows a confirmation; the activity finishes and the end flag is set
	            // only when the user answers yes.
	            mApp.finishApplicationNormal(this);

	            AppThrough.LogActivity("Detail", "finish-menu");
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}

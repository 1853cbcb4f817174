/*
 * Application object holding state that outlives single activities: the one CompositeImage created
 * at start, an end-of-app flag, temporary file paths and the pending targets of confirmation
 * dialogs. Finishing works in two steps: a dialog is shown over an activity, and only its positive
 * button sets the end flag and finishes that activity, after which ActivityBase.onResume finishes
 * the rest. Saving likewise asks first, then writes a PNG with a timestamped name that is not yet
 * taken under a directory on external storage and registers it in the media store. Static helpers
 * start the settings, usage and opening screens or a view intent, and the logging methods do
 * nothing.
 */
package jp.co.calrolio.refacef;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class AppThrough extends Application
{
	// Singleton object of CompositeImage
	private CompositeImage composite_image;

	/**
	 * Becomes true only in the positive handlers of the two finish dialogs and is never reset.
	 */
	private Boolean mIsAppEnd = false;

	// Temporary File Names.
	public String pathname_small_back = null;
	/**
	 * These temporary paths are filled by other code; Terminate deletes each one that is non-null.
	 */
	public String pathname_small_front = null;
	public String pathname_dictionary = null;
	public String pathname_sample_back = null;

	//------------------------------------------------------------------------
	// Application lifecycle.
	//------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created once per process, so every activity shares the same instance through
		// GetCompositeObject.
		composite_image = new CompositeImage();
	}

	/// Getter of composite_image object.
	public CompositeImage GetCompositeObject()
	{
		return composite_image;
	}

	//------------------------------------------------------------------------
	// Finish Application
	//------------------------------------------------------------------------
	public Boolean IsApplicationEnd()
	{
		return mIsAppEnd;
	}

	/**
	 * Holds the activity between showing the dialog and the user's answer; clearing it after use
	 * makes a repeated click do nothing.
	 */
	Activity mFinishApplicationNormalActivity = null;
	public void finishApplicationNormal(Activity activity)
	{
		mFinishApplicationNormalActivity = activity;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.message_exit)
			.setPositiveButton(
				R.string.label_yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mFinishApplicationNormalActivity != null)
						{
							mIsAppEnd = true;
							mFinishApplicationNormalActivity.finish();
							mFinishApplicationNormalActivity = null;
						}
					}
				}
			)
			.setNegativeButton( R.string.label_no, null)
			.create()
			.show();
	}

	/**
	 * Same pattern as the normal finish, but with a caller-supplied message and only an OK button,
	 * no negative one.
	 */
	Activity mFinishApplicationAlertActivity = null;
	public void finishApplicationAlert(Activity activity, CharSequence msg)
	{
		mFinishApplicationAlertActivity = activity;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(msg)
			.setPositiveButton(
				R.string.label_ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mFinishApplicationAlertActivity != null)
						{
							mIsAppEnd = true;
							mFinishApplicationAlertActivity.finish();
							mFinishApplicationAlertActivity = null;
						}
					}
				}
			)
			.create()
			.show();
	}

	/**
	 * Deletes the temporary files and then kills the process, so nothing after this call runs; a
	 * SecurityException stops the remaining deletions but not the kill.
	 */
	public void Terminate()
	{
		// Delete temporary files on the application.
		try {
			if (pathname_small_back != null)
				(new File(pathname_small_back)).delete();
			if (pathname_small_front != null)
				(new File(pathname_small_front)).delete();
			if (pathname_dictionary != null)
				(new File(pathname_dictionary)).delete();
			if (pathname_sample_back != null)
				(new File(pathname_sample_back)).delete();
		}
		catch (SecurityException se)
		{
			Log.e("Reface(ERR)", "SE(T)=" + se.getMessage());
		}

		// PID kill
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	//------------------------------------------------------------------------
	/// 保存関連メソッド
	//------------------------------------------------------------------------
	Activity mStoreImageActivity = null;
	/**
	 * Pending activity and bitmap for the save dialog; both buttons clear them so the bitmap is
	 * not held after the answer.
	 */
	Bitmap mStoreImageImage = null;

	public void StoreImage(Activity activity, Bitmap image)
	{
		// 保存しますか？
		mStoreImageActivity = activity;
		mStoreImageImage = image;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.message_confirm_save)
			.setPositiveButton(
				R.string.label_yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mStoreImageActivity != null  &&  mStoreImageImage != null)
						{
							StoreImageEx(mStoreImageActivity, mStoreImageImage);
						}

						mStoreImageActivity = null;
						mStoreImageImage = null;
					}
				}
			)
			.setNegativeButton(
				R.string.label_no,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mStoreImageActivity = null;
						mStoreImageImage = null;
					}
				}
			)
			.create()
			.show();
	}

	/**
	 * Returns true when compress reports success and no exception occurred; each failure path
	 * shows an alert instead of throwing.
	 */
	protected boolean StoreImageEx(Activity activity, Bitmap image)
	{
		boolean res;
		Resources resources = activity.getResources();
		// Checked before any file work: without mounted external storage or an image, nothing is
		// written.
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				|| image == null )
		{
			// No SD card.
			new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage( resources.getString(R.string.message_save_failed) + "\n"
					+ resources.getString(R.string.message_confirm_media))
			.setPositiveButton( R.string.label_ok, null)
			.create()
			.show();
			res = false;
		}
		else
		{
			// simple file save with no-thread.
	    	File file_obj = null;
	    	String file_title = null;
            String file_name = null;
            String path_name = null;
            FileOutputStream stream = null;

	    	long time_for_name = System.currentTimeMillis();
			try
			{
				// Open or create the directory.
		    	String dir_path =
		    			Environment.getExternalStorageDirectory().getPath() + "/"
						+ resources.getString(R.string.directory_name);
				(new File(dir_path)).mkdirs();

				// Open output file, check exist file
				while (true)
				{
	                file_title = "RF" +
	                		DateFormat.format("yyyyMMddkkmmss", new Date(time_for_name)).toString();
	                file_name = file_title + ".png";
	                path_name = dir_path + "/" + file_name;
	            	file_obj = new File(path_name);
	            	if ( !file_obj.exists())
	            		break;
	            	// Adding 1000 ms changes the seconds field, so each retry tests the next
	            	// second's name; e.g. if the name ending in 05 exists, the next one tried ends
	            	// in 06.
	            	time_for_name += 1000;
	            }

				// output png
				stream = new FileOutputStream(file_obj, false);
	            res = image.compress(Bitmap.CompressFormat.PNG, 100, stream);
	            // A failed compress is only logged here; res carries the failure to the cleanup
	            // below.
	            if ( !res)
	            {
					Log.e("Reface(ERR)", "COMPNG");
	            }
	            stream.flush();
	            stream.close();
			}
			catch (FileNotFoundException fe)
			{
				res = false;
			}
			catch (SecurityException se)
			{
				Log.e("Reface(ERR)", "SE=" + se.getMessage());
				res = false;
			}
			catch (IOException ioe)
			{
				res = false;
				// The stream is closed so the partial file can be deleted below; an error while
				// closing is ignored.
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
			}

			// Any failure deletes the partial or empty file so no broken image keeps the
			// timestamped name.
			if ( !res)
			{
				// クリーンアップ
				if (file_obj != null)
				{
					file_obj.delete();
				}

				// メッセージ表示
				new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setMessage( resources.getString(R.string.message_save_failed) + "\n" +
							resources.getString(R.string.message_confirm_file))
					.setPositiveButton( R.string.label_ok, null)
					.create()
					.show();
			}

			if (res)
			{
				// ギャラリーに登録
				ContentValues values = new ContentValues();
                // Registers the file by its absolute path so the gallery can list it; the returned
                // Uri is ignored, so res reflects only the write.
                values.put( MediaStore.Images.Media.DATA, path_name );
                values.put( MediaStore.Images.Media.SIZE, file_obj.length() );
                values.put( MediaStore.Images.Media.DISPLAY_NAME, file_name );
                values.put( MediaStore.Images.Media.MIME_TYPE, "image/png" );
                values.put( MediaStore.Images.Media.TITLE, file_title );
                getContentResolver().insert(
                		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			}

			if (res)
			{
				// 保存完了メッセージ
				Toast.makeText(
						activity,
						resources.getString(R.string.message_saved),
						Toast.LENGTH_SHORT)
					.show();
			}
		}

		return res;
	}

	//------------------------------------------------------------------------
	/// テスト期間チェック
	//------------------------------------------------------------------------
	public boolean JudgeTestPeriod(Activity activity)
	{
		boolean res;
		Date date_now = new Date(System.currentTimeMillis());
		// Fixed cutoff built with the deprecated Date(year, month, day) constructor, whose year
		// counts from 1900 and month from 0.
		Date date_check = new Date(111, 6, 1);
		// Only a time strictly before the cutoff returns true; at or after it, the app is ended
		// through the alert dialog and false is returned.
		if (date_now.before(date_check))
		{
			res = true;
		}
		else
		{
			Resources resources = activity.getResources();
			CharSequence msg = new String(
					resources.getString(R.string.message_outside_of_test_period)+"\n" +
					resources.getString(R.string.message_exit) );
			finishApplicationAlert(activity, msg);
			res = false;

			AppThrough.LogActivity("ReFace", "finish-test");
		}
		return res;
	}

	//------------------------------------------------------------------------
	/// 静的メソッド (Activityの直接生成)
	//------------------------------------------------------------------------
	public static void ShowSetting(Activity activity) {
		// Explicit intents to the app's own screens; the calling activity stays on the back stack
		// beneath them.
		Intent intent = new Intent(activity, Settings.class);
		activity.startActivity(intent);
	}

	public static void ShowUsage(Activity activity) {
		Intent intent = new Intent(activity, Usage.class);
		activity.startActivity(intent);
	}

	public static void ShowOpening(Activity activity) {
		Intent intent = new Intent(activity, Opening.class);
		activity.startActivity(intent);
	}

	public static void StartMarketForPaid(Activity activity) {
		Resources res = activity.getResources();
		try {
			// The target URI comes from a string resource; when no activity can handle it, the
			// exception is turned into an informational dialog.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(res.getString(R.string.uri_market_paid)));
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Marketにつながらないのでダイアログを出す
			new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage( res.getString(R.string.message_confirm_market))
				.setPositiveButton( R.string.label_ok, null)
				.create()
				.show();
		}
	}

	//------------------------------------------------------------------------
	/// ログ記録 (no-op)
	//------------------------------------------------------------------------
	public static void LogMemory()
	{
	}

	/**
	 * Both logging methods have empty bodies, so every call to them from the activities has no
	 * effect.
	 */
	public static void LogActivity(String name, String state)
	{
	}
}

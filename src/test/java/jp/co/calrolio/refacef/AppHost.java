package jp.co.calrolio.refacef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's part in the tests: it starts ReFace as the launcher does, keeps the media store
 * and its pictures, and answers the picker.
 */
final class AppHost {
	private AppHost() {
	}

	static ActivityController<ReFace> launch() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		return Robolectric.buildActivity(ReFace.class).setup();
	}

	static ReFace start() {
		return launch().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits until neither side of ReFace is being analysed any more. */
	static void waitAnalysis(ReFace reface) throws InterruptedException {
		String analysing = string(R.string.status_analysing);
		for (int i = 0; i < 1500; i++) {
			idle();
			if (!text(reface, R.id.status_back).equals(analysing) && !text(reface, R.id.status_front).equals(analysing)) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("analysis did not end");
	}

	/** The photo with a face (a small astronaut.png of scikit-image) as a file. */
	static File photo() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "astronaut.jpg");
		try (InputStream input = AppHost.class.getResourceAsStream("/astronaut.jpg")) {
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** A picture saved as a PNG file. */
	static File save(Bitmap bitmap, String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A picture of one plain colour as a PNG file. */
	static File plain(String name, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return save(bitmap, name);
	}

	/** Adds a picture to a volume of the media store; without DATA when withPath is false. */
	static Uri addPicture(String volume, File file, int orientation, boolean withPath) throws IOException {
		ContentValues values = new ContentValues();
		if (withPath) {
			values.put(MediaStore.Images.Media.DATA, file.getPath());
		}
		values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(
				MediaStore.Images.Media.getContentUri(volume), values);
		if (!withPath) {
			// 端末と同じく、パスを持たない行もファイルの中身は読める
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
					new FileInputStream(file));
		}
		return uri;
	}

	/** Taps a side's area of ReFace and answers its pick request with the given picture. */
	static void pick(ReFace reface, int areaId, Uri picture) {
		reface.findViewById(areaId).performClick();
		ShadowActivity.IntentForResult request = shadowOf(reface).getNextStartedActivityForResult();
		shadowOf(reface).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog. */
	static void answer(int button) {
		latestDialog().getButton(button).performClick();
		idle();
	}

	/** Opens Detail from ReFace's Compose with the photo as front. */
	static ActivityController<Detail> compose(ReFace reface) throws Exception {
		pick(reface, R.id.layout_front_view, addPicture("external", photo(), 0, true));
		waitAnalysis(reface);
		reface.findViewById(R.id.button_composite).performClick();
		Intent detail = shadowOf(reface).getNextStartedActivity();
		return Robolectric.buildActivity(Detail.class, detail).setup();
	}

	/** A private field of the app's object, which has no getter for it. */
	static Object field(Object target, String name) throws Exception {
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(target);
		return (value instanceof android.graphics.Point) ? new android.graphics.Point((android.graphics.Point) value) : value;
	}
}

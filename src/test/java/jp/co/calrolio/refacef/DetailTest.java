/*
 * Drives Detail, the screen that shows and edits the composite, after AppHost.compose has analysed
 * the photo as the front and opened Detail from ReFace. Touches are built with MotionEvent.obtain
 * and dispatched to the guide view. Results are then read from CompositeImage's private fields or
 * from drawn pixels counted per colour. Menu actions go through a confirmation dialog and
 * AppHost.answer, which presses a button and then runs the main looper.
 */
package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	/**
	 * Draws the view at its laid-out size into a new ARGB bitmap. A view that was never laid out
	 * has a width or height of 0, which createBitmap rejects.
	 */
	private static Bitmap snapshot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Counts only exact ARGB matches, so the alpha byte must match as well.
	 */
	private static int count(Bitmap bitmap, int color) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				count += (bitmap.getPixel(x, y) == color) ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * Builds one event with a pointer for each (x, y) pair in xy, giving the pointers ids 0, 1,
	 * ... in order. An odd trailing value is dropped by the integer halving.
	 */
	private static void touch(View view, int action, float... xy) {
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A one-finger drag from (x, y) by dx to the right. */
	private static void drag(View view, int x, int y, int dx) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		touch(view, MotionEvent.ACTION_UP, x + dx, y);
	}

	@Test
	public void composeOpensDetailShowingTheComposite() throws Exception {
		Detail detail = compose(start()).get();
		CompositeImage composite = ((AppThrough) detail.getApplication()).GetCompositeObject();
		ImageViewEx view = (ImageViewEx) detail.findViewById(R.id.detail_view);
		// Detail displays the very bitmap that the composite holds.
		assertSame(composite.GetCompsiteImage(), view.mBitmap);

		// 顔の外は背景(サンプル)のまま、顔の中は正面画像の顔
		Bitmap image = view.mBitmap;
		assertEquals(0xFF2E4A3A, image.getPixel(10, 10));
		// Scans y = 160 for x from 160 to 223, where the sample back shows the skin colour
		// 0xFFC07824 (ReFaceTest reads it at (191,159)). None of that colour may remain once the
		// front face is drawn in.
		int sampleSkin = 0;
		for (int x = 160; x < 224; x++) {
			sampleSkin += (image.getPixel(x, 160) == 0xFFC07824) ? 1 : 0;
		}
		assertEquals(0, sampleSkin);
		assertTrue(count(snapshot(view), 0xFF2E4A3A) > 0);
	}

	@Test
	public void guideAndZoomFollowTheirSettingsAndToggles() throws Exception {
		ReFace reface = start();
		// Both settings are written before compose, so Detail is created with them already on.
		PreferenceManager.getDefaultSharedPreferences(reface).edit()
				.putBoolean(string(R.string.prefkey_guide), true).putBoolean(string(R.string.prefkey_expand), true).commit();
		Detail detail = compose(reface).get();
		ToggleButton guide = (ToggleButton) detail.findViewById(R.id.button_guide);
		ToggleButton zoom = (ToggleButton) detail.findViewById(R.id.button_zoom);
		View guideView = detail.findViewById(R.id.guideView);
		View image = detail.findViewById(R.id.detail_view);
		int guideColor = detail.getResources().getColor(R.color.GUIDE_MAIN);
		assertTrue(guide.isChecked());
		assertTrue(zoom.isChecked());
		assertTrue(count(snapshot(guideView), guideColor) > 0);
		// Background pixels counted while zoomed, kept as the baseline for the whole-view check
		// below.
		int zoomedBackground = count(snapshot(image), 0xFF2E4A3A);

		guide.performClick();
		zoom.performClick();
		assertFalse(guide.isChecked());
		assertEquals(0, count(snapshot(guideView), guideColor));
		// 全体表示では顔のまわりの背景が広く見える
		assertTrue(count(snapshot(image), 0xFF2E4A3A) > zoomedBackground);
	}

	@Test
	public void gesturesMoveRotateBrightenZoomAndFlipTheFace() throws Exception {
		Detail detail = compose(start()).get();
		CompositeImage composite = ((AppThrough) detail.getApplication()).GetCompositeObject();
		View guide = detail.findViewById(R.id.guideView);
		int x = guide.getWidth() / 2;
		int h = guide.getHeight();
		// The composite is read as 256x256 with stride 256, so a later frame can be compared with
		// it pixel for pixel.
		int[] shown = new int[65536];
		composite.GetCompsiteImage().getPixels(shown, 0, 256, 0, 0, 256, 256);

		Point position = (Point) field(composite, "front_position");
		// A drag at mid height falls in the move area. The 40-pixel drag is expected to move
		// front_position by 20 on x and leave y unchanged.
		drag(guide, x, h / 2, 40);
		assertEquals(new Point(position.x + 20, position.y), field(composite, "front_position"));
		int[] moved = new int[65536];
		composite.GetCompsiteImage().getPixels(moved, 0, 256, 0, 0, 256, 256);
		assertFalse(java.util.Arrays.equals(shown, moved));

		int angle = (Integer) field(composite, "front_angle");
		// At a tenth of the height the same drag rotates the face by 12 degrees. At nine tenths it
		// sets the brightness to 1.04 without moving the face.
		drag(guide, x, h / 10, 40);
		assertEquals(angle + 12, field(composite, "front_angle"));
		drag(guide, x, h * 9 / 10, 40);
		assertEquals(1.04F, (Float) field(composite, "front_brightness"), 0.0001F);
		assertEquals(new Point(position.x + 20, position.y), field(composite, "front_position"));

		int zoom = (Integer) field(composite, "front_zoom");
		// Two fingers 100 pixels apart spread to 120 pixels apart. The second pointer goes down
		// with its index shifted into the action, and front_zoom is expected to become zoom * 1100
		// / 1000.
		touch(guide, MotionEvent.ACTION_DOWN, x - 50, h / 2);
		touch(guide, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, h / 2, x + 50, h / 2);
		touch(guide, MotionEvent.ACTION_MOVE, x - 60, h / 2, x + 60, h / 2);
		assertEquals(zoom * 1100 / 1000, field(composite, "front_zoom"));

		detail.findViewById(R.id.button_flip).performClick();
		assertEquals(true, field(composite, "front_flip"));
	}

	@Test
	public void resetPutsTheFaceBackOnlyOnYes() throws Exception {
		Detail detail = compose(start()).get();
		CompositeImage composite = ((AppThrough) detail.getApplication()).GetCompositeObject();
		View guide = detail.findViewById(R.id.guideView);
		Point automatic = (Point) field(composite, "front_position");
		// Moving the face away from its automatic position gives the reset something to undo.
		drag(guide, guide.getWidth() / 2, guide.getHeight() / 2, 40);

		shadowOf(detail).clickMenuItem(R.id.menu_reset);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNotEquals(automatic, field(composite, "front_position"));
		shadowOf(detail).clickMenuItem(R.id.menu_reset);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(automatic, field(composite, "front_position"));
	}

	@Test
	public void saveWritesANamedPngAndRegistersIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Detail detail = compose(start()).get();
		File folder = new File(Environment.getExternalStorageDirectory(), string(R.string.directory_name));

		// Answering No on the save dialog must write nothing, not even the folder.
		shadowOf(detail).clickMenuItem(R.id.menu_save);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(folder.exists());

		shadowOf(detail).clickMenuItem(R.id.menu_save);
		answer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(detail).clickMenuItem(R.id.menu_save);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.message_saved), ShadowToast.getTextOfLatestToast());
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		// Two saves give two files named RF plus a 14-digit yyyyMMddHHmmss stamp. Once sorted, the
		// second is exactly one second after the first, so the names differ even within the same
		// second.
		assertEquals(2, names.length);
		assertTrue(names[0], names[0].matches("RF\\d{14}\\.png"));
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("'RF'yyyyMMddHHmmss'.png'");
		assertEquals(format.parse(names[0]).getTime() + 1000, format.parse(names[1]).getTime());
		Bitmap saved = android.graphics.BitmapFactory.decodeFile(new File(folder, names[0]).getPath());
		// The first file decodes to the same pixels as the composite.
		assertTrue(saved.sameAs(((AppThrough) detail.getApplication()).GetCompositeObject().GetCompsiteImage()));

		try (Cursor cursor = detail.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			// The newest media store row holds the path of the second file.
			assertTrue(cursor.moveToLast());
			assertEquals(new File(folder, names[1]).getPath(), cursor.getString(0));
		}
	}

	@Test
	public void saveWithoutStorageShowsTheFailure() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Detail detail = compose(start()).get();
		shadowOf(detail).clickMenuItem(R.id.menu_save);
		answer(DialogInterface.BUTTON_POSITIVE);

		// With storage unmounted, the failure appears as a dialog whose message joins two strings
		// with a newline, and no folder is created.
		assertEquals(string(R.string.message_save_failed) + "\n" + string(R.string.message_confirm_media),
				shadowOf(latestDialog()).getMessage().toString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), string(R.string.directory_name)).exists());
	}

	@Test
	public void guideAreasSplitTheHeightInFifths() {
		GuideView guide = new GuideView(RuntimeEnvironment.getApplication());
		// Measured at 300x1000, the guide splits at a fifth (200) and at four fifths (800) of the
		// height. Rows 0..199 rotate, 200..800 move or zoom, and 801 and below set the brightness.
		guide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		assertEquals(GuideView.AREA_ROTATION, guide.GetArea(0, 199));
		assertEquals(GuideView.AREA_MOVE_ZOOM, guide.GetArea(0, 200));
		assertEquals(GuideView.AREA_MOVE_ZOOM, guide.GetArea(0, 800));
		assertEquals(GuideView.AREA_BRIGHTNESS, guide.GetArea(0, 801));
	}
}

/*
 * Tests ImageViewer, the picture grid that ReFace's pick request opens, against the media store
 * provider registered under the authority media. openGrid taps the back area and starts
 * ImageViewer with the exact intent ReFace asked for. Thumbnails are then read back from the image
 * views the grid's adapter returns.
 */
package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	private ImageViewer openGrid(ReFace reface) {
		reface.findViewById(R.id.layout_back_view).performClick();
		Intent request = shadowOf(reface).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ImageViewer.class, request).setup().get();
	}

	/** The media store while the storage is unmounted. */
	public static class UnmountedStore extends MediaStoreProvider {
		/**
		 * Every query returns no cursor, whatever its arguments.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}
	}

	@Test
	public void gridShowsBothVolumesCroppedAndTurned() throws Exception {
		// 左半分が赤、右半分が青の横長画像
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, 100, 100, red);
		ReFace reface = start();
		File file = save(picture, "halves.png");
		// The same file goes in twice, once to internal with orientation 0 and once to external
		// with orientation 90, and an unreadable file goes in third. The grid is expected to list
		// them in that order, internal first.
		addPicture("internal", file, 0, true);
		Uri turned = addPicture("external", file, 90, true);
		File broken = new File(reface.getCacheDir(), "broken.png");
		Files.write(broken.toPath(), "not a picture".getBytes());
		addPicture("external", broken, 90, true);

		ImageViewer viewer = openGrid(reface);
		GridView grid = (GridView) viewer.findViewById(R.id.viewer_grid);
		assertEquals(3, grid.getAdapter().getCount());
		// サムネイルを作れない画像は空のセル
		assertNull(((BitmapDrawable) ((ImageView) grid.getAdapter().getView(2, null, grid)).getDrawable()).getBitmap());
		Bitmap plain = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable()).getBitmap();
		Bitmap rotated = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(1, null, grid)).getDrawable()).getBitmap();
		// Cells are square. 320 / 3 = 106 with integer division, and 106 less 12 gives 94 pixels
		// on the 320-pixel-wide test screen.
		int cell = 320 / 3 - 12;
		assertEquals(cell, plain.getWidth());
		assertEquals(cell, plain.getHeight());
		// 右上は、そのままなら青、90度回すと上半分の赤
		assertEquals(Color.BLUE, plain.getPixel(cell * 3 / 4, cell / 4));
		// At (70, 23) the unturned crop is blue, taken from the right half, while the turned crop
		// has the red half on top.
		assertEquals(Color.RED, rotated.getPixel(cell * 3 / 4, cell / 4));

		// Picking cell 1 must return the uri of the turned external row.
		grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
		assertEquals(turned, shadowOf(viewer).getResultIntent().getData());
	}

	@Test
	public void missingOrEmptyStoreToastsAndMenuDisablesSaveAndReset() {
		// アンマウント中のメディアストアはカーソルを返さない
		Robolectric.setupContentProvider(UnmountedStore.class, "media");
		// Building ReFace directly keeps UnmountedStore registered, whereas start() would register
		// the real store again.
		openGrid(Robolectric.buildActivity(ReFace.class).setup().get());
		assertEquals(string(R.string.message_no_target), ShadowToast.getTextOfLatestToast());

		// A real but empty store must give the same toast.
		ImageViewer viewer = openGrid(start());
		assertEquals(string(R.string.message_no_target), ShadowToast.getTextOfLatestToast());

		idle();
		assertFalse(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_save).isEnabled());
		assertFalse(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_reset).isEnabled());
		assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_usage).isEnabled());
	}
}

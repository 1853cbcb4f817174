/*
 * Tests ReFace, the main screen whose back and front sides each take a picture, analyse it for a
 * face and show a status text. Pictures come from the media store through AppHost.pick or through
 * the grid. Analysis ends asynchronously, so waitAnalysis polls both statuses until neither reads
 * analysing. Results are read from the app's shared CompositeImage through
 * AppThrough.GetCompositeObject.
 */
package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReFaceTest {
	@Test
	public void startShowsSampleBackAndOpening() {
		ReFace reface = start();

		// On start, the back side already holds the sample: its status is complete, its image is
		// visible with 0xFFC07824 at (191,159), and its face is at (130,98)-(253,221). The front
		// side is empty.
		assertEquals(string(R.string.status_complete), text(reface, R.id.status_back));
		ImageView back = (ImageView) reface.findViewById(R.id.image_back);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(0xFFC07824, ((BitmapDrawable) back.getDrawable()).getBitmap().getPixel(191, 159));
		assertEquals(string(R.string.status_no), text(reface, R.id.status_front));
		assertEquals(View.GONE, reface.findViewById(R.id.image_front).getVisibility());
		// Start also leaves a non-empty dictionary file in the files directory, starts Opening,
		// and puts an AdView last in the top layout.
		assertTrue(new File(reface.getFilesDir(), string(R.string.dictionary)).length() > 0);
		assertEquals(new Rect(130, 98, 253, 221), ((AppThrough) reface.getApplication()).GetCompositeObject().GetBackFace());
		assertEquals(Opening.class.getName(), shadowOf(reface).getNextStartedActivity().getComponent().getClassName());
		LinearLayout top = (LinearLayout) reface.findViewById(R.id.layout_reface);
		assertTrue(top.getChildAt(top.getChildCount() - 1) instanceof AdView);
	}

	@Test
	public void pickedPhotoIsAnalysedThroughThePictureGrid() throws Exception {
		ReFace reface = start();
		addPicture("external", photo(), 0, true);

		// Tapping the front title, and not only the front area, sends ACTION_PICK, which the
		// package manager resolves to ImageViewer.
		reface.findViewById(R.id.layout_front_title).performClick();
		ShadowActivity.IntentForResult request = shadowOf(reface).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		String picker = reface.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name;
		assertEquals(ImageViewer.class.getName(), picker);

		// The viewer gets a copy of the request intent. Its result code and data are then handed
		// back to ReFace by hand, and the front status turns to analysing at once.
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, new Intent(request.intent)).setup().get();
		GridView grid = (GridView) viewer.findViewById(R.id.viewer_grid);
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		assertTrue(viewer.isFinishing());
		shadowOf(reface).receiveResult(request.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(string(R.string.status_analysing), text(reface, R.id.status_front));

		waitAnalysis(reface);
		assertEquals(string(R.string.status_complete), text(reface, R.id.status_front));
		ImageView thumbnail = (ImageView) reface.findViewById(R.id.image_front);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertNotNull(thumbnail.getDrawable());
		Rect face = ((AppThrough) reface.getApplication()).GetCompositeObject().GetFrontFace();
		// The found face must be wider than 20 pixels and lie inside 256x256.
		assertTrue(face.toString(), face.width() > 20 && face.left >= 0 && face.top >= 0 && face.right <= 256 && face.bottom <= 256);
		// 肌の色は 0xRRGGBB (赤 > 緑 > 青)
		int skin = ((AppThrough) reface.getApplication()).GetCompositeObject().GetFrontColor();
		// Red is read as skin >> 16 without a mask, which needs the top byte of skin to be 0.
		assertTrue(Integer.toHexString(skin), (skin >> 16) > ((skin >> 8) & 0xff) && ((skin >> 8) & 0xff) > (skin & 0xff));
	}

	@Test
	public void pictureWithoutFaceOrUnreadableIsRefused() throws Exception {
		ReFace reface = start();
		// A plain blue picture has no face, so the toast joins two messages and the front goes
		// back to having no picture.
		pick(reface, R.id.layout_front_view, addPicture("external", plain("blue.png", 300, 200, 0xFF3050A0), 0, true));
		waitAnalysis(reface);

		assertEquals(string(R.string.message_detect_failed) + "\n" + string(R.string.message_select_front),
				ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.status_no), text(reface, R.id.status_front));
		assertEquals(View.GONE, reface.findViewById(R.id.image_front).getVisibility());

		// 画像として読めないファイル: パスのある行は分析で、パスのない行は一時コピーで断る
		File broken = new File(reface.getCacheDir(), "broken.png");
		Files.write(broken.toPath(), "not a picture".getBytes());
		// A broken file with a path is refused only after analysis, with the out-of-memory
		// message. Without a path, it is refused at once with the invalid-image message, and the
		// back keeps the sample.
		pick(reface, R.id.layout_front_view, addPicture("external", broken, 0, true));
		waitAnalysis(reface);
		assertEquals(string(R.string.message_out_of_memory) + "\n" + string(R.string.message_select_front),
				ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.status_no), text(reface, R.id.status_front));
		pick(reface, R.id.layout_back_view, addPicture("external", broken, 0, false));
		assertEquals(string(R.string.message_invalid_image), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.status_complete), text(reface, R.id.status_back));
	}

	@Test
	public void turnedPictureWithoutPathIsCopiedShrunkAndTurnedUpright() throws Exception {
		ReFace reface = start();
		// 左に90度倒して保存された写真 (向き 90)
		Bitmap upright = BitmapFactory.decodeFile(photo().getPath());
		Matrix left = new Matrix();
		left.postRotate(-90);
		// The 256x256 photo, turned 90 degrees left, is saved without a path and marked with
		// orientation 90, so ReFace must copy it and turn it upright.
		Bitmap turned = Bitmap.createBitmap(upright, 0, 0, 256, 256, left, true);
		pick(reface, R.id.layout_back_view, addPicture("external", save(turned, "turned.png"), 90, false));
		waitAnalysis(reface);

		assertEquals(string(R.string.status_complete), text(reface, R.id.status_back));
		assertTrue(new File(reface.getFilesDir(), "_RF_Back.png").exists());
		Bitmap work = BitmapFactory.decodeFile(new File(reface.getFilesDir(), string(R.string.file_back)).getPath());
		// The work picture must hold at most 48000 pixels, and its face must differ from the
		// sample's.
		assertTrue(work.getWidth() * work.getHeight() <= 48000);
		assertNotEquals(new Rect(130, 98, 253, 221), ((AppThrough) reface.getApplication()).GetCompositeObject().GetBackFace());
	}

	@Test
	public void samePictureAgainKeepsTheAnalysisAndBusySideRefusesTaps() throws Exception {
		ReFace reface = start();
		Uri photo = addPicture("external", photo(), 0, true);
		pick(reface, R.id.layout_front_view, photo);
		// While the front is analysing, a second tap shows a wait toast and must not start another
		// pick request.
		reface.findViewById(R.id.layout_front_view).performClick();
		assertEquals(string(R.string.message_analyzing) + "\n" + string(R.string.message_please_wait),
				ShadowToast.getTextOfLatestToast());
		assertNotEquals(Intent.ACTION_PICK, shadowOf(reface).getNextStartedActivityForResult().intent.getAction());
		waitAnalysis(reface);

		// Picking the same uri again keeps the analysis, so the status stays complete without any
		// wait.
		pick(reface, R.id.layout_front_view, photo);
		assertEquals(string(R.string.status_complete), text(reface, R.id.status_front));
	}

	@Test
	public void composeRefusesWhileASideIsMissingOrBusy() throws Exception {
		ReFace reface = start();
		View compose = reface.findViewById(R.id.button_composite);
		// Compose needs a front first, and then both sides idle. The toasts come in the order
		// select_front, getting_ready_front, getting_ready_back.
		compose.performClick();
		assertEquals(string(R.string.message_select_front), ShadowToast.getTextOfLatestToast());

		pick(reface, R.id.layout_front_view, addPicture("external", photo(), 0, true));
		compose.performClick();
		assertEquals(string(R.string.message_getting_ready_front) + "\n" + string(R.string.message_please_wait),
				ShadowToast.getTextOfLatestToast());
		waitAnalysis(reface);

		// A plain gray back has no face, so after analysis compose asks for a back and Detail is
		// not started.
		pick(reface, R.id.layout_back_view, addPicture("external", plain("gray.png", 200, 200, 0xFF808080), 0, true));
		compose.performClick();
		assertEquals(string(R.string.message_getting_ready_back) + "\n" + string(R.string.message_please_wait),
				ShadowToast.getTextOfLatestToast());
		waitAnalysis(reface);
		compose.performClick();
		assertEquals(string(R.string.message_select_back), ShadowToast.getTextOfLatestToast());
		assertNotEquals(new ComponentName(reface, Detail.class), shadowOf(reface).getNextStartedActivity().getComponent());
	}

	@Test
	public void swapNeedsBothSidesAndExchangesThem() throws Exception {
		ReFace reface = start();
		CompositeImage composite = ((AppThrough) reface.getApplication()).GetCompositeObject();
		// Swap with only the sample back is refused and changes nothing.
		reface.findViewById(R.id.button_swap).performClick();
		assertEquals(string(R.string.message_invalid_select), ShadowToast.getTextOfLatestToast());
		assertEquals(new Rect(130, 98, 253, 221), composite.GetBackFace());

		pick(reface, R.id.layout_front_view, addPicture("external", photo(), 0, true));
		waitAnalysis(reface);
		Rect front = new Rect(composite.GetFrontFace());
		int frontColor = composite.GetFrontColor();
		reface.findViewById(R.id.button_swap).performClick();

		// After swapping, the face rectangles and colours trade places: the sample's colour
		// 0xC07824 becomes the front's, the composite is under 384 pixels wide, and both sides
		// read complete.
		assertEquals(front, composite.GetBackFace());
		assertEquals(frontColor, composite.GetBackColor());
		assertEquals(new Rect(130, 98, 253, 221), composite.GetFrontFace());
		assertEquals(0xC07824, composite.GetFrontColor());
		assertTrue(composite.GetCompsiteImage().getWidth() < 384);
		assertEquals(string(R.string.status_complete), text(reface, R.id.status_back));
		assertEquals(string(R.string.status_complete), text(reface, R.id.status_front));
	}
}

package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReFaceTest {
	@Test
	public void startShowsSampleBackAndOpening() {
		ReFace reface = start();

		assertEquals(string(R.string.status_complete), text(reface, R.id.status_back));
		assertEquals(View.VISIBLE, reface.findViewById(R.id.image_back).getVisibility());
		assertEquals(string(R.string.status_no), text(reface, R.id.status_front));
		assertEquals(View.GONE, reface.findViewById(R.id.image_front).getVisibility());
		assertTrue(new File(reface.getFilesDir(), string(R.string.dictionary)).length() > 0);
		assertEquals(new Rect(130, 98, 253, 221), ((AppThrough) reface.getApplication()).GetCompositeObject().GetBackFace());
		assertEquals(Opening.class.getName(), shadowOf(reface).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedPhotoIsAnalysedThroughThePictureGrid() throws Exception {
		ReFace reface = start();
		addPicture("external", photo(), 0, true);

		reface.findViewById(R.id.layout_front_title).performClick();
		ShadowActivity.IntentForResult request = shadowOf(reface).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		String picker = reface.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name;
		assertEquals(ImageViewer.class.getName(), picker);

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
		assertTrue(face.toString(), face.width() > 20 && face.left >= 0 && face.top >= 0 && face.right <= 256 && face.bottom <= 256);
	}
}

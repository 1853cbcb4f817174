/*
 * Checks the options menus of ReFace and the screens they open: settings, usage, the paid version
 * in the store, and exit. Where ReFace has to react on coming back, the test drives its
 * ActivityController through pause and resume itself. Dialog texts are read through the shadow of
 * the latest dialog.
 */
package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void refaceMenuDisablesSaveAndReset() {
		ReFace reface = start();
		idle();
		assertFalse(shadowOf(reface).getOptionsMenu().findItem(R.id.menu_save).isEnabled());
		assertFalse(shadowOf(reface).getOptionsMenu().findItem(R.id.menu_reset).isEnabled());
		assertTrue(shadowOf(reface).getOptionsMenu().findItem(R.id.menu_exit).isEnabled());
	}

	@Test
	public void settingsOfferFiveAndChangedResolutionAsksToExit() {
		ActivityController<ReFace> controller = launch();
		ReFace reface = controller.get();
		shadowOf(reface).clickMenuItem(R.id.menu_setteings);
		Intent intent = shadowOf(reface).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// The settings screen has five preferences. The resolution defaults to 48000, the same
		// number that ReFaceTest holds the work picture's pixel count under.
		assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());

		ListPreference resolution = (ListPreference) settings.findPreference(string(R.string.prefkey_resolution));
		assertEquals("48000", resolution.getValue());
		// The new resolution is acted on only when ReFace resumes, at which point it asks to exit.
		resolution.setValue("120000");
		controller.pause().resume();
		assertEquals(string(R.string.message_change_resolution) + "\n" + string(R.string.message_exit), message(latestDialog()));
	}

	@Test
	public void usageAndPaidVersionOpen() {
		ReFace reface = start();
		shadowOf(reface).clickMenuItem(R.id.menu_usage);
		Intent usage = shadowOf(reface).getNextStartedActivity();
		assertEquals(Usage.class.getName(), usage.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(Usage.class, usage).setup().get().isFinishing());

		shadowOf(reface).clickMenuItem(R.id.menu_jump);
		Intent market = shadowOf(reface).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(string(R.string.uri_market_paid), market.getData().toString());

		// ストアアプリがない
		shadowOf(reface.getApplication()).checkActivities(true);
		shadowOf(reface).clickMenuItem(R.id.menu_jump);
		assertEquals(string(R.string.message_confirm_market), message(latestDialog()));
	}

	@Test
	public void exitClosesEveryScreenAndDeletesTemporaryFiles() throws Exception {
		ActivityController<ReFace> controller = launch();
		ReFace reface = controller.get();
		// The front is added without DATA, so ReFace reads it through the resolver and keeps its
		// own copy, _RF_Front.png.
		pick(reface, R.id.layout_front_view, addPicture("external", photo(), 0, false));
		waitAnalysis(reface);
		// Five temporary files must exist before exit: the two work pictures, the dictionary, the
		// sample back and the front copy.
		File[] temporary = {
			new File(reface.getFilesDir(), string(R.string.file_back)), new File(reface.getFilesDir(), string(R.string.file_front)),
			new File(reface.getFilesDir(), string(R.string.dictionary)), new File(reface.getFilesDir(), string(R.string.sample_back)),
			new File(reface.getFilesDir(), "_RF_Front.png")
		};
		for (File file : temporary) {
			assertTrue(file.getName(), file.exists());
		}

		// Back: No keeps the app
		reface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back is sent as a down event and an up event. The exit question then appears, and No
		// leaves ReFace running.
		reface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(string(R.string.message_exit), message(latestDialog()));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(reface.isFinishing());

		// Detail's menu Exit: Yes closes Detail, then ReFace as it comes back
		reface.findViewById(R.id.button_composite).performClick();
		Detail detail = Robolectric.buildActivity(Detail.class, shadowOf(reface).getNextStartedActivity()).setup().get();
		shadowOf(detail).clickMenuItem(R.id.menu_exit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// Detail's Yes finishes only Detail. ReFace finishes once it is resumed, and destroying it
		// deletes every temporary file and kills the process.
		controller.pause().resume();
		assertTrue(reface.isFinishing());
		controller.pause().stop().destroy();
		for (File file : temporary) {
			assertFalse(file.getName(), file.exists());
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}

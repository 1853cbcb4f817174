/*
 * Tests Opening, the animated screen that ReFace starts on launch, by writing the act and
 * animation preferences and then advancing the main looper's clock. open() requires ReFace's next
 * started activity to be Opening and builds it from that intent. runToEnd steps 100 ms at a time,
 * for up to 6000 steps (600 simulated seconds), and notes whether image A3 was ever visible.
 */
package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class OpeningTest {
	private static void setOpening(String act, boolean animation) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(string(R.string.prefkey_opening), act)
				.putBoolean(string(R.string.prefkey_animation), animation).commit();
	}

	private static Opening open() {
		ReFace reface = start();
		Intent intent = shadowOf(reface).getNextStartedActivity();
		assertEquals(Opening.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Opening.class, intent).setup().get();
	}

	/** Runs the opening tick by tick until it finishes itself; returns whether A3 showed. */
	private static boolean runToEnd(Opening opening) {
		boolean composed = false;
		for (int tick = 0; tick < 6000 && !opening.isFinishing(); tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			composed |= opening.m_ImageA3.getVisibility() == View.VISIBLE;
		}
		assertTrue(opening.isFinishing());
		return composed;
	}

	@Test
	public void simpleOpeningMeetsInTheCentreAndFinishes() {
		Opening opening = open();
		// With no preference written, the act is 2. After 600 ms, A1 is visible and starts left of
		// and below A2.
		assertEquals(2, opening.m_ActType);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, opening.m_ImageA1.getVisibility());
		// 対角の位置から
		assertTrue(opening.m_ImageA1.getPositionX() < opening.m_ImageA2.getPositionX());
		assertTrue(opening.m_ImageA1.getPositionY() > opening.m_ImageA2.getPositionY());
		assertTrue(runToEnd(opening));
		// Both images end at the same centred x, (screen width - image width) / 2, and A1 is
		// hidden.
		int centre = (opening.m_ScreenW - opening.m_ImageW) / 2;
		assertEquals(centre, opening.m_ImageA1.getPositionX());
		assertEquals(centre, opening.m_ImageA2.getPositionX());
		assertEquals(View.GONE, opening.m_ImageA1.getVisibility());
	}

	@Test
	public void randomOpeningBouncesUntilTheyMeetAndFinishes() {
		setOpening("1", true);
		Opening opening = open();
		assertTrue(runToEnd(opening));
		assertTrue(opening.judgeCollide());
	}

	@Test
	public void withoutAnimationTheEndShowsAtOnceAndATapCloses() {
		setOpening("2", false);
		Opening opening = open();
		assertEquals(View.VISIBLE, opening.m_ImageA1.getVisibility());
		assertEquals(View.VISIBLE, opening.m_ImageA3.getVisibility());
		// Without animation, nothing finishes on its own even after 10 simulated seconds, and only
		// a tap closes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(opening.isFinishing());

		opening.findViewById(R.id.opening_view).performClick();
		assertTrue(opening.isFinishing());
	}

	@Test
	public void openingZeroStartsNoOpening() {
		setOpening("0", true);
		// Act 0 starts no activity at all.
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void randomImagesBounceOffTheEdgesAndCollideByTopLeft() {
		setOpening("1", false);
		Opening opening = open();
		// A seeded Random keeps the bounce repeatable.
		opening.m_Rand = new Random(1);
		MoveImageView image = opening.m_ImageA1;
		// 左の壁に向かって進む
		image.setPosition(3, 100);
		// The third argument evaluates to 100 - 6 / -4 = 100 - (-1) = 101 with Java's truncating
		// division.
		image.setAngle(-4, 2, 100 - 3 * 2 / -4);
		image.setSpeed(8);
		image.setDirection(-1);
		// Moving left from x 3 at speed 8 hits the left wall. The direction turns to 1, dx becomes
		// positive, and the position stays within the movable area.
		opening.moveImage(image, 0);
		assertEquals(1, image.getDirection());
		assertTrue(image.getAngleDX() > 0);
		assertTrue(image.getPositionX() >= 0 && image.getPositionX() <= opening.m_MovableAreaX);
		assertTrue(image.getPositionY() >= 0 && image.getPositionY() <= opening.m_MovableAreaY);

		// 当たり判定は A1 の左上を中心とする枠に A2 の左上が入ること
		opening.m_ImageA1.setPosition(100, 100);
		// A2's top left placed half a collide-box width minus one to the right of A1's top left is
		// inside the box, and plus one is outside it.
		opening.m_ImageA2.setPosition(100 + opening.m_CollideArea.width() / 2 - 1, 100);
		assertTrue(opening.judgeCollide());
		opening.m_ImageA2.setPosition(100 + opening.m_CollideArea.width() / 2 + 1, 100);
		assertFalse(opening.judgeCollide());
	}
}

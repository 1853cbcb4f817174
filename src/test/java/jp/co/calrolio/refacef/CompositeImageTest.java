/*
 * Checks CompositeImage against two plain PNG pictures with faces at known rectangles, reading its
 * private state through AppHost.field because the class has no getters for it. Each test builds
 * its own object through composite(), so the back face is 100x100 and centred at (150,150), and
 * the front face is 50x50 and centred at (45,45).
 */
package jp.co.calrolio.refacef;

import static jp.co.calrolio.refacef.AppHost.*;
import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositeImageTest {
	/** Back 300x400 with its face at (100,100)-(200,200); front 200x100 with its face at (20,20)-(70,70). */
	private static CompositeImage composite(int frontColor, int backColor) throws Exception {
		CompositeImage composite = new CompositeImage();
		assertTrue(composite.SetBackImage(plain("back.png", 300, 400, 0xFF808080).getPath(), new Rect(100, 100, 200, 200), backColor));
		assertTrue(composite.SetFrontImage(plain("front.png", 200, 100, 0xFF404040).getPath(), new Rect(20, 20, 70, 70), frontColor));
		return composite;
	}

	@Test
	public void autoPositionPlacesScalesAndBalancesTheFace() throws Exception {
		// The ratios are back over front for each channel. Front 0x804020 against back 0xC07800
		// gives red 192/128 = 1.5 and green 120/64 = 1.875. Blue is 0/32, and its zero is counted
		// as 1, giving 1/32.
		CompositeImage composite = composite(0x804020, 0xC07800);
		composite.MoveAutoPosition();

		// The back face is twice as wide as the front face (100 against 50), so zoom 2000 stands
		// for a scale of two. The front position on each axis must then be 150 - 45*2 = 60.
		assertEquals(2000, field(composite, "front_zoom"));
		// 拡大しても合成顔の中心(150,150)は正面の顔の中心に重なる
		Point position = (Point) field(composite, "front_position");
		assertEquals(150, position.x + 45 * 2);
		assertEquals(150, position.y + 45 * 2);
		assertEquals(1.5F, (Float) field(composite, "base_r"), 0.0001F);
		assertEquals(1.875F, (Float) field(composite, "base_g"), 0.0001F);
		// 0 のチャンネルは 1 として扱う
		assertEquals(1.0F / 32, (Float) field(composite, "base_b"), 0.0001F);
		assertTrue(composite.Compose());
		// 角度 0 は回さずに描く
		assertEquals(0, field(composite, "front_angle"));
	}

	@Test
	public void zoomAndBrightnessStayInTheirRanges() throws Exception {
		CompositeImage composite = composite(0x808080, 0x808080);
		assertTrue(composite.MoveFaceScale(1500));
		assertEquals(1500, field(composite, "front_zoom"));
		// An out-of-range scale returns false but is still clamped, to 10000 above and 50 below.
		assertFalse(composite.MoveFaceScale(100000));
		assertEquals(10000, field(composite, "front_zoom"));
		assertFalse(composite.MoveFaceScale(1));
		assertEquals(50, field(composite, "front_zoom"));

		assertTrue(composite.MoveFaceBrightness(100));
		assertEquals(1.1F, (Float) field(composite, "front_brightness"), 0.0001F);
		assertFalse(composite.MoveFaceBrightness(-5000));
		assertEquals(0.1F, (Float) field(composite, "front_brightness"), 0.0001F);
		assertFalse(composite.MoveFaceBrightness(5000000));
		assertEquals(2000F, (Float) field(composite, "front_brightness"), 0.0001F);
	}

	@Test
	public void positionKeepsOnePixelOfOverlapAndAngleStaysInACircle() throws Exception {
		CompositeImage composite = composite(0x808080, 0x808080);
		// Positions clamp so that the 200x100 front keeps one pixel over the 300x400 back, from
		// (-199,-99) up to (299,399).
		assertTrue(composite.MoveFacePosition(10, -10));
		assertFalse(composite.MoveFacePosition(-10000, -10000));
		assertEquals(new Point(1 - 200, 1 - 100), field(composite, "front_position"));
		assertFalse(composite.MoveFacePosition(20000, 20000));
		assertEquals(new Point(299, 399), field(composite, "front_position"));

		// Angles wrap into 0..359: 10 - 30 = -20 becomes 340, and 340 + 380 = 720 becomes 0.
		composite.MoveFaceAngle(10);
		composite.MoveFaceAngle(-30);
		assertEquals(340, field(composite, "front_angle"));
		composite.MoveFaceAngle(380);
		assertEquals(0, field(composite, "front_angle"));
	}
}

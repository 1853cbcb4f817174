/*
 * Builds a composite in which a front photo shows through a feathered, transparent oval cut into
 * the face of a back photo. SetBackImage decodes the back image and shrinks its face rectangle
 * into composite_face. It then draws an oval mask of that size and rewrites the back pixels' alpha
 * to cut the hole; SetFrontImage only decodes the front image and records its face. The Move*
 * methods adjust shared transform state (offset, zoom, angle, flip, brightness, per-channel
 * gains), and Compose redraws composite_image from that state. Both images must be set before
 * Compose, MoveAutoPosition, MoveFacePosition, MoveFaceScale or MoveFaceFlip, since these read
 * image sizes.
 */
package jp.co.calrolio.refacef;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/////////////////////////////////////////////////////////////////////////////////////////////////////
// 合成画像・情報クラス
///////////////////////////////////////////////////////////////////////////////////////////////////
public class CompositeImage {
	// 背景顔画像・自動トリミング
	private static final float FACE_RATE_WIDTH    = 0.75F;	// 顔全体領域 X=左右：顔矩形に対する比率
	/**
	 * With the 0.75 width and 0.90 height rates, a 200×300 back face rectangle yields a centered
	 * 150×270 composite face.
	 */
	private static final float FACE_RATE_HEIGHT   = 0.90F;	// 顔全体領域 Y=上下：顔矩形(A)に対する比率
	private static final float FACE_RATE_OFFSET_V = 0.00F;	// 顔全体領域の垂直方向オフセット：(A)に対する比率

	// 合成顔画像 外周のぼかし
	private static final float BLUR_RATE_WIDTH    = 0.08F;	// ぼかし幅：背景顔画像に対する比率

	// 移動関連
	private static final int   MODIFY_MAX_ZOOM		= 10000;	// 前景顔ズーム最大値：0.05～10倍
	/**
	 * Zoom is stored as an integer scaled by ACCURACY_ZOOM, so 1000 means 1.0×, 50 means 0.05× and
	 * 10000 means 10×.
	 */
	private static final int   MODIFY_MIN_ZOOM		= 50;
	private static final int   ACCURACY_ZOOM		= 1000;		// ズーム精度係数：上記は実倍率×ズーム精度係数
	/**
	 * A step of 100 adds 100/1000 = 0.1 to the brightness factor, which is then kept within 0.1 to
	 * 2000.0.
	 */
	private static final float MODIFY_MIN_BRIGHTNESS= 0.1F;		// 明度係数最小：0.1～2000.0
	private static final float MODIFY_MAX_BRIGHTNESS= 2000.0F;
	private static final float ACCURACY_BRIGHTNESS	= 1000.0F;	// 明度精度係数：操作量÷明度精度係数を明度係数に加算

	// 背景顔画像＋前景顔画像をもとに作成するデータ
	// 画像データ
	private Bitmap	front_image;						// 前景用顔画像
	private Bitmap	back_image;							// 背景用顔画像
	/**
	 * Same size as back_image; created in SetBackImage and reused by every Compose, which clears
	 * it to black first.
	 */
	private Bitmap	composite_image;					// 合成画像
	// 画像に対する顔領域
	private Rect	front_face = new Rect();			// 前景用顔画像の顔領域
	private Rect	back_face = new Rect();				// 背景用顔画像の顔領域
	/**
	 * Stored in back-image pixels; Compose rotates around its center and MoveFaceScale keeps that
	 * center fixed.
	 */
	private RectF	composite_face = new RectF();		// 合成画像の顔領域

	// 合成画像に加工を加える数値群：背景顔画像＋処理済みデータをもとに作成するデータ
	// ・画像操作（顔領域以外と移動など）
	private int		front_color;			// 着目領域の平均色（移動時に使用）
	/**
	 * Together with front_color, holds a packed 0xRRGGBB color supplied by the caller;
	 * MoveAutoPosition divides back by front per channel to set the base gains.
	 */
	private int		back_color;
	private float	front_brightness;		// 明度補正：1.0＝オリジナル、1.0以上は明るく、1.0以下は暗く
	/**
	 * True while front_image holds a mirrored copy; Compose then shifts the drawing so the face
	 * keeps its unflipped position.
	 */
	private boolean	front_flip;
	private int		front_zoom;				// ズーム
	/**
	 * Top-left of the scaled front image in composite coordinates, before rotation.
	 */
	private Point	front_position = new Point();	// 座標
	// ・合成顔の形状と色補正
	private Bitmap	face_pos_image;			// 合成顔の顔領域の形状
	/**
	 * Per-channel gains multiplied with front_brightness in Compose's color matrix; 1.0 leaves a
	 * channel unchanged.
	 */
	private float	base_r;					//         背景/前景領域の各basis
	private float	base_g;
	private float	base_b;
	// ・補正
	private int		front_angle;			// 前景を回転するオプション

	/**
	 * No images are loaded yet, so Compose returns false until both setters succeed.
	 */
	public CompositeImage() {
		MoveClearPosition(false);
	}
	/**
	 * front_image is already null when MoveClearPosition(false) runs, so that call clears the flip
	 * flag without touching a bitmap.
	 */
	private void DestroyFrontData() {
		if (front_image != null) {
			if (!front_image.isRecycled())
				front_image.recycle();
			front_image = null;
		}
		front_face.set(0, 0, 0, 0);
		front_color = 0x808080;
		MoveClearPosition(false);
	}
	/**
	 * Releases the back bitmap together with the composite target and mask, since both are sized
	 * and placed from the back image and its face.
	 */
	private void DestroyBackData() {
		if (back_image != null) {
			if (!back_image.isRecycled())
				back_image.recycle();
			back_image = null;
		}
		back_face.set(0, 0, 0, 0);
		back_color = 0x808080;
		if (composite_image != null) {
			if (!composite_image.isRecycled())
				composite_image.recycle();
			composite_image = null;
		}
		composite_face.set(0, 0, 0, 0);
		if (face_pos_image != null) {
			if (!face_pos_image.isRecycled())
				face_pos_image.recycle();
			face_pos_image = null;
		}
	}
	/**
	 * Replacing the front image also resets every transform via DestroyFrontData; on decode
	 * failure the state is cleared again and false is returned.
	 */
	public boolean SetFrontImage(String filename, Rect face, int color) {
		DestroyFrontData();
		front_face.set(face);
		front_color = color;
		AppThrough.LogMemory();
		front_image = BitmapFactory.decodeFile(filename);
		AppThrough.LogMemory();
		if (front_image == null) {
			DestroyFrontData();
			return false;
		}
		return true;
	}
	/**
	 * Each later step needs the earlier one: the composite face needs back_face, the mask needs
	 * the composite face, and the alpha cut needs the mask. Any failure tears down all back data
	 * and returns false.
	 */
	public boolean SetBackImage(String filename, Rect face, int color) {
		DestroyBackData();
		back_face.set(face);
		back_color = color;
		AppThrough.LogMemory();
		back_image = BitmapFactory.decodeFile(filename);
		AppThrough.LogMemory();
		if (back_image == null) {
			DestroyBackData();
			return false;
		}
		composite_image = Bitmap.createBitmap(back_image.getWidth(),
											  back_image.getHeight(), Bitmap.Config.ARGB_8888);
		if (composite_image == null) {
			DestroyBackData();
			return false;
		}

		CalcCompositeFace();			// 合成顔の顔領域計算
		if (!MakeFacePosImage()) {// 合成顔の顔領域画像を作成
			DestroyBackData();
			return false;
		}
		if (!MakeTransparentFaceBackImage()) {// 背景の顔領域を透明化
			DestroyBackData();
			return false;
		}

		return true;
	}
	// 合成顔の顔領域の設定
	private void CalcCompositeFace() {
		RectF	area = new RectF(back_face);
		float width = area.width();
		float height = area.height();
		float rate = FACE_RATE_WIDTH;
		float offset = (width - width * rate) / 2.0F;
		area.left += offset;
		area.right -= offset;
		rate = FACE_RATE_HEIGHT;
		offset = (height - height * rate) / 2.0F;
		area.top += offset;
		area.bottom -= offset;
		rate = FACE_RATE_OFFSET_V;
		// With a rate of 0 this shift is zero, so the composite face stays vertically centered in
		// back_face.
		offset = area.height() * rate;
		area.top += offset;
		area.bottom += offset;
		composite_face.set(area);
	}
	// 変更不可の各種データ取得
	public Rect GetFrontFace() {
		return front_face;
	}
	public int GetFrontColor() {
		return front_color;
	}
	public Rect GetBackFace() {
		return back_face;
	}
	public int GetBackColor() {
		return back_color;
	}
	// 合成処理の実行
	public boolean Compose() {
		if (front_image == null || back_image == null) {
			return false;
		}

		// Where the back image's hole has reduced alpha and the front image does not reach, this
		// black shows through.
		composite_image.eraseColor(Color.BLACK);
		Canvas back_canvas = new Canvas(composite_image);
		back_canvas.save();

		// 前景顔画像
		Rect rect_original = new Rect(0, 0, front_image.getWidth(), front_image.getHeight());
		Rect rect_current = new Rect(rect_original);
		// Destination size is the front size times front_zoom/1000 in integer math; e.g. 800 px
		// wide at zoom 1500 gives 1200 px.
		rect_current.right *= front_zoom;
		rect_current.right /= ACCURACY_ZOOM;
		rect_current.bottom *= front_zoom;
		rect_current.bottom /= ACCURACY_ZOOM;
		int flip_dx = 0;
		if (front_flip) {
			// 左右が同じ位置に来るよう調整
			flip_dx = front_image.getWidth() - front_face.left * 2 - front_face.width();
			flip_dx = flip_dx * front_zoom / ACCURACY_ZOOM;
		}
		rect_current.offset( front_position.x - flip_dx, front_position.y );

		// Diagonal matrix scaling R, G and B by brightness times their base gain while keeping
		// alpha; e.g. brightness 1.2 with base_r 0.5 multiplies red by 0.6.
		float array[] = {
			front_brightness * base_r, 0, 0, 0, 0,
			0, front_brightness * base_g, 0, 0, 0,
			0, 0, front_brightness * base_b, 0, 0,
			0, 0, 0, 1, 0
		};
		ColorMatrix	cm = new ColorMatrix(array);
		ColorMatrixColorFilter	filter = new ColorMatrixColorFilter(cm);
		Paint	paint = new Paint();
		paint.setColorFilter(filter);

		// 回転角を0度～359度に抑える
		if (front_angle < 0) {
			front_angle = 0;
		} else if (front_angle > 359) {
			front_angle = 359;
		}
		// Only the front image is rotated, around the composite face center.
		back_canvas.rotate(front_angle, composite_face.centerX(), composite_face.centerY());
		back_canvas.drawBitmap(front_image, rect_original, rect_current, paint );
		// Restoring first keeps the back image unrotated; it is drawn last and on top, so the
		// front shows only where the back's oval has reduced alpha.
		back_canvas.restore();

		// 背景顔画像
		back_canvas.drawBitmap(back_image, 0, 0, null);

		return true;
	}
	// 取得関連
	public Bitmap GetCompsiteImage() {
		return composite_image;
	}
	public Rect GetCompsiteFace() {		// 取得するのは背景顔画像の顔領域
		return back_face;
	}

	// 画像設定パラメータを初期化と自動設定
	public void MoveClearPosition(boolean set_front_zero) {
		front_position.set(0, 0);
		front_zoom = ACCURACY_ZOOM;
		front_angle = 0;
		// With true, a mirrored bitmap is flipped back so front_flip stays in step with
		// front_image. With false, only the flag is cleared, as needed by callers where no front
		// bitmap exists.
		if (set_front_zero) {
			if (front_flip) {
				MoveFaceFlip();
			}
		} else {
			front_flip = false;
		}
		front_brightness = 1.0F;
		base_b = base_g = base_r = 1.0F;
	}
	public void MoveAutoPosition() {
		// Position is reset to 0 at zoom 1.0 first, so moving by the center difference lands the
		// front face center on the back face center. front_face must have non-zero width for the
		// integer zoom ratio; e.g. 200×1000/400 = 500 halves the front for a back face half as
		// wide.
		MoveClearPosition(true);
		// 合成顔の領域に揃える（背景画像顔領域のｘ・ｙと前景の合成顔領域のｘ・ｙを揃える）
		MoveFacePosition(back_face.centerX() - front_face.centerX(),
						 back_face.centerY() - front_face.centerY());
		// スケールを顔の大きさに合わせる
		MoveFaceScale(back_face.width() * ACCURACY_ZOOM / front_face.width());
		// 明度baseを自動設定
		float front, back;
		// Each channel gain is back/front, with both values raised to at least 1 to avoid dividing
		// by zero, then kept at 0.01 or more; e.g. front red 200 and back red 100 give base_r 0.5.
		front = (front_color >> 16) & 0xff;
		if (front < 1.0F)		front = 1.0F;
		back = (back_color >> 16) & 0xff;
		if (back < 1.0F)		back = 1.0F;
		base_r = back / front;
		if (base_r < 0.01F)		base_r = 0.01F;
		front = (front_color >> 8) & 0xff;
		if (front <= 1.0F)	front = 1.0F;
		back = (back_color >> 8) & 0xff;
		if (back <= 1.0F)	back = 1.0F;
		base_g = back / front;
		if (base_g < 0.01F)		base_g = 0.01F;
		front = front_color & 0xff;
		if (front <= 1.0F)		front = 1.0F;
		back = back_color & 0xff;
		if (back <= 1.0F)	back = 1.0F;
		base_b = back / front;
		if (base_b < 0.01F)		base_b = 0.01F;
	}
	// 位置移動
	public boolean MoveFacePosition(int dx, int dy) {
		boolean result = true;
		front_position.offset(dx, dy);
		// Keeps at least one pixel of the scaled front image over the back image: x stays within 1
		// − scaled width and back width − 1, e.g. −499 to 799 for a 500 px scaled front on an 800
		// px back. A false result means a clamp occurred.
		if (front_position.x < 1 - front_image.getWidth() * front_zoom / ACCURACY_ZOOM) {
			front_position.x = 1 - front_image.getWidth() * front_zoom / ACCURACY_ZOOM;
			result = false;
		} else if (front_position.x > back_image.getWidth() - 1) {
			front_position.x = back_image.getWidth() - 1;
			result = false;
		}
		if (front_position.y < 1 - front_image.getHeight() * front_zoom / ACCURACY_ZOOM) {
			front_position.y = 1 - front_image.getHeight() * front_zoom / ACCURACY_ZOOM;
			result = false;
		} else if (front_position.y > back_image.getHeight() - 1) {
			front_position.y = back_image.getHeight() - 1;
			result = false;
		}
		return result;
	}
	// ズームイン・ズームアウト
	public boolean MoveFaceScale(int add_zoom) {
		boolean result = true;
		///////////////////////////////////////////////////////////////////////////////////////////
		// Bitmapのズーム
		int last_zoom = front_zoom;
		// add_zoom is a relative factor in thousandths: 1100 turns zoom 1000 into 1100, 500 halves
		// it, and the product is then held to 50..10000.
		front_zoom *= add_zoom;
		front_zoom /= ACCURACY_ZOOM;
		if (front_zoom < MODIFY_MIN_ZOOM) {
			front_zoom = MODIFY_MIN_ZOOM;
			result = false;
		} else if (front_zoom > MODIFY_MAX_ZOOM) {
			front_zoom = MODIFY_MAX_ZOOM;
			result = false;
		}
		// ズーム後も合成顔が移動しないようの移動量を計算
		//   posn  = ZoomCenter * (Zoom - 1.0)
		//   新原点= 現行原点 - posn
		float ratio = (float)front_zoom / last_zoom;
		// Shifting by (ratio − 1) times the distance from position to the composite face center
		// keeps that center over the same front pixel; e.g. position 0, center 300, ratio 1.1
		// gives dx 30, and −30 + 300×1.1 = 300. Only the zoom clamp decides the returned result.
		int dx = (int)((ratio - 1.0F) * (composite_face.centerX() - front_position.x));
		int dy = (int)((ratio - 1.0F) * (composite_face.centerY() - front_position.y));
		MoveFacePosition(-dx, -dy);
		///////////////////////////////////////////////////////////////////////////////////////////
		return result;
	}
	// 明度操作
	public boolean MoveFaceBrightness(int step) {
		boolean result = true;
		// step is in thousandths, so step 50 adds 0.05; returns false when clamped.
		front_brightness += step / ACCURACY_BRIGHTNESS;
		if (front_brightness < MODIFY_MIN_BRIGHTNESS) {
			front_brightness = MODIFY_MIN_BRIGHTNESS;
			result = false;
		} else if (front_brightness > MODIFY_MAX_BRIGHTNESS) {
			front_brightness = MODIFY_MAX_BRIGHTNESS;
			result = false;
		}
		return result;
	}
	// 前景顔回転
	public void MoveFaceAngle(int degree) {
		front_angle += degree;
		// Java's % keeps the sign, so a negative sum is lifted by 360: 10 plus −30 gives −20, then
		// 340.
		front_angle %= 360;
		if (front_angle < 0) {
			front_angle += 360;
		}
	}
	// 前景顔左右反転
	public void MoveFaceFlip() {
		// Replaces front_image with a mirrored copy and recycles the old bitmap; front_flip tracks
		// the parity for Compose's offset.
		Matrix mat = new Matrix();
		mat.preScale(-1, 1);
		Bitmap flip_bitmap = Bitmap.createBitmap(front_image, 0, 0,
									front_image.getWidth(), front_image.getHeight(), mat, true);
		front_image.recycle();
		front_image = flip_bitmap;
		front_flip = !front_flip;
	}

	// 補助メソッド
	private boolean MakeFacePosImage() {
		// Mask size truncates the float composite face. The oval is drawn at the origin, so mask
		// pixel (x, y) maps to back pixel (composite_face.left + x, composite_face.top + y) in
		// SetTransparentData.
		face_pos_image = Bitmap.createBitmap((int)composite_face.width(),
										   (int)composite_face.height(), Bitmap.Config.RGB_565);
		if (face_pos_image == null) {
			return false;
		}
		// White marks outside the oval; MakeTransparent treats only pixels exactly equal to
		// Color.BLACK as inside.
		face_pos_image.eraseColor(Color.WHITE);
		Canvas	back_canvas = new Canvas(face_pos_image);
		Paint	paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		RectF	area = new RectF(composite_face);
		area.offsetTo(0, 0);
		back_canvas.drawOval(area, paint);

		return true;
	}
	private boolean MakeTransparentFaceBackImage() {
		int read_width  = back_image.getWidth();
		int read_height = back_image.getHeight();
		int[] image_buf = new int[read_width * read_height];
		// Pixels are copied out and the original recycled before the new bitmap is built; a null
		// from createBitmap makes SetBackImage discard all back data.
		back_image.getPixels(image_buf, 0, read_width, 0, 0, read_width, read_height);
		back_image.recycle();
		MakeTransparent(image_buf, read_width, read_height);
		back_image = Bitmap.createBitmap(image_buf, read_width, read_height, Bitmap.Config.ARGB_8888);
		if (back_image == null) {
			return false;
		}
		return true;
	}
	private void MakeTransparent(int[] image_buf, int read_width, int read_height) {
		// Feather width is 8% of the back face width, at least 1; e.g. a 200 px face gives 16.
		int blur_width = (int)(back_face.width() * BLUR_RATE_WIDTH);
		if (blur_width <= 0) blur_width = 1;
		int area_width = face_pos_image.getWidth();
		int area_height = face_pos_image.getHeight();
		// Each row is scanned from both ends to the middle. From the first black mask pixel on,
		// blur_cnt counts how deep into the oval a pixel lies and sets its alpha, so the rim fades
		// and pixels deeper than the feather become fully transparent.
		int half_width = area_width / 2;

		// 上半分
		for (int y = 0; y < blur_width; y++) {
			boolean enable = false;
			int blur_cnt = 0;						// 透明化処理範囲の外接点からのXON or OFF数
			for (int x = 0; x < half_width; x++) {
				// 外→内へスキャンし、透明化処理範囲を検知
				if (!enable && face_pos_image.getPixel(x, y) == Color.BLACK) {
					enable = true;
				}
				if (enable) {
					blur_cnt++;
					// 透明化処理を実行
					SetTransparentData(x, y, (y < blur_cnt) ? y : blur_cnt,
									   blur_width, image_buf, read_width);
				}
			}
			enable = false;
			blur_cnt = 0;
			for (int x = area_width - 1; x >= half_width; x--) {
				// 外→内へスキャンし、透明化処理範囲を検知
				if (!enable && face_pos_image.getPixel(x, y) == Color.BLACK) {
					enable = true;
				}
				if (enable) {
					blur_cnt++;
					// 透明化処理を実行
					SetTransparentData(x, y, (y < blur_cnt) ? y : blur_cnt,
									   blur_width, image_buf, read_width);
				}
			}
		}
		// 下半分
		for (int y = area_height - 1; y >= area_height - blur_width; y--) {
			boolean enable = false;
			int blur_cnt = 0;						// 透明化処理範囲の外接点からのXON or OFF数
			for (int x = 0; x < half_width; x++) {
				// 外→内へスキャンし、透明化処理範囲を検知
				if (!enable && face_pos_image.getPixel(x, y) == Color.BLACK) {
					enable = true;
				}
				if (enable) {
					blur_cnt++;
					// 透明化処理を実行
					SetTransparentData(x, y, (area_height - 1 - y < blur_cnt) ? area_height - 1 - y : blur_cnt,
									   blur_width, image_buf, read_width);
				}
			}
			enable = false;
			blur_cnt = 0;
			for (int x = area_width - 1; x >= half_width; x--) {
				// 外→内へスキャンし、透明化処理範囲を検知
				if (!enable && face_pos_image.getPixel(x, y) == Color.BLACK) {
					enable = true;
				}
				if (enable) {
					blur_cnt++;
					// 透明化処理を実行
					SetTransparentData(x, y, (area_height - 1 - y < blur_cnt) ? area_height - 1 - y : blur_cnt,
									   blur_width, image_buf, read_width);
				}
			}
		}
		// 中央部分
		for (int y = blur_width; y < area_height - blur_width; y++) {
			boolean enable = false;
			int blur_cnt = 0;						// 透明化処理範囲の外接点からのXON or OFF数
			for (int x = 0; x < half_width; x++) {
				// 外→内へスキャンし、透明化処理範囲を検知
				if (!enable && face_pos_image.getPixel(x, y) == Color.BLACK) {
					enable = true;
				}
				if (enable) {
					blur_cnt++;
					// 透明化処理を実行
					SetTransparentData(x, y, blur_cnt, blur_width, image_buf, read_width);
				}
			}
			enable = false;
			blur_cnt = 0;
			for (int x = area_width - 1; x >= half_width; x--) {
				// 外→内へスキャンし、透明化処理範囲を検知
				if (!enable && face_pos_image.getPixel(x, y) == Color.BLACK) {
					enable = true;
				}
				if (enable) {
					blur_cnt++;
					// 透明化処理を実行
					SetTransparentData(x, y, blur_cnt, blur_width, image_buf, read_width);
				}
			}
		}
	}
	private void SetTransparentData(int x, int y, int blur_cnt, int blur_width,
									int[] image_buf, int read_width) {
		int fade = 0;
		// With blur_width 10, depth 0 gives 230, 1 gives 205, 2 gives 179 and 9 gives 1. Depth 10
		// or more goes negative and is clamped to 0, fully transparent.
		fade = 255 * blur_cnt / -blur_width + 255 - 255 / blur_width;	// 透明度 0～(255-255/width)
		if (fade < 0) fade = 0;
		fade <<= 24;														// アルファ値の位置へシフト
		int image_x = (int)composite_face.left + x;
		int image_y = (int)composite_face.top + y;
		// Only alpha is replaced; RGB stays, so partly opaque rim pixels keep their colors.
		image_buf[read_width * image_y + image_x] &= 0x00FFFFFF;	// アルファ値をクリア
	    image_buf[read_width * image_y + image_x] |= fade;			// アルファ値を設定
	}
}

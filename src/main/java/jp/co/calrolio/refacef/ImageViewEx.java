/*
 * Draws a stored bitmap itself, scaled to fit the view and centred. The source is either the whole
 * bitmap or, in expand mode, the given rectangle widened to the view's aspect ratio.
 * setImageBitmapEx stores the bitmap and rectangle and chooses between a full and a partial
 * invalidate. onDraw reads that stored state, and changeExpandMode switches which source region it
 * uses.
 */
package jp.co.calrolio.refacef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {
	Bitmap	mBitmap;	// 描画されるビットマップを保持しているイメージ
	Rect	mRect;		// 描画対象矩形
	/**
	 * When true, onDraw takes the stored rectangle as its source instead of the whole bitmap, and
	 * setImageBitmapEx always redraws the whole view.
	 */
	boolean	mExpand;

	/**
	 * コンストラクタ(プログラムから動的に呼ばれる場合、文脈のみの指定)
	 * @param	context : アプリケーションコンテキスト
	 * @return	-
	 */
	public ImageViewEx(Context context) {
		super(context);
		Initilize();
	}

	/**
	 * コンストラクタ(layout.xmlで定義されたオブジェクトをバインドするとき呼ばれる)
	 * @param	context : アプリケーションコンテキスト
	 * @param	attrs : XML要素の属性
	 * @return	-
	 */
	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initilize();
	}

	/**
	 * コンストラクタ
	 * @param	context : アプリケーションコンテキスト
	 * @param	attrs : XML要素の属性
	 * @param	defStyle : スタイル定義
	 * @return	-
	 */
	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Initilize();
	}

	private void Initilize() {
		mBitmap = null;
		mRect = null;
		mExpand = false;
	}
	
	/**
	 * 拡大モードの変更
	 * @param	expand : true のとき拡大モード
	 * @return	-
	 */
	public void changeExpandMode(boolean expand) {
		mExpand = expand;
		
		return;
	}
	
	/**
	 * 描画ビットマップを転送
	 * @param	bitmap : ビットマップ
	 * @param	rect : 描画対象矩形
	 * @param	dirty_only_rect : true のとき矩形内のみ再描画を試みる
	 * @return	-
	 */
	public void setImageBitmapEx(Bitmap bitmap, Rect rect, boolean dirty_only_rect) {
		// A partial redraw happens only when dirty_only_rect is set, expand mode is off, and the
		// rectangle has the same edges as the one stored before. The first call, a null rectangle
		// or any changed edge redraws the whole view.
		boolean dirty = true;
		
		// 矩形が変化したとき、ないしは拡大モードのとき、全再描画
		if (mExpand || !dirty_only_rect || rect == null || mRect == null
				|| mRect.left != rect.left || mRect.top != rect.top
				|| mRect.right != rect.right || mRect.bottom != rect.bottom) {
			dirty = true;
		} else {
			dirty = false;
		}
		
		mBitmap = bitmap;
		// mRect keeps the caller's Rect object itself, so later comparisons read whatever values
		// that object holds at that time.
		mRect = rect;
		if (dirty) {
			invalidate();
		} else {
			invalidate(mRect);
		}
		
		return;
	}

	/**
	 * アプリ上への描画
	 * @param	canvas : キャンバス
	 * @return	-
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until both a bitmap and a rectangle are set, or once the bitmap is
		// recycled; the rectangle is required even outside expand mode, where it is not the
		// source.
		if (mBitmap == null || mRect == null
				|| mBitmap.isRecycled()) {
			return;
		}
		
		Rect src, dst;
		float win_w, win_h, src_w, src_h, zmix, zmix_x, zmix_y; 
		float nsrc_w, nsrc_h;
		int dnsrc_w, dnsrc_h;
		
		src = new Rect();
		dst = new Rect(0, 0, 0, 0);
		
		// ウィンドウのサイズ取得
		// 画像の矩形指定とアスペクト比取得
		win_w = getMeasuredWidth();
		win_h = getMeasuredHeight();
		if (mExpand) {
			src.set(mRect);
		} else {
			src.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		}
		src_w = src.width();
		src_h = src.height();
		zmix_x = win_w / src_w;
		zmix_y = win_h / src_h;
		// zmix is the smaller of the two scales, so the whole source fits inside the view.
		zmix = (zmix_x < zmix_y) ? zmix_x : zmix_y;
		
		// Example: a 1000x500 view and a 200x200 rectangle give scales 5 and 2.5, so the width is
		// widened to 200*1000/500 = 400, adding 100 on each side, and the result scales by 2.5 to
		// exactly 1000x500. A grown region that leaves the bitmap is shifted back inside at its
		// full new size.
		if (mExpand) {
			// 本来の領域に拡張して描画う場合(差分更新が適用されない)
			// 本来サイズに拡張
			if (zmix_x < zmix_y) {
				// 縦方向を広げる
				nsrc_h = (src_w * win_h) / win_w;
				dnsrc_h = (int)((nsrc_h - src_h) / 2);
				src.top -= dnsrc_h;
				src.bottom += dnsrc_h;
				if (src.top < 0) {
					src.top = 0;
					src.bottom = (int)nsrc_h;
				} else if (src.bottom > mBitmap.getHeight()) {
					src.bottom = mBitmap.getHeight();
					src.top = src.bottom - (int)nsrc_h;
				}
			} else {
				// 横方向を広げる
				nsrc_w = (src_h * win_w) / win_h;
				dnsrc_w = (int)((nsrc_w - src_w) / 2);
				src.left -= dnsrc_w;
				src.right += dnsrc_w;
				if (src.left < 0) {
					src.left = 0;
					src.right = (int)nsrc_w;
				}
				if (src.right > mBitmap.getWidth()) {
					src.right = mBitmap.getWidth();
					src.left = src.right - (int)nsrc_w;
				}
			}
			src_w = src.width();
			src_h = src.height();
		}
		
		// 表示矩形を設定(原点は0,0)
		dst.right = (int)(src_w * zmix);
		dst.bottom = (int)(src_h * zmix);
		
		// センタリング
		dst.offset((int)((win_w - dst.width()) / 2)
				, (int)((win_h - dst.height()) / 2));
		
		// 表示
		canvas.drawBitmap(mBitmap, src, dst, null);
		
		return;
	}
}

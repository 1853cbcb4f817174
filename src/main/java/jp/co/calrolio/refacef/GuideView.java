/*
 * Draws an optional overlay on top of the layout's children that splits the view into three
 * horizontal bands: the top fifth, the middle three fifths and the bottom fifth. Each band gets a
 * rounded frame with a caption. The outer two bands also get a pair of half-transparent icons
 * joined by a double-headed arrow, and the middle band gets two lines of usage text. GetArea uses
 * the same band borders to map a touch point, so the drawn guide and the hit test agree.
 * Initialize converts the dp constants to pixels, builds the paints and decodes the icons.
 * setVisible toggles the overlay, and dispatchDraw draws it after the children and then adds a
 * grid clipped to the union of the frames.
 */
package jp.co.calrolio.refacef;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TableLayout;

/**
 * ガイド表示用の透過レイアウト
 */
public class GuideView extends TableLayout {
	/**
	 * Sizes below are in dp; Initialize multiplies each by the display density and truncates it to
	 * whole pixels.
	 */
	private static final float	DRAW_RECT_THICKNESS = 4.0f;		// 枠線の太さ
	private static final float	DRAW_RECT_MARGIN = 10.0f;		// 枠線の余白
	private static final float	DRAW_RECT_CORNER = 10.0f;		// 枠の角丸
	private static final float	DRAW_TEXT_SIZE = 20.0f;			// ガイド文のフォントサイズ
	private static final float	DRAW_TEXT_MARGIN_L = 6.0f;		// ガイド文字位置の各マージン
	private static final float	DRAW_TEXT_MARGIN_T = 3.0f;		// ガイド文字位置の各マージン
	private static final float	DRAW_FIGURE_MARGIN_H = 40.0f;	// 左右に表示するアイコンの横マージン
	private static final float	DRAW_ARROW_MARGIN_H = 10.0f;	// 矢印の水平マージン
	private static final float	DRAW_ARROW_LENGTH = 16.0f;		// 矢印の長さ(先端の三角)
	private static final float	DRAW_ARROW_WIDTH = 6.0f;		// 矢印の全幅(先端の三角)
	/**
	 * The view height is split into AREA_DENOMINATER parts: rows above 1/5 are rotation, rows
	 * below 4/5 are brightness and the rest are move/zoom; both GetArea and dispatchDraw use these
	 * ratios.
	 */
	private static final int	AREA_DENOMINATER = 5;			// 操作領域分割定数
	private static final int	AREA_NUMERATOR_MOVE = 1;		// 操作領域分割定数
	private static final int	AREA_NUMERATOR_BRIGHTNESS = 4;	// 操作領域分割定数
	/**
	 * The figure's vertical margin is the frame height divided by this value, applied above and
	 * below the icon row.
	 */
	private static final int	FIGURE_DENOMINATER = 10;		// 図形エリア分割定数
	/**
	 * Area codes returned by GetArea and passed to DrawDragFigure as its type.
	 */
	public static final int		AREA_ROTATION = 1;
	public static final int		AREA_MOVE_ZOOM = 2;
	public static final int		AREA_BRIGHTNESS = 3;

	Paint		m_PaintFrame;			// ペイント(ガイド枠線)
	Paint		m_PaintRule;			// ペイント(ルール線)
	Paint		m_PaintText;			// ペイント(ガイド文字列)
	Paint		m_PaintFigureIcon;		// ペイント(ガイド図形)
	Paint		m_PaintFigureLine;		// ペイント(ガイド矢印)
	Paint		m_PaintFigureArrow;		// ペイント(ガイド矢印)
	/**
	 * Pixel values derived in Initialize; all are zero until it runs.
	 */
	int			m_DrawRectThickness;	// 枠線の太さ(ピクセル)
	int			m_DrawRectMargin;		// 枠線の余白(ピクセル)
	int			m_DrawRectCorner;		// 枠線の角丸度(ピクセル)
	int			m_DrawTextSize;			// ガイド文のフォントサイズ(ピクセル)
	int			m_DrawTextMarginL;		// ガイド文字位置の各マージン
	int			m_DrawTextMarginT;		// ガイド文字位置の各マージン
	int			m_DrawFigueeMarginH;	// 左右のアイコンの横マージン(ピクセル)
	int			m_DrawArrowMarginH;		// 矢印の水平マージン(ピクセル)
	int			m_DrawArrowLength;		// 矢印の長さ(先端の三角、ピクセル)
	int			m_DrawArrowWidth;		// 矢印の全幅(先端の三角、ピクセル)
	
	Bitmap		m_Ccw;
	Bitmap		m_Cw;
	Bitmap		m_Dark;
	Bitmap		m_Light;
	float		m_Density;				// デバイスの密度(160dpiを基準とした相対値)
	/**
	 * setVisible changes only this flag, so the overlay appears or disappears on the next draw
	 * pass.
	 */
	boolean		m_IsVisible = false;	// 表示フラグ

	/**
	 * コンストラクタ
	 * @param	-
	 * @return	-
	 */
	public GuideView(Context context) {
		super(context);
	}
	
	/**
	 * コンストラクタ(layout.xmlで定義されたオブジェクトをバインドするとき呼ばれる)
	 * @param	-
	 * @return	-
	 */
	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 初期化
	 * @param	parent : 親アクティビティ
	 * @return	-
	 */
	public void Initialize(Activity parent) {
		// Has to run before the guide is made visible, because the paints, pixel sizes and icon
		// bitmaps used by dispatchDraw are only assigned here.
		Resources	res = getResources();
		
		// デバイスの密度を取得
		DisplayMetrics metrics = new DisplayMetrics();
		// Density is relative to 160 dpi, for example 1.5 at 240 dpi, so below the 4 dp thickness
		// becomes 6 px and the 3 dp text top margin becomes 4 px after truncation.
		parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_Density = metrics.density;
		
		// ペイントの作成
		m_DrawRectThickness  = (int)(m_Density * DRAW_RECT_THICKNESS);
		m_DrawRectMargin     = (int)(m_Density * DRAW_RECT_MARGIN);
		m_DrawRectCorner     = (int)(m_Density * DRAW_RECT_CORNER);
		m_DrawTextSize       = (int)(m_Density * DRAW_TEXT_SIZE);
		m_DrawTextMarginL    = (int)(m_Density * DRAW_TEXT_MARGIN_L);
		m_DrawTextMarginT    = (int)(m_Density * DRAW_TEXT_MARGIN_T);
		m_DrawFigueeMarginH  = (int)(m_Density * DRAW_FIGURE_MARGIN_H);
		m_DrawArrowMarginH   = (int)(m_Density * DRAW_ARROW_MARGIN_H);
		m_DrawArrowLength    = (int)(m_Density * DRAW_ARROW_LENGTH);
		m_DrawArrowWidth     = (int)(m_Density * DRAW_ARROW_WIDTH);
		m_PaintFrame = new Paint();
		m_PaintFrame.setAntiAlias(true);
		// Frame and caption share the main colour and a shadow offset 2 px right and down with a
		// 0.5 blur radius.
		m_PaintFrame.setColor(res.getColor(R.color.GUIDE_MAIN));
		m_PaintFrame.setStyle(Paint.Style.STROKE);
		m_PaintFrame.setStrokeWidth(m_DrawRectThickness);
		m_PaintFrame.setShadowLayer(0.5f, 2.0f, 2.0f, res.getColor(R.color.GUIDE_SHADOW));
		m_PaintRule = new Paint();
		m_PaintRule.setAntiAlias(true);
		m_PaintRule.setColor(res.getColor(R.color.GUIDE_MAIN));
		m_PaintRule.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws hairlines one pixel wide regardless of canvas scaling.
		m_PaintRule.setStrokeWidth(0.0f);
		m_PaintText = new Paint();
		m_PaintText.setAntiAlias(true);
		m_PaintText.setColor(res.getColor(R.color.GUIDE_MAIN));
		m_PaintText.setTextSize(m_DrawTextSize);
		m_PaintText.setShadowLayer(0.5f, 2.0f, 2.0f, res.getColor(R.color.GUIDE_SHADOW));
		m_PaintFigureIcon = new Paint();
		// Alpha 128 of 255 draws the icons at about half opacity.
		m_PaintFigureIcon.setAlpha(128);
		m_PaintFigureLine = new Paint();
		m_PaintFigureLine.setAntiAlias(true);
		m_PaintFigureLine.setColor(res.getColor(R.color.GUIDE_MAIN));
		m_PaintFrame.setStyle(Paint.Style.STROKE);
		// Half the frame thickness with integer division, for example 6 px gives 3 px and 3 px
		// gives 1 px.
		m_PaintFigureLine.setStrokeWidth(m_DrawRectThickness / 2);
		m_PaintFigureArrow = new Paint();
		m_PaintFigureArrow.setAntiAlias(true);
		m_PaintFigureArrow.setColor(res.getColor(R.color.GUIDE_MAIN));
		// FILL_AND_STROKE fills the arrowhead triangles that DrawArrow builds.
		m_PaintFigureArrow.setStyle(Paint.Style.FILL_AND_STROKE);
		
        // 画像ロード(png)
		m_Ccw = BitmapFactory.decodeResource(getResources(), R.drawable.p72_ccw);
		// DrawDragFigure uses these four bitmaps as left/right pairs and draws them scaled into a
		// square, so their own pixel size does not matter.
		m_Cw = BitmapFactory.decodeResource(getResources(), R.drawable.p72_cw);
		m_Dark = BitmapFactory.decodeResource(getResources(), R.drawable.p72_dark);
		m_Light = BitmapFactory.decodeResource(getResources(), R.drawable.p72_light);

		return;
	}
	
	/**
	 * どのエリアが選択されたか判定する
	 * @param	x ,y : 選択座標
	 * @return	メニューモード
	 */
	public int GetArea(int x, int y) {
		int	drag_act_mode;

		// x is not used, because the bands span the full width. For a measured height of 1000 the
		// borders are 200 and 800: y 199 gives AREA_ROTATION, y 200 and y 800 give AREA_MOVE_ZOOM,
		// and y 801 gives AREA_BRIGHTNESS. Before measurement the height is 0, so any y below 0 is
		// rotation and any y above 0 is brightness.
		int border_rotate = (getMeasuredHeight() * AREA_NUMERATOR_MOVE / AREA_DENOMINATER);
		int border_brightness = (getMeasuredHeight() * AREA_NUMERATOR_BRIGHTNESS / AREA_DENOMINATER);
		if (y < border_rotate) {
			drag_act_mode = AREA_ROTATION;
		} else if (y > border_brightness) {
			drag_act_mode = AREA_BRIGHTNESS;
		} else {
			drag_act_mode = AREA_MOVE_ZOOM;
		}

		return drag_act_mode;
	}
	
	/**
	 * レイアウトの表示/非表示
	 * @param	on : true で表示
	 * @return	-
	 */
	public void setVisible(boolean on) {
		m_IsVisible = on;
		
		return;
	}
	
	/**
	 * ガイドの描画
	 * @param	canvas : キャンバス
	 * @return	-
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so that the guide lies on top of them.
		super.dispatchDraw(canvas);

		if (m_IsVisible) {
			Resources	res = getResources();

			// マスク用パスと枠矩形を作成
			Path path_mask = new Path();
			RectF rect_frame = new RectF();
			// r0 and r3 are the frames' left and right edges, r1 and r4 the outer top and bottom,
			// and r2 and r5 the band borders at 1/5 and 4/5 of the height.
			int r0 = m_DrawRectMargin;
			int r3 = getMeasuredWidth() - m_DrawRectMargin;
			int r1 = m_DrawRectMargin;
			int r2 = getMeasuredHeight() * AREA_NUMERATOR_MOVE / AREA_DENOMINATER;
			int r5 = getMeasuredHeight() * AREA_NUMERATOR_BRIGHTNESS / AREA_DENOMINATER;
			// Adjacent frames stop half a margin short of each border, leaving one margin between
			// them. With height 1000 and a 20 px margin the frames span y 20 to 190, 210 to 790
			// and 810 to 980, before DrawGuide shifts each one by a pixel.
			int r4 = getMeasuredHeight() - m_DrawRectMargin;
			
			// 回転のガイド
			rect_frame.set(r0, r1, r3, r2 - (m_DrawRectMargin / 2));
			DrawGuide(canvas, rect_frame, path_mask, res.getString(R.string.label_rotation));
			// rect_frame has already been shifted by DrawGuide, so the figure is placed inside the
			// frame as it was drawn.
			DrawDragFigure(canvas, rect_frame, AREA_ROTATION);
			
			// 移動・ズームのガイド
			rect_frame.set(r0, r2 + (m_DrawRectMargin / 2), r3, r5 - (m_DrawRectMargin / 2));
			DrawGuide(canvas, rect_frame, path_mask, res.getString(R.string.label_move)
											+ "/" + res.getString(R.string.label_zoom));
			// The middle band gets text instead of an icon figure; DrawDragFigure would draw
			// nothing for AREA_MOVE_ZOOM.
			DrawDragUsage(canvas, rect_frame);

			// 明るさのガイド
			rect_frame.set(r0, r5 + (m_DrawRectMargin / 2), r3, r4);
			DrawGuide(canvas, rect_frame, path_mask, res.getString(R.string.label_brightness));
			DrawDragFigure(canvas, rect_frame, AREA_BRIGHTNESS);
			
			// マスキングの適用
			canvas.clipPath(path_mask, Region.Op.INTERSECT);

			// 補助線を描画
			// 垂直線
			int grid_width = getMeasuredWidth() / 10;
			for (int grid = 1; grid < 10; grid++) {
				canvas.drawLine(grid * grid_width,
						0,
						grid * grid_width,
						getMeasuredHeight(),
						m_PaintRule);
			}
			// 水平線
			// Rounded-up count, e.g. height 1000 and spacing 48 give 21, so lines at 48 to 960.
			int grid_max_v = (getMeasuredHeight() + (grid_width - 1)) / grid_width;
			// Starting at 1 and stopping below the rounded-up count leaves out a line on the top
			// edge and any line at or past the bottom.
			for (int grid = 1; grid < grid_max_v; grid++) {
				canvas.drawLine(0,
						grid * grid_width,
						getMeasuredWidth(),
						grid * grid_width,
						m_PaintRule);
			}
		}// if (m_IsVisible)
		
		return;
	}
	
	/**
	 * ガイドの描画
	 * @param	canvas : キャンバス
	 * @param	rect : 矩形領域
	 * @param	path_mask : 矩形領域マスキング用パス
	 * @param	text : ガイド文字列
	 * @return	-
	 */
	protected void DrawGuide(Canvas canvas, RectF rect, Path path_mask, String text) {
		// 枠線を描画
		rect.offset(-1, -1);
		// The one-pixel shift up and left changes the caller's RectF, so callers that reuse it
		// afterwards see the shifted rectangle. drawText takes the baseline as y, so adding the
		// text size puts the caption's top roughly m_DrawTextMarginT below the frame's top.
		canvas.drawRoundRect(rect
				, m_DrawRectCorner, m_DrawRectCorner, m_PaintFrame);
		
		// ガイド文字を描画
		canvas.drawText(text
				, rect.left + m_DrawTextMarginL
				, rect.top + m_DrawTextSize + m_DrawTextMarginT
				, m_PaintText);
		
		// マスキング領域を拡張
		path_mask.addRoundRect(rect
				, m_DrawRectCorner, m_DrawRectCorner, Path.Direction.CW);
		
		// Each call appends one rounded rectangle to path_mask, so after the three calls in
		// dispatchDraw the path covers all frames for clipping.
		return;
	}
	
	/**
	 * ガイド用の図形を描画する
	 * @param	canvas : キャンバス
	 * @param	rect_frame : 枠線四角内での描画領域
	 * @param	type : 対象エリア
	 * @return	-
	 */
	protected void DrawDragFigure(Canvas canvas, RectF rect_frame, int type) {
		Rect		rect_draw;
		int			draw_margine_v; 
		int			draw_area_x;
		int			draw_area_y;
		int			draw_area_w;
		int			draw_area_h;
		Bitmap		image_left;
		Bitmap		image_right;

		// Only AREA_ROTATION and AREA_BRIGHTNESS have icon pairs; any other type returns without
		// drawing.
		switch (type) {
		case AREA_ROTATION:
			image_left = m_Ccw;
			image_right = m_Cw;
			break;
		case AREA_BRIGHTNESS:
			image_left = m_Dark;
			image_right = m_Light;
			break;
		default:
			return;
		}

		// マージンを考慮した描画領域
		draw_margine_v = (int)(rect_frame.height() / FIGURE_DENOMINATER);
		draw_area_x = (int)(rect_frame.left) + m_DrawFigueeMarginH;
		draw_area_y = (int)(rect_frame.top) + (int)(rect_frame.height() / 2) + draw_margine_v;
		draw_area_w = (int)(rect_frame.width()) - (m_DrawFigueeMarginH * 2);
		draw_area_h = (int)(rect_frame.height() / 2) - (draw_margine_v * 2);
 
		// 画像を描画(左)
		int draw_size_w = draw_area_h;
		int draw_size_h = draw_area_h;
		rect_draw = new Rect(0, 0, draw_size_w, draw_size_h);
		rect_draw.offsetTo(draw_area_x, draw_area_y);
		// A null source rectangle scales the whole bitmap into rect_draw, a square as tall as the
		// area.
		canvas.drawBitmap(image_left
				, null
				, rect_draw
				, m_PaintFigureIcon);
		
		// 画像を描画(右)
		rect_draw.offsetTo(draw_area_x + draw_area_w - draw_size_w, draw_area_y);
		// Continuing the example, the right icon sits at x 59 + 320 - 51 = 328, and the arrow runs
		// from 59 + 51 + 10 = 120 to 328 - 10 = 318 at y 121 + 25 = 146.
		canvas.drawBitmap(image_right
				, null
				, rect_draw
				, m_PaintFigureIcon);
		
		// 矢印を描画
		DrawArrow(canvas
				, draw_area_x + draw_size_w + m_DrawArrowMarginH
				, draw_area_y + (draw_area_h / 2)
				, draw_area_x + draw_area_w - draw_size_w - m_DrawArrowMarginH
				, draw_area_y + (draw_area_h / 2)
				, true, true);

		return;
	}

	/**
	 * ガイド用の矢印描画
	 * @param	canvas : キャンバス
	 * @param	from_x ,from_y : 始点座標
	 * @param	to_x ,to_y : 終点座標
	 * @param	from_arrow : 真で矢じりを開始領域側に表示
	 * @param	to_arrow : 真で矢じりを終了領域側に表示
	 * @return	-
	 */
	protected void DrawArrow(Canvas canvas
			, int from_x, int from_y
			, int to_x, int to_y
			, boolean from_arrow, boolean to_arrow) {
		// The shaft is cut back by m_DrawArrowLength at each end that gets a head, so it stops at
		// the triangle's base instead of running to the tip.
		Path	traiangle;
		
		// 直線を引き、矢印の三角領域取得
		canvas.drawLine(from_arrow ? from_x + m_DrawArrowLength : from_x
				, from_y
				, to_arrow ? to_x - m_DrawArrowLength : to_x
				, to_y
				, m_PaintFigureLine);
		// One Path serves both heads; reset clears the first triangle before the second is built.
		traiangle = new Path();
		
		// 矢印の三角形(始点)
		if (from_arrow) {
			traiangle.reset();
			// The tip is at the end point, and the base lies m_DrawArrowLength inward along x and
			// spans m_DrawArrowWidth above and below, so the base is twice that width. The offsets
			// are only along x, so the heads fit a horizontal arrow.
			traiangle.moveTo(from_x, from_y);
			traiangle.lineTo(from_x + m_DrawArrowLength, from_y + m_DrawArrowWidth);
			traiangle.lineTo(from_x + m_DrawArrowLength, from_y - m_DrawArrowWidth);
			traiangle.lineTo(from_x, from_y);
			canvas.drawPath(traiangle, m_PaintFigureArrow);
		}
		if (to_arrow) {
			// 矢印の三角形(終点)
			traiangle.reset();
			traiangle.moveTo(to_x, to_y);
			traiangle.lineTo(to_x - m_DrawArrowLength, to_y + m_DrawArrowWidth);
			traiangle.lineTo(to_x - m_DrawArrowLength, to_y - m_DrawArrowWidth);
			traiangle.lineTo(to_x, to_y);
			canvas.drawPath(traiangle, m_PaintFigureArrow);
		}
		
		return;
	}
	
	/**
	 * 操作説明表示
	 * @param	canvas : キャンバス
	 * @param	rect_frame :矩形領域
	 * @return	-
	 */
	protected void DrawDragUsage(Canvas canvas, RectF rect_frame) {
		// ガイド文字列(指移動)
		Resources	res = getResources();
		// The first line's baseline is at the frame's vertical middle, starting at the same side
		// margin that the icons use in the other bands.
		String str_move = res.getString(R.string.usage_move);
		canvas.drawText(str_move
				, (int)(rect_frame.left) + m_DrawFigueeMarginH
				, (int)(rect_frame.top) + (int)(rect_frame.height() / 2)
				, m_PaintText);
		
		// ガイド文字列(２本指移動)
		String str_zoom = res.getString(R.string.usage_zoom);
		// The second baseline is two text sizes lower, leaving roughly one empty line between the
		// two texts.
		canvas.drawText(str_zoom
				, (int)(rect_frame.left) + m_DrawFigueeMarginH
				, (int)(rect_frame.top) + (int)(rect_frame.height() / 2)
						+ (m_DrawTextSize * 2)
				, m_PaintText);
		
		return;
	}
}

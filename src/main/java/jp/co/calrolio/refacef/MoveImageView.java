package jp.co.calrolio.refacef;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Position and size come only from m_Window; frames handed in by layout are ignored.
 */
public class MoveImageView extends ImageView {
	Rect	m_Window;
	public int m_AngleDX;		// 移動角度(ベクトルxb、ベクトルyb)
	public int m_AngleDY;		// 移動角度(ベクトルxb、ベクトルyb)
	public int m_AngleB;		// 移動角度(ベクトルx,yの切片値)
	public int m_Speed;			// スピード
	public int m_Direction;		// 移動方向

	public MoveImageView(Context context) {
		super(context);
		// Empty rect, so the view has zero size until setSize or setPositionSize.
		m_Window = new Rect(0, 0, 0, 0);
		// Angle, speed and direction are only stored and read back here; this class never uses
		// them itself.
		m_AngleDX = 1;
		m_AngleDY = 1;
		m_AngleB = 0;
		m_Speed = 1;
		m_Direction = 1;
	}
	
	public MoveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Window = new Rect(0, 0, 0, 0);
		m_AngleDX = 1;
		m_AngleDY = 1;
		m_AngleB = 0;
		m_Speed = 1;
		m_Direction = 1;
	}

	public MoveImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Window = new Rect(0, 0, 0, 0);
		m_AngleDX = 1;
		m_AngleDY = 1;
		m_AngleB = 0;
		m_Speed = 1;
		m_Direction = 1;
	}
	
	/** 
	 * 座標を設定(引数は無視し、保持している矩形を適用する)
	 * @param	l : 描画矩形
	 *	      	t : 〃
	 * 			r : 〃
	 *			b : 〃
	 * @return	更新されたか否か
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Arguments are ignored so layout cannot move or resize the view; the result is that of
		// the base setFrame applied to m_Window.
		return	updateWindow();
	}
	
	/** 
	 * 座標を更新
	 * @param	-
	 * @return	更新されたか否か
	 */
	public	boolean	updateWindow() {
		return	super.setFrame(m_Window.left, m_Window.top, m_Window.right, m_Window.bottom);
	}
	
	/** 
	 * 位置を設定
	 * @param	x,y : 設定する座標
	 * @return	-
	 */
	public	void	setPosition(int x, int y) {
		// offsetTo keeps the current width and height.
		m_Window.offsetTo(x, y);
		updateWindow();
		
		return;
	}
	
	/** 
	 * 位置をオフセット
	 * @param	dx,dy : オフセット座標
	 * @return	-
	 */
	public	void	movePosition(int dx, int dy) {
		m_Window.offset(dx, dy);
		updateWindow();
		
		return;
	}
	
	/** 
	 * 座標xを取得
	 * @param	-
	 * @return	表示座標x
	 */
	public	int getPositionX() {
		return	m_Window.left;
	}
	
	/** 
	 * 座標yを取得
	 * @param	-
	 * @return	表示座標y
	 */
	public	int getPositionY() {
		return	m_Window.top;
	}
	
	/** 
	 * 表示中心座標xを取得
	 * @param	-
	 * @return	表示中心座標x
	 */
	public	int getCenterX() {
		return	m_Window.centerX();
	}
	
	/** 
	 * 表示中心座標yを取得
	 * @param	-
	 * @return	表示中心座標y
	 */
	public	int getCenterY() {
		return	m_Window.centerY();
	}
	
	/** 
	 * 表示サイズを設定
	 * @param	width : 幅
	 * 			height : 高さ
	 * @return	-
	 */
	public	void	setSize(int width, int height) {
		// Size is measured from the current left and top.
		m_Window.right = m_Window.left + width;
		m_Window.bottom = m_Window.top + height;
		updateWindow();
		
		return;
	}
	
	/** 
	 * 表示位置、表示サイズを設定
	 * @param	x,y : 座標
	 * 			width : 幅
	 * 			height : 高さ
	 * @return	-
	 */
	public void setPositionSize(int x, int y, int width, int height) {
		// Each step applies the frame, so it is set twice.
		setPosition(x, y);
		setSize(width, height);
		
		return;
	}
	
	/** 
	 * 移動角度を設定
	 * @param	dxb,dyb : 移動方向
	 * 			b : 角度直線の切片
	 * @return	-
	 */
	public void setAngle(int dxb, int dyb, int b) {
		m_AngleDX = dxb;
		m_AngleDY = dyb;
		m_AngleB = b;
		
		return;
	}
	
	/** 
	 * 移動角度dxを取得
	 * @param	-
	 * @return	移動量
	 */
	public int getAngleDX() {
		return	m_AngleDX;
	}

	/** 
	 * 移動角度dyを取得
	 * @param	-
	 * @return	移動量
	 */
	public int getAngleDY() {
		return	m_AngleDY;
	}
	
	/**
	 * 移動角度の直線式に付加する切片を取得
	 * @param	-
	 * @return	移動量
	 */
	public int getAngleB() {
		return	m_AngleB;
	}
	
	/** 
	 * スピードを設定
	 * @param	speed : スピード
	 * @return	-
	 */
	public void setSpeed(int speed) {
		m_Speed = speed;
		
		return;
	}
	
	/** 
	 * スピードを取得
	 * @param	-
	 * @return	画像に設定されたスピード
	 */
	public int getSpeed() {
		return	m_Speed;
	}
	
	/** 
	 * 移動方向を設定
	 * @param	dir : 移動方向
	 * @return	-
	 */
	public void setDirection(int dir) {
		m_Direction = dir;
		
		return;
	}
	
	/** 
	 * 移動方向を取得
	 * @param	-
	 * @return	画像に設定された移動方向
	 */
	public int getDirection() {
		return	m_Direction;
	}
}

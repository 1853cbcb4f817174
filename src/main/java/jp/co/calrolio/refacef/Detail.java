/*
 * Runs the editing screen: touches on the guide view drag, rotate, brighten or pinch-zoom
 * mCompositeImage, and each applied change recomposes and redisplays it. onCreate wires the views
 * and buttons, onResume restores the guide and expand toggles from default shared preferences, and
 * onTouch turns gestures into deltas. A drag's action is fixed at touch-down from the guide area
 * under the finger, and a second finger switches to pinch. Reset asks for confirmation and then
 * reruns MoveAutoPosition.
 */
package jp.co.calrolio.refacef;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

///////////////////////////////////////////////////////////////////////////////////////////////////
// アクティビティ：表情加工アクティビティ
///////////////////////////////////////////////////////////////////////////////////////////////////
public class Detail extends ActivityBase implements View.OnTouchListener {
	// タッチ情報とアクション実行タイミング
	private static final int	TOUCH_MODE_NONE = 0;	// タッチ無し
	private static final int	TOUCH_MODE_DRAG = 1;	// タッチ状態：ドラッグ
	private static final int	TOUCH_MODE_PINCH = 2;	//				ピンチイン・ピンチアウト
	/**
	 * A pinch starts only when two pointers are more than 10 px apart; drag changes of 2 px or
	 * less and pinch changes of 5 px or less are ignored as jitter.
	 */
	private static final float 	MARGIN_DETECT_MULTI = 10.0F;	// ピンチ判定を行う感度にあたる閾値
	private static final int 	MARGIN_DRAG_REFRESH = 2;	//  0:最高感度 単位[pixel]
	private static final int 	MARGIN_PINCH_REFRESH = 5;

	// 加工種別毎のアクティブ種別
	private static final int	ACT_MODE_NONE = 0;			// アクティブ種別 無し
	private static final int	ACT_MODE_MOVE = 1;			//   移動
	private static final int	ACT_MODE_ROTATION = 3;		//   回転
	private static final int	ACT_MODE_BRIGHTNESS = 4;	//   明るさ

	// アクティブ種別毎の操作速度：操作速度が大きすぎるなら率を小さく
	private static final int	SPEED_RATE_MOVE = 50;
	/**
	 * Percent scaling of raw deltas: a 10 px drag moves the face 5 px, pinch zoom is damped to
	 * half its ratio, rotation gives 30 degrees per 100 px, and brightness gives 1 step (0.001)
	 * per px.
	 */
	private static final int	SPEED_RATE_ZOOM = 50;
	private static final int	SPEED_RATE_ROTATION = 30;
	private static final int	SPEED_RATE_BRIGHTNESS = 100;

	//画面コントローラ類
	//画像関連
	private ImageViewEx image_view;
	private GuideView guide_view;
	//ボタン関連
	private ToggleButton button_guide;
	private ToggleButton button_zoom;
	private Button button_flip;

	//操作用内部変数
	private int touch_mode = TOUCH_MODE_NONE;		// ドラッグ・ピンチ識別
	private int act_mode = ACT_MODE_NONE;
	/**
	 * Last applied touch point, not the last event: it moves only when an axis passes the drag
	 * margin, so small moves accumulate.
	 */
	private Point touch_save = new Point();				// ドラッグ位置
	/**
	 * Finger distance at the last applied zoom step.
	 */
	private float distance_save;						// ピンチ時距離


	////////////////////////////////////////////////////////////////////
	//initialize.
	///////////////////////////////////////////////////////////////////
	@Override
	public void onResume() {
		super.onResume();
		ResetViewStatus();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.detail );

		// 各コントローラの初期化
		image_view = (ImageViewEx)findViewById( R.id.detail_view );
		guide_view = (GuideView)findViewById( R.id.guideView );
		// Touches come from the guide overlay, which also chooses the drag action via GetArea.
		guide_view.setOnTouchListener( this );
		guide_view.Initialize( this );
		guide_view.setVisible( false );

		button_guide = (ToggleButton)findViewById( R.id.button_guide );
		button_guide.setOnClickListener(
				new View.OnClickListener() {
					public void onClick( View v ) {
						guide_view.setVisible( button_guide.isChecked() );
						RefreshScreen();
					}
				}
		);
		button_zoom = (ToggleButton)findViewById( R.id.button_zoom );
		button_zoom.setOnClickListener(
				new View.OnClickListener() {
					public void onClick( View v ) {
						image_view.changeExpandMode( button_zoom.isChecked() );
						RefreshScreen();
					}
				}
		);
		button_flip = (Button)findViewById( R.id.button_flip );
		button_flip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compose offsets a flipped image by the face position, so the face stays where it
				// was.
				mCompositeImage.MoveFaceFlip();
				RefreshScreen();
			}
		});

		// 広告
		AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		AdRequest adRequest = new AdRequest.Builder().build();
		LinearLayout layout_top = (LinearLayout) findViewById(R.id.layout_detail);
		layout_top.addView(adView);
		adView.loadAd(adRequest);
	}

	@Override
	public void onSave() {
		// Saves the last composed bitmap, so it reflects the most recent RefreshScreen.
		mApp.StoreImage( this, mCompositeImage.GetCompsiteImage() );
	}

	@Override
	public void onReset() {
		ResetMove();
	}

	@Override
	public void onMenuVisible( Menu menu ) {
		// nothing
	}

	////////////////////////////////////////////////////////////////////
	//ViewStatus
	///////////////////////////////////////////////////////////////////
	// 前回終了時のステータスを復帰
	public void ResetViewStatus() {
		// Guide
		boolean enable = PreferenceManager.getDefaultSharedPreferences( this ).
				getBoolean( getResources().getString( R.string.prefkey_guide ), Settings.DEFAULT_GUIDE );
		// Each setting is applied to both the toggle and its view so they agree before the first
		// redraw.
		button_guide.setChecked( enable );
		guide_view.setVisible( enable );
		// Expand
		enable = PreferenceManager.getDefaultSharedPreferences( this ).
				getBoolean( getResources().getString( R.string.prefkey_expand ), Settings.DEFAULT_EXPAND );
		button_zoom.setChecked( enable );
		image_view.changeExpandMode( enable );

		RefreshScreen();
	}

	////////////////////////////////////////////////////////////////////
	//画面が切り替わった時の処理
	///////////////////////////////////////////////////////////////////
	private void RefreshScreen() {
		// 合成画像を更新
		if (mCompositeImage.Compose()) {
			// A failed compose only logs and leaves the view unchanged.
			image_view.setImageBitmapEx( mCompositeImage.GetCompsiteImage(),
										mCompositeImage.GetCompsiteFace(), false );
		} else {
			Log.e( "ReFace(ERR)", "faild to compose" );
		}
	}

	public void ResetMove() {
		// Only Yes reruns the automatic fit and redraws; No does nothing.
		new AlertDialog.Builder( this )
				.setTitle( R.string.app_name )
				.setMessage( R.string.message_confirm_reset )
				.setPositiveButton( R.string.label_yes,
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								mCompositeImage.MoveAutoPosition();
								RefreshScreen();
							}
						} )
				.setNegativeButton( R.string.label_no, null )
				.create().show();
	}

	////////////////////////////////////////////////////////////////////
	//on touch
	///////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:					// ドラッグ・ピンチイン・ピンチアウト判定
				// Every new gesture starts as a drag and fixes its action mode here.
				touch_save.set((int)event.getX(), (int)event.getY());
				touch_mode = TOUCH_MODE_DRAG;
				act_mode = JudgeDragActMode( v, touch_save.x, touch_save.y );
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				float get_distance = CalcDistance( event );
				// If the fingers are too close, the gesture keeps dragging with the first pointer.
				if ( get_distance > MARGIN_DETECT_MULTI ) {
					distance_save = get_distance;
					touch_mode = TOUCH_MODE_PINCH;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture, so a pinch never turns back into a drag
				// without a new touch.
				touch_mode = TOUCH_MODE_NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				switch ( touch_mode ) {
					case TOUCH_MODE_DRAG:
						ActionDrag( (int)event.getX(), (int)event.getY() );
						break;
					case TOUCH_MODE_PINCH:
						get_distance = CalcDistance( event );
						// CalcDistance returns 0 unless two pointers are down, which fails this
						// check.
						if ( get_distance > MARGIN_DETECT_MULTI ) {
							ActionPinch( get_distance );
						}
						break;
					default:
						break;
				}
				break;
		}
		return true;
	}

	// 加工種別の判定
	private int JudgeDragActMode( View v, int current_x, int current_y) {
		// check area
		int guide_area = guide_view.GetArea( current_x, current_y );
		// select drag act mode
		switch ( guide_area ) {
			// The rotation area rotates, the brightness area changes brightness, and any other
			// value moves.
			case GuideView.AREA_ROTATION:		// ガイド右側
				return ACT_MODE_ROTATION;
			case GuideView.AREA_BRIGHTNESS:		// ガイド下側
				return ACT_MODE_BRIGHTNESS;
			default:
				break;
		}
		return ACT_MODE_MOVE;
	}

	// ドラッグ時の処理ルート
	private void ActionDrag( int current_x, int current_y ) {
		boolean refresh = false;

		// 移動量の算出
		int dx = 0, dy = 0;
		// Each axis updates only past the 2 px margin, so an applied delta is at least 3 px and
		// the other axis keeps its last applied point.
		if ( current_x < touch_save.x - MARGIN_DRAG_REFRESH ) {
			//drag to left
			dx = current_x - touch_save.x;
			touch_save.x = current_x;
			refresh = true;
		} else if ( current_x > touch_save.x + MARGIN_DRAG_REFRESH ) {
			//drag to right
			dx = current_x - touch_save.x;
			touch_save.x = current_x;
			refresh = true;
		}
		if ( current_y < touch_save.y - MARGIN_DRAG_REFRESH ) {
			//drag to up
			dy = current_y - touch_save.y;
			touch_save.y = current_y;
			refresh = true;
		} else if ( current_y > touch_save.y + MARGIN_DRAG_REFRESH ) {
			//drag to down
			dy = current_y - touch_save.y;
			touch_save.y = current_y;
			refresh = true;
		}
		if ( refresh ) {
			switch( act_mode ) {
				case ACT_MODE_MOVE:
					dx = dx * SPEED_RATE_MOVE / 100;
					dy = dy * SPEED_RATE_MOVE / 100;
					mCompositeImage.MoveFacePosition( dx, dy );
					break;
				case ACT_MODE_ROTATION:
					// Rotation and brightness use only the horizontal component. The pixels that make
					// no whole degree stay in touch_save, so slow moves build up.
					touch_save.x -= dx - dx * SPEED_RATE_ROTATION / 100 * 100 / SPEED_RATE_ROTATION;
					dx = dx * SPEED_RATE_ROTATION / 100;
					mCompositeImage.MoveFaceAngle( dx );
					break;
				case ACT_MODE_BRIGHTNESS:
					// Rate 100 passes the pixel delta unchanged as brightness steps.
					dx = dx * SPEED_RATE_BRIGHTNESS / 100;
					mCompositeImage.MoveFaceBrightness( dx );
					break;
				default:
					Log.e( "ReFace(ERR)", "Invalid act mode=" + act_mode );
					break;
			}
			RefreshScreen();
		}
	}

	//ピンチ時の処理ルート
	private void ActionPinch( float get_distance ) {
		//ズーム（1000はズーム精度係数）
		if ( get_distance < distance_save - MARGIN_PINCH_REFRESH ||
				get_distance > distance_save + MARGIN_PINCH_REFRESH) {
			int scale;
			// e.g. a change from 200 to 220 px gives scale 1100, damped to 1050, so zoom grows by
			// 5%.
			scale = (int)( 1000.0F * get_distance / distance_save );
			scale = 1000 +
					( scale - 1000 ) * SPEED_RATE_ZOOM / 100;
			mCompositeImage.MoveFaceScale( scale );
			// Saving only after a step lets changes within the margin accumulate.
			distance_save = get_distance;
			RefreshScreen();
		}
	}

	//指定distance[pixel]計算：二点の直線距離計算
	private float CalcDistance( MotionEvent event ) {
		float distance = 0;
		// Returns 0 unless exactly two pointers are down.
		if ( event.getPointerCount() != 2 ) {
			Log.e( "ReFace(ERR)", "Not multi point." );
		} else {
			float x = event.getX( event.getPointerId( 1 ) ) - event.getX( event.getPointerId( 0 ) );
			float y = event.getY( event.getPointerId( 1 ) ) - event.getY( event.getPointerId( 0 ) );
			distance = FloatMath.sqrt( x * x + y * y );
		}
		return distance;
	}
}

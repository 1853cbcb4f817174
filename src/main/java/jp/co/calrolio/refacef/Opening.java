/*
 * Runs an opening animation in which two pictures fade in, move across the screen on a 100 ms
 * timer until they meet, shake, and fade out while a larger third picture fades in; the activity
 * then finishes. Progress is held as a top status and a sub status. Timer ticks advance the timed
 * waits and the movement. Animation-end callbacks advance the phases that wait for a view
 * animation. Stored preferences choose between the simple and random movement and whether to
 * animate at all, and a tap on the screen finishes at any point.
 */
package jp.co.calrolio.refacef;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class Opening extends Activity implements Animation.AnimationListener
{
	/**
	 * Parsed from the opening preference string and compared with Settings.OPENING_ACT_SIMPLE to
	 * pick the simple or random movement.
	 */
	int m_ActType;
	boolean m_DoAnimation;
	int m_ScreenW;
	int m_ScreenH;
	int m_ImageW;
	int m_ImageH;
	/**
	 * Largest top-left x and y that keep a picture fully on screen; all positions are clipped to
	 * 0..these values.
	 */
	int m_MovableAreaX;
	int m_MovableAreaY;
	FrameLayout m_Layout;
	float m_Density;
	MoveImageView m_ImageA1;
	MoveImageView m_ImageA2;
	MoveImageView m_ImageA3;
	/**
	 * Collision box is 35% of a picture's size and is re-centred on A1 at every random-mode check.
	 */
	Rect m_CollideArea;
	Random m_Rand;

	/**
	 * Wait times count 100 ms timer ticks, so 4 means the fifth tick (about half a second),
	 * because counters are incremented before they are tested.
	 */
	private final int WAIT_TIME_START = 4;
	private final int WAIT_TIME_BOUND = 4;
	private final int WAIT_TIME_COMPOSE = 15;
	/**
	 * nextInt(ANGLE_MAX - 1) + 1 gives slope components from 1 to 9, and nextInt(SPEED_MAX - 1) +
	 * 1 + SPEED_OFFSET gives speeds of 7 or 8, scaled by density.
	 */
	private final int ANGLE_MAX = 10;
	private final int SPEED_MAX = 3;
	private final int SPEED_OFFSET = 6;
	private final int RATE_COLLIDE_AREA = 35;

	/**
	 * Top statuses are single digits; each top status's sub statuses share its digit as a hundreds
	 * prefix, so sub values never repeat across top statuses.
	 */
	private final int STATUS_INITIAL = 0;
	private final int STATUS_START = 1;
	private final int STATUS_BOUND = 2;
	private final int STATUS_COMPOSE = 3;
	private final int STATUS_RESULT = 4;
	private final int STATUS_START_WAIT = 101;
	private final int STATUS_START_APPEAR = 102;
    private final int STATUS_BOUND_WAIT = 201;
    private final int STATUS_BOUND_ACT = 202;
    private final int STATUS_COMPOSE_QUAKE = 301;
    private final int STATUS_COMPOSE_FADE = 302;

	private final int TARGET_A1 = 0;
	private final int TARGET_A2 = 1;

    /**
     * Both counters are reset when their status is entered and incremented on every tick.
     */
    int m_StatusTop = 0;
    int m_StatusSub = 0;
	int m_CntTop = 0;
	int m_CntSub = 0;
    int m_CntQuake = 0;
	/**
	 * Per-picture flag, indexed by TARGET_A1 and TARGET_A2, set in simple mode once that picture
	 * reaches the horizontal centre.
	 */
	boolean[] m_CollideSimple = new boolean[2];

	Animation m_AnimFadein = null;
	Animation m_AnimQuake = null;
	Animation m_AnimGone = null;
	Animation m_AnimResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	AppThrough.LogActivity(this.getClass().getSimpleName(), "onCreate");

		setContentView(R.layout.opening);

		String work = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.prefkey_opening), Settings.DEFAULT_OPENING);
		m_ActType = Integer.parseInt(work);
		m_DoAnimation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.prefkey_animation), Settings.DEFAULT_ANIMATION);

		m_Rand = new Random((int)System.currentTimeMillis());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_ScreenW = metrics.widthPixels;
		m_ScreenH = metrics.heightPixels;
		m_Density = metrics.density;

		// Pictures take a third of the screen width at a 3:4 ratio, for example 1080 px wide gives
		// 360x480 and a 126x168 collision box.
		m_ImageW = m_ScreenW / 3;
		m_ImageH = m_ImageW * 4 / 3;
		m_MovableAreaX = m_ScreenW - 1 - m_ImageW;
		m_MovableAreaY = m_ScreenH - 1 - m_ImageH;
		m_CollideArea = new Rect(0, 0, m_ImageW * RATE_COLLIDE_AREA / 100, m_ImageH * RATE_COLLIDE_AREA / 100);

		m_Layout = (FrameLayout)findViewById(R.id.opening_view);
		// A3 is added first so it lies beneath A2 and A1 in the FrameLayout, and the title is then
		// raised above all three.
		m_ImageA3 = new MoveImageView(this);
		m_ImageA3.setImageResource(R.drawable.monathoven);
		m_ImageA3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The composite is twice the size of the other pictures.
		m_ImageA3.setPositionSize(0, 0, m_ImageW*2, m_ImageH*2);
		m_ImageA3.setVisibility(View.GONE);
		m_Layout.addView(m_ImageA3);
		m_ImageA2 = new MoveImageView(this);
		m_ImageA2.setImageResource(R.drawable.beethoven);
		m_ImageA2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		m_ImageA2.setPositionSize(0, 0, m_ImageW, m_ImageH);
		m_ImageA2.setVisibility(View.GONE);
		m_Layout.addView(m_ImageA2);
		m_ImageA1 = new MoveImageView(this);
		m_ImageA1.setImageResource(R.drawable.monalisa);
		m_ImageA1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		m_ImageA1.setPositionSize(0, 0, m_ImageW, m_ImageH);
    	m_ImageA1.setVisibility(View.GONE);
		m_Layout.addView(m_ImageA1);

		TextView title = (TextView)findViewById(R.id.opening_title);
		m_Layout.bringChildToFront(title);

		m_AnimFadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
		m_AnimFadein.setAnimationListener(this);
        m_AnimQuake = AnimationUtils.loadAnimation(this, R.anim.quake);
        m_AnimQuake.setAnimationListener(this);
        m_AnimGone = AnimationUtils.loadAnimation(this, R.anim.gone);
        m_AnimGone.setAnimationListener(this);
        m_AnimResult = AnimationUtils.loadAnimation(this, R.anim.result);
        m_AnimResult.setAnimationListener(this);

		// Without animation, the pictures are placed and the composite is shown at once, and
		// onResume starts no timer.
		if (!m_DoAnimation) {
			initStartAppear(false);
			initComposeFade(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
    	AppThrough.LogActivity(this.getClass().getSimpleName(), "onResume");

		if (m_DoAnimation) {
			// If the status is already START, setStatusTop only logs and the current sub status
			// and counters carry on; from any other status the sequence restarts from the wait.
			setStatusTop(STATUS_START);
			startTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
    	AppThrough.LogActivity(this.getClass().getSimpleName(), "onPause");

		// Only the timer is cancelled, so a running view animation can still finish and call
		// onAnimationEnd.
		stopTimer();
	}

    /**
     * Finishes the activity and stops the pictures' running animations.
     */
    public void onClickScreen(View view)
    {
		finish();
		m_ImageA1.clearAnimation();
		m_ImageA2.clearAnimation();
		m_ImageA3.clearAnimation();
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		// The same Animation objects are shared between pictures, so the current status decides
		// what an ending animation means.
		switch (m_StatusTop) {
			case STATUS_START:
				switch (m_StatusSub) {
					case STATUS_START_APPEAR:
						procStartAppear(animation);
				}
				break;
			case STATUS_COMPOSE:
				switch (m_StatusSub) {
					case STATUS_COMPOSE_QUAKE:
						procComposeQuake(animation);
						break;
					case STATUS_COMPOSE_FADE:
						procComposeFade(animation);
						break;
				}
				break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

    private final int TIMER_VALUE = 100;
    private Handler mTimerHandler = new Handler();

    /**
     * Each tick reschedules itself after running, giving a steady 100 ms loop until stopTimer
     * removes the pending post.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
	        onTimer();
            startTimer();
        }
    };
    public void startTimer() {
        mTimerHandler.postDelayed(mTimerRunnable, TIMER_VALUE);
    }
    public void stopTimer() {
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

	/**
	 * Counters are incremented before dispatch, so the first tick after a status change sees a
	 * count of 1.
	 */
	public void onTimer() {
		m_CntTop++;
		m_CntSub++;

		switch (m_StatusTop) {
    		case STATUS_INITIAL:
    			break;
    		case STATUS_START:
				switch (m_StatusSub) {
					case STATUS_START_WAIT:
						procStartWait();
						break;
					case STATUS_START_APPEAR:
						break;
					default:
						Log.e("ReFace(OPTM)", "invalid sub status=" + m_StatusSub);
						break;
				}
				break;
    		case STATUS_BOUND:
    			switch(m_StatusSub) {
    				case STATUS_BOUND_WAIT:
    					procBoundWait();
    					break;
    				case STATUS_BOUND_ACT:
    					procBoundAct();
    					break;
    				default:
						Log.e("ReFace(OPTM)", "invalid sub status=" + m_StatusSub);
    					break;
    			}
	    		break;
    		case STATUS_COMPOSE:
    			switch (m_StatusSub) {
				case STATUS_COMPOSE_QUAKE:
				case STATUS_COMPOSE_FADE:
					break;
				default:
					Log.e("ReFace(OPTM)", "invalid sub status=" + m_StatusSub);
					break;
    			}
    			break;
    		case STATUS_RESULT:
	    		procResult();
	    		break;
    		default:
    			Log.e("ReFace(OPTM)", "invalid top status=" + m_StatusSub);
    			break;
    	}
	}

    /**
     * Entering a top status resets its counter and enters its first sub status, except RESULT,
     * which keeps the old sub status because onTimer ignores it there.
     */
    public void setStatusTop(int top) {
    	if (m_StatusTop == top) {
    		Log.e("ReFace(OPST)", "same top status=" + top);
    		return;
    	}

    	m_StatusTop = top;
    	m_CntTop = 0;

    	switch (m_StatusTop) {
    		case STATUS_INITIAL:
    			break;
    		case STATUS_START:
    			setStatusSub(STATUS_START_WAIT);
    			break;
    		case STATUS_BOUND:
    			setStatusSub(STATUS_BOUND_WAIT);
    			break;
    		case STATUS_COMPOSE:
    			setStatusSub(STATUS_COMPOSE_QUAKE);
    			break;
    		case STATUS_RESULT:
    			initResult();
    			break;
    		default:
    			Log.e("ReFace(OPST)", "invalid top status=" + m_StatusTop);
    			break;
    	}
    }

    /**
     * The sub status is interpreted under the current top status, so setStatusTop must set
     * m_StatusTop before calling this.
     */
    public void setStatusSub(int sub) {
    	if (m_StatusSub == sub) {
    		Log.e("ReFace(OPSS)", "same sub status=" + sub);
    		return;
    	}

    	m_StatusSub = sub;
    	m_CntSub = 0;

    	switch (m_StatusTop) {
    		case STATUS_INITIAL:
    			break;
    		case STATUS_START:
    			switch(m_StatusSub) {
    				case STATUS_START_WAIT:
	    				initStartWait();
	    				break;
    				case STATUS_START_APPEAR:
    					initStartAppear(true);
    					break;
    				default:
    					Log.e("ReFace(OPSS)", "invalid sub status=" + m_StatusSub);
    					break;
    			}
    			break;
    		case STATUS_BOUND:
    			switch(m_StatusSub) {
    				case STATUS_BOUND_WAIT:
    					initBoundWait();
    					break;
    				case STATUS_BOUND_ACT:
    					initBoundAct();
    					break;
    				default:
    					Log.e("ReFace(OPSS)", "invalid sub status=" + m_StatusSub);
    					break;
    			}
    			break;
    		case STATUS_COMPOSE:
    			switch(m_StatusSub) {
    				case STATUS_COMPOSE_QUAKE:
    					initComposeQuake();
    					break;
    				case STATUS_COMPOSE_FADE:
                        initComposeFade(true);
    					break;
    				default:
    					Log.e("ReFace(OPSS)", "invalid sub status=" + m_StatusSub);
    					break;
    			}
    			break;
    		default:
    			Log.e("ReFace(OPSS)", "invalid top status=" + m_StatusTop);
    			break;
    	}
    }

    protected void initStartWait() {
		m_ImageA1.setVisibility(View.GONE);
		m_ImageA2.setVisibility(View.GONE);
		m_ImageA3.setVisibility(View.GONE);
    }
	/**
	 * Uses the top counter, which was reset together with the sub counter when START was entered.
	 */
	protected void procStartWait() {
		if (m_CntTop > WAIT_TIME_START) {
			setStatusSub(STATUS_START_APPEAR);
		}
	}

    /**
     * in_animation is false only on the no-animation path from onCreate, where the pictures simply
     * appear.
     */
    protected void initStartAppear(boolean in_animation) {
		if (m_ActType == Settings.OPENING_ACT_SIMPLE) {
			setInitialPositionForSimple();
		} else {
			setInitialPositionForRandom();
		}
		m_ImageA1.setVisibility(View.VISIBLE);
		m_ImageA2.setVisibility(View.VISIBLE);
		if (in_animation) {
			m_ImageA1.startAnimation(m_AnimFadein);
			m_ImageA2.startAnimation(m_AnimFadein);
		}
	}
    /**
     * Both pictures run the fade-in. If the end is reported more than once, the later call finds
     * BOUND already set and only logs.
     */
    protected void procStartAppear(Animation in_animation) {
    	if (in_animation == m_AnimFadein) {
    		setStatusTop(STATUS_BOUND);
    	}
    }

    protected void initBoundWait() {
    }
    protected void procBoundWait() {
    	if (m_CntSub > WAIT_TIME_BOUND) {
    		setStatusSub(STATUS_BOUND_ACT);
    	}
    }

    protected void initBoundAct() {
		if (m_ActType == Settings.OPENING_ACT_SIMPLE) {
			setInitialMovementForSimple();
			m_CollideSimple[TARGET_A1] = false;
			m_CollideSimple[TARGET_A2] = false;
		} else {
			setInitialMovementForRandom();
		}
    }
    /**
     * Collision is tested on the previous tick's positions before this tick's move.
     */
    protected void procBoundAct() {
    	if (judgeCollide()) {
    		setStatusTop(STATUS_COMPOSE);
    	} else {
 			moveImage(m_ImageA1, TARGET_A1);
			moveImage(m_ImageA2, TARGET_A2);
    	}
    }

    protected void initComposeQuake() {
        m_CntQuake = 0;

        // Half opacity for the shake and fade-out; procComposeFade restores full opacity once the
        // pictures are hidden.
        m_ImageA1.setAlpha(128);
        m_ImageA2.setAlpha(128);

        m_ImageA1.startAnimation(m_AnimQuake);
        m_ImageA2.startAnimation(m_AnimQuake);
    }

    protected void procComposeQuake(Animation in_animation) {
    	if (in_animation == m_AnimQuake) {
    		setStatusSub(STATUS_COMPOSE_FADE);
    	}
    }

    protected void initComposeFade(boolean in_animation) {
        // Centres the double-size composite on the midpoint of the two picture centres, for
        // example with x1=100, x2=300 and W=360 it gives (400-360)/2=20, spanning 20..740 with
        // centre 380.
        m_ImageA3.setPosition(
                (m_ImageA1.getPositionX() + m_ImageA2.getPositionX() - m_ImageW) / 2,
                (m_ImageA1.getPositionY() + m_ImageA2.getPositionY() - m_ImageH) / 2);
        m_ImageA3.setVisibility(View.VISIBLE);

        if (in_animation) {
			m_ImageA1.startAnimation(m_AnimGone);
			m_ImageA2.startAnimation(m_AnimGone);
			m_ImageA3.startAnimation(m_AnimResult);
		}
    }

    protected void procComposeFade(Animation in_animation) {
    	// Hides A1 and A2 when the fade-out ends; the activity moves on only when the composite's
    	// own animation ends.
    	if (in_animation == m_AnimGone) {
			m_ImageA1.setAlpha(255);
			m_ImageA2.setAlpha(255);
			m_ImageA1.setVisibility(View.GONE);
			m_ImageA2.setVisibility(View.GONE);
    	} else if (in_animation == m_AnimResult) {
    		setStatusTop(STATUS_RESULT);
    	}
    }

    protected void initResult() {
    }
    protected void procResult() {
    	// Finishes on the sixteenth tick in RESULT, about 1.6 s after the composite animation
    	// ends.
    	if (m_CntTop > WAIT_TIME_COMPOSE) {
    		finish();
    	}
    }
 
    // images appear at random position.
    protected void setInitialPositionForRandom() {
		// nextInt gives 0 up to the movable area minus one, so the area must be positive.
		m_ImageA1.setPosition(m_Rand.nextInt(m_MovableAreaX), m_Rand.nextInt(m_MovableAreaY));
		m_ImageA2.setPosition(m_Rand.nextInt(m_MovableAreaX), m_Rand.nextInt(m_MovableAreaY));
    }
 
    // images bound at random angle, with randome speed.
 	protected void setInitialMovementForRandom() { 	
    	// A1
		int dx = (m_Rand.nextInt(2) == 0 ? -1 : 1) * (m_Rand.nextInt(ANGLE_MAX - 1) + 1);
		int dy = m_Rand.nextInt(ANGLE_MAX - 1) + 1;
		int b = m_ImageA1.getPositionY() - m_ImageA1.getPositionX() * dy / dx;
		m_ImageA1.setAngle(dx, dy, b);

		// A2
		dx = (m_Rand.nextInt(2) == 0 ? -1 : 1) * (m_Rand.nextInt(ANGLE_MAX - 1) + 1);
		dy = m_Rand.nextInt(ANGLE_MAX - 1) + 1;
		b = m_ImageA2.getPositionY() - m_ImageA2.getPositionX() * dy / dx;
		m_ImageA2.setAngle(dx, dy, b);

		// speed
		m_ImageA1.setSpeed((int)((m_Rand.nextInt(SPEED_MAX - 1) + 1 + SPEED_OFFSET) * m_Density));
		m_ImageA2.setSpeed((int)((m_Rand.nextInt(SPEED_MAX - 1) + 1 + SPEED_OFFSET) * m_Density));

		// direction
		m_ImageA1.setDirection(m_Rand.nextInt(2) == 0 ? -1 : 1);
		m_ImageA2.setDirection(m_Rand.nextInt(2) == 0 ? -1 : 1);
 	}

    // images appear at almost right-angle of screen.
    protected void setInitialPositionForSimple() {
		// A2
    	int x = m_ScreenW * 3/5;
    	int y = m_ScreenH * 1/16;
        m_ImageA2.setPosition(x, y);
		// A1 at the point-symmetric position of A2.
		x = m_ScreenW - x - m_ImageW;
		y = m_ScreenH - y - m_ImageH;
		m_ImageA1.setPosition(x, y);
    }

    // images bound on same-angle.
	protected void setInitialMovementForSimple() { 	
		// Both pictures share the one line through their positions. With the example above,
		// dx=-576, dy=1200 and b = 120 - 648*1200/-576 = 1470, and A1 checks out at 1200*72/-576 +
		// 1470 = 1320.
		int dx = m_ImageA2.getPositionX() - m_ImageA1.getPositionX();
		int dy = m_ImageA2.getPositionY() - m_ImageA1.getPositionY();
		int b = m_ImageA2.getPositionY() - m_ImageA2.getPositionX() * dy / dx;
		m_ImageA2.setAngle(dx, dy, b);
		m_ImageA1.setAngle(dx, dy, b);
		m_ImageA2.setSpeed((int)(m_Density * 8));
		m_ImageA1.setSpeed((int)(m_Density * 8));
		// A2 moves left and A1 moves right, so they approach each other along the shared line.
		m_ImageA2.setDirection(-1);
		m_ImageA1.setDirection(1);
	}

	protected boolean judgeCollide() {
		boolean result = false;

		// Simple mode collides only once both pictures have halted at the centre.
		if (m_ActType == Settings.OPENING_ACT_SIMPLE) {
			if (m_CollideSimple[TARGET_A1] && m_CollideSimple[TARGET_A2]) {
				result = true;
			}
		} else {
			m_CollideArea.offsetTo(
					m_ImageA1.getPositionX() - m_CollideArea.width() / 2,
					m_ImageA1.getPositionY() - m_CollideArea.height() / 2);

			// Rect.contains is half-open, so with A1 at (400,500) A2's corner must satisfy
			// 337<=x<463 and 416<=y<584.
			if (m_CollideArea.contains(
					m_ImageA2.getPositionX(),
					m_ImageA2.getPositionY())) {
				result = true;
			}
		}

		return result;
	}
	
	// move and collide with screen-boundlines
	protected void moveImage(MoveImageView in_image, int target) {
		// bound codes the edge crossed: 1 left, 2 right, 3 top, 4 bottom; side edges are tested
		// before top and bottom.
		int bound = 0;
		int boundx = 0;
		int boundy = 0;
		int move_want = in_image.m_Direction * in_image.m_Speed;
		int dx = move_want;
		int dy;
		int newx = in_image.getPositionX() + dx;
		int newy;
		int b = in_image.m_AngleB;

		if (m_ActType == Settings.OPENING_ACT_SIMPLE) {
			// A halted picture keeps its x, and therefore its y on the line.
			if (m_CollideSimple[target]) {
				newx = in_image.getPositionX();
			} else {
				// Centre x for a picture, 360 on a 1080 px screen; a picture that steps across it
				// from either side stops exactly there.
				int haltx = (m_ScreenW - m_ImageW) / 2;
				if (in_image.getPositionX() > haltx) {
					if (newx <= haltx) {
						m_CollideSimple[target] = true;
					}
				} else if (in_image.getPositionX() < haltx) {
					if (newx >= haltx) {
						m_CollideSimple[target] = true;
					}
				}
				if (m_CollideSimple[target]) {
					newx = haltx;
				}
			}
		}

		newy = in_image.m_AngleDY * newx / in_image.m_AngleDX + b;
		if (newx < 0) {
			bound = 1;
			boundx = 0;
			boundy = b;
		} else if (newx > m_MovableAreaX) {
			bound = 2;
			boundx = m_MovableAreaX;
			boundy = in_image.m_AngleDY * m_MovableAreaX / in_image.m_AngleDX + in_image.m_AngleB;
		} else if (newy < 0) {
			bound = 3;
			// x where the line meets y = 0, from solving 0 = dy*x/dx + b.
			boundx = b * -1 * in_image.m_AngleDX / in_image.m_AngleDY;
			boundy = 0;
		} else if (newy > m_MovableAreaY) {
			bound = 4;
			boundx = (m_MovableAreaY - in_image.m_AngleB) * in_image.m_AngleDX / in_image.m_AngleDY;
			boundy = m_MovableAreaY;
		}
		boundx = clip(boundx, 0, m_MovableAreaX);
		boundy = clip(boundy, 0, m_MovableAreaY);

		if (bound != 0) {
			// on bounding
			move_want = move_want < 0 ? -1 * move_want: move_want;
			int move_real = boundx - in_image.getPositionX();
			move_real = move_real < 0 ? -1 * move_real: move_real;
			// new-angle
			dx = (in_image.m_AngleDX > 0 ? -1 : 1) * (m_Rand.nextInt(ANGLE_MAX - 1) + 1);
			dy = m_Rand.nextInt(ANGLE_MAX - 1) + 1;
			// New intercept makes the new line pass through the bounce point.
			b = boundy - dy * boundx / dx;
			in_image.setAngle(dx, dy, b);
			// speed
			in_image.setSpeed((int)((m_Rand.nextInt(SPEED_MAX - 1) + 1 + SPEED_OFFSET) * m_Density));

			if (bound == 1 || bound == 2) {
				in_image.m_Direction *= -1;
			}
			dx = in_image.m_Direction * in_image.m_Speed;
			// Rescales the leftover distance to the new speed, for example want 16, real 6, new
			// step -14 gives 10*-14/16 = -8 (truncated), so newx = boundx - 8.
			newx = (move_want - move_real) * dx / move_want + boundx;
			newy = in_image.m_AngleDY * newx / in_image.m_AngleDX + in_image.m_AngleB;
		}

		// Final clip keeps the picture on screen even when integer rounding lands outside.
		newx = clip(newx, 0, m_MovableAreaX);
		newy = clip(newy, 0, m_MovableAreaY);
		in_image.setPosition(newx, newy);
	}

	// utility
	public int clip(int value, int min, int max) {
		// Returns value limited to the range min..max, assuming min <= max.
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}

}

/*
 * Lets a vertical drag resize the first child, acting as a drawer, between a closed height of
 * 221dp plus any bar height and this layout's full height, then animates to one end on release.
 * Presses count only inside a band at a fixed offset from the drawer's top. Below that band, an
 * InterceptCallback can refuse the drag. onInterceptTouchEvent records the press and claims the
 * gesture past dragSlop, and onTouchEvent then sets the height. release chooses the end by
 * velocity or by a one-third threshold and drives a Scroller that computeScroll applies each
 * frame. Every height change sets hideView's alpha to the fraction of the range opened.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class DrawerFlipLayoutOld extends RelativeLayout {
	
	//可翻转关闭的view
	private View drawerView;
	
	private int minHeight;
	private int maxHeight;
	private int dragSlop;
	/**
	 * The press band runs from 126dp minus half of 50dp down to 126dp plus 50dp, measured from the
	 * drawer's top; init sets both bounds.
	 */
	private int touchTop;
	private int touchBottom;
	private float downY;
	private float startHeight;

	private View hideView;
	private InterceptCallback interceptCallback;
	private int touchState = TOUCH_STATE_RESET;

	private Scroller scroller;
	private VelocityTracker velocityTracker;

	private boolean enabled = true;

	public DrawerFlipLayoutOld(Context context) {
		super(context);
		init(context);
	}

	public DrawerFlipLayoutOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DrawerFlipLayoutOld(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private int dpToPx(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void init(Context context) {
		scroller = new Scroller(context);

		// Closed height; setBarHeight adds to this same 221dp base, and onLayout caps it at the
		// layout height.
		minHeight = dpToPx(221);
		int offset = dpToPx(126);
		dragSlop = dpToPx(5);
		int range = dpToPx(50);
		touchBottom = offset + range;
		touchTop = offset - range/2;
	}


	// 根据离手时的速度，决定是否做动画，以及进行何种动画
	private void release(float xVel, float yVel) {
		// Past 600 pixels per second, a downward fling closes the drawer and an upward one opens
		// it.
		if(Math.abs(yVel)>600) {
			animateTo(yVel>0);
		} else {
			// 拖动超过三分之一开关才会变化
			int curHeight = getCurHeight();
			// Example: min 300 and max 1200 give 600. Below 600 the drawer goes to minHeight,
			// otherwise to maxHeight.
			animateTo(curHeight<(minHeight+(maxHeight-minHeight)/3));
		}
	}

	// 关闭或者打开
	private void animateTo(boolean toClose) {
		if(maxHeight==minHeight) {
			return;
		}
		
		int curHeight = getCurHeight();
		int dis = (toClose?minHeight:maxHeight)-curHeight;
		// Duration is proportional to the distance left, reaching 600 ms for the full range.
		int animationDuration = Math.abs(dis)*600/(maxHeight-minHeight);
		// The Scroller's Y is the drawer height, which computeScroll applies each frame.
		scroller.startScroll(0, curHeight, 0, dis, animationDuration);
		invalidate();
	}

	private int getCurHeight() {
		// The current height is whatever setDrawerHeight last stored in the layout params.
		return drawerView.getLayoutParams().height;
	}

	private void setDrawerHeight(int height) {
		ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
		lp.height = height;
		drawerView.setLayoutParams(lp);

		float diff = maxHeight-minHeight;
		// Alpha is the opened fraction: a height of 750 in a range of 300 to 1200 gives 0.5.
		if(hideView!=null)
			hideView.setAlpha((height*1.0f-minHeight)/diff);
	}


	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// The scroll is stopped as soon as it lands exactly on either end.
			if ((Math.abs(scroller.getCurrY())==maxHeight
					|| Math.abs(scroller.getCurrY())==minHeight)
					&& !scroller.isFinished()) {
				scroller.abortAnimation();
			}

			setDrawerHeight(scroller.getCurrY());
			invalidate();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(getChildCount()>0)
			drawerView = getChildAt(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!enabled) return false;

		int action = 0;
		switch ((action=ev.getAction())) {
		case MotionEvent.ACTION_DOWN:
			// The press point and starting height are the base for every move that onTouchEvent
			// handles.
			touchState = TOUCH_STATE_RESET;
			downY = ev.getY();
			startHeight = getCurHeight();

			int relativeY = (int) (ev.getY() - drawerView.getY());
			// A press above the band never starts a drag.
			if(relativeY<touchTop) return false;
			// At or below the band's bottom, a press starts a drag only if no callback is set or
			// intercept() returns true.
			if (relativeY >= touchBottom
					&& interceptCallback!=null && !interceptCallback.intercept()) return false;
			
			touchState = TOUCH_STATE_DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_DRAG) {
				// At full height only a downward move qualifies, so upward swipes stay with the
				// children.
				if (getCurHeight() != maxHeight) {
					if (Math.abs(ev.getY() - downY) > dragSlop) {
						touchState = TOUCH_STATE_MOVE;
					}
				} else {
					if (ev.getY() - downY > dragSlop) {
						touchState = TOUCH_STATE_MOVE;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = TOUCH_STATE_RESET;
			break;
		}

		// True hands the rest of the gesture to onTouchEvent.
		return touchState == TOUCH_STATE_MOVE;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		maxHeight = getHeight() - dpToPx(0);
		// A layout shorter than the closed height collapses the range to zero, so no animation
		// runs.
		if(minHeight>maxHeight){
			minHeight = maxHeight;
			setDrawerHeight(maxHeight);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        if(!enabled) return false;

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		int action = 0;
		switch ((action = ev.getAction())) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			int relativeY = (int) (ev.getY() - drawerView.getY());
			// Above the band the press is refused; inside it, this layout claims the drag.
			if(relativeY<touchTop) return false;
			if (relativeY < touchBottom) {
				touchState = TOUCH_STATE_MOVE;
				break;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - downY;

			if (touchState == TOUCH_STATE_MOVE) {
				// Finger up grows the height: start 500 and 120 pixels up gives 620. Values
				// outside [minHeight, maxHeight) are dropped.
				int toMargan = (int) (startHeight - deltaY);
				if (toMargan >= minHeight && toMargan < maxHeight) {
					//处理touch将要采取的操作
					setDrawerHeight(toMargan);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_RESET;
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = this.velocityTracker;
			// Velocity in pixels per second, compared with 600 in release.
			velocityTracker.computeCurrentVelocity(1000);

			float xVel = velocityTracker.getXVelocity();
			float yVel = velocityTracker.getYVelocity();
			
			release(xVel, yVel);
			if (velocityTracker != null) {
				velocityTracker.recycle();
				this.velocityTracker = null;
			}
			touchState = TOUCH_STATE_RESET;
			
			break;
		}

		return touchState == TOUCH_STATE_MOVE;
	}
	
	public void setBarHeight(int barHeight) {
		// Takes pixels and adds them to the 221dp base.
		this.minHeight = dpToPx(221) + barHeight;
	}
	
	public void setCanInterceptCallback(InterceptCallback interceptCallback) {
		this.interceptCallback = interceptCallback;
	}
	
	public void setHideView(View hideView) {
		this.hideView = hideView;
	}

	public interface InterceptCallback {
		boolean intercept();
	}

	private static final int TOUCH_STATE_RESET = 1;
	private static final int TOUCH_STATE_MOVE = 2;
	private static final int TOUCH_STATE_DRAG = 3;
}

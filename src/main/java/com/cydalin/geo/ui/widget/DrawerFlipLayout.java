/*
 * Turns the first child into a drawer whose layout height a vertical drag moves between minHeight
 * and maxHeight, where maxHeight is this layout's own height. onInterceptTouchEvent records the
 * press point and the starting height, then claims the gesture once the finger passes dragSlop.
 * onTouchEvent then sets the child's height from the finger offset. On release, the vertical
 * velocity or the distance covered picks the closed or open end. animateTo starts a Scroller whose
 * Y value is the height itself, and computeScroll applies it frame by frame. Each height change
 * can also fade hideView in step with how far open the drawer is.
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

import app.log.KLog;

public class DrawerFlipLayout extends RelativeLayout {
    private static String TAG = "DrawerFlipLayout";

    //可翻转关闭的view
    private View drawerView;

    /**
     * Closed height in pixels: 105dp by default, raised by setBarHeight and lowered by onLayout
     * when it would exceed maxHeight.
     */
    private int minHeight;
    /**
     * Open height, taken from this layout's height on every layout pass.
     */
    private int maxHeight;
    /**
     * Half-width, in pixels, of the band around the drawer's top edge where a press in
     * onTouchEvent claims the drag.
     */
    private int touchScope;
    /**
     * Finger travel, in pixels, that must be exceeded before the intercept takes the gesture.
     */
    private int dragSlop;
    /**
     * Finger Y and drawer height at ACTION_DOWN; every later move computes the new height from
     * these two values.
     */
    private float downY;
    private float startHeight;

    /**
     * RESET means idle, DRAG means a press was seen but has not yet passed dragSlop, and MOVE
     * means this layout owns the drag.
     */
    private int touchState = TOUCH_STATE_RESET;

    private Scroller scroller;
    private VelocityTracker velocityTracker;

    private boolean enabled = true;
    private boolean animating = false;

    public DrawerFlipLayout(Context context) {
        super(context);
        init(context);
    }

    public DrawerFlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerFlipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 105dp gives 288.75 + 0.5, which truncates to
     * 289.
     */
    private int dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void init(Context context) {
        scroller = new Scroller(context);

        minHeight = dpToPx(105);
        touchScope = dpToPx(50);
        dragSlop = dpToPx(5);
    }


    // 根据离手时的速度，决定是否做动画，以及进行何种动画
    private void release(float xVel, float yVel) {
        // The velocity is in pixels per second. Past 600 the direction alone decides: a downward
        // fling (positive) closes the drawer, an upward one opens it.
        if (Math.abs(yVel) > 600) {
            animateTo(yVel > 0);
        } else {
            // 拖动超过三分之一开关才会变化
            int curHeight = getCurHeight();
            // Example: min 300 and max 1200 give a third of 300. Starting open, a height below 900
            // animates to minHeight; starting closed, a height below 600 animates to minHeight.
            int third = (maxHeight - minHeight) / 3;
            animateTo(curHeight < (startHeight > minHeight + third ? maxHeight - third : minHeight + third));
        }
    }

    // 关闭或者打开
    private void animateTo(boolean toClose) {
        // A zero range leaves nothing to animate and would divide by zero in the duration below.
        if (maxHeight == minHeight) {
            return;
        }

        int curHeight = getCurHeight();
        int dis = (toClose ? minHeight : maxHeight) - curHeight;
        // Duration scales with the distance left, up to 600 ms for the full range: a range of 900
        // with 300 left gives 200 ms.
        int animationDuration = Math.abs(dis) * 600 / (maxHeight - minHeight);
        // The Scroller's Y stands for the height, so computeScroll can pass getCurrY straight to
        // setDrawerHeight.
        scroller.startScroll(0, curHeight, 0, dis, animationDuration);
        invalidate();
    }

    private int getCurHeight() {
        // Reads the height stored in the child's layout params, not its measured size, so it
        // reflects the last value set even before the next layout pass.
        return drawerView.getLayoutParams().height;
    }

    int lastHeight = -1;
    private void setDrawerHeight(int height) {
        KLog.info(TAG, "setDrawerHeight height:" + height);
        ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
        lp.height = height;
        lastHeight = height;
        drawerView.setLayoutParams(lp);
        // Alpha maps the height linearly onto the range: with min 300 and max 1200, a height of
        // 750 gives 450 / 900 = 0.5. A zero range gives full opacity.
        if(needChangeAlpha){
            float diff = maxHeight-minHeight;
            if(hideView!=null)
                hideView.setAlpha(diff > 0 ? (height*1.0f-minHeight)/diff : 1f);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the scroll is over, which ends the invalidate
        // loop.
        if (scroller.computeScrollOffset()) {
            // When the interpolated height lands exactly on either end, the scroll is stopped
            // early; that end value is still applied below.
            if ((Math.abs(scroller.getCurrY())==maxHeight
                    || Math.abs(scroller.getCurrY())==minHeight)
                    && !scroller.isFinished()) {
                scroller.abortAnimation();
            }

            setDrawerHeight(scroller.getCurrY());
            KLog.info(TAG, "computeScroll");
            invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only the first child becomes the drawer; every other method reads and writes its height.
        if(getChildCount()>0)
            drawerView = getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!enabled) return false;

        int action = 0;
        switch ((action = ev.getAction())) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts fresh, and these values are the base that onTouchEvent
                // measures its moves from.
                touchState = TOUCH_STATE_RESET;
                downY = ev.getY();
                startHeight = getCurHeight();

                int relativeY = (int) (ev.getY() - drawerView.getY());
                if (relativeY >= 0 && relativeY >= (touchScope)) {
                    // 触摸位置不影响是否开始拖动
                }

                // Every press becomes a candidate drag, wherever it lands.
                touchState = TOUCH_STATE_DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_DRAG) {
                    // Below full height, a move in either direction qualifies. At full height only
                    // a downward move does, so upward swipes there stay with the children.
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

        // Returning true takes the rest of the gesture from the children and routes it to
        // onTouchEvent.
        return touchState == TOUCH_STATE_MOVE;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        maxHeight = getHeight() - dpToPx(0);
        // If the layout is shorter than the closed height, both ends collapse to the layout height
        // and the drawer is set to it. This also makes animateTo return early.
        if (minHeight > maxHeight) {
            minHeight = maxHeight;
            setDrawerHeight(maxHeight);
            KLog.info(TAG, "onLayout set MaxHeight");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!enabled) return false;

        // One tracker per gesture: it is obtained lazily and recycled on ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        int action = 0;
        switch ((action = ev.getAction())) {
            case MotionEvent.ACTION_DOWN:
                // A press freezes any running animation at its current height.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                int relativeY = (int) (ev.getY() - drawerView.getY());
                // A press within touchScope pixels above or below the drawer's top is claimed.
                // With touchScope 138, a relative Y of -100 or 100 qualifies but 200 does not.
                if (relativeY > -touchScope && relativeY < (touchScope)) {
                    touchState = TOUCH_STATE_MOVE;
                    break;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // downY comes from onInterceptTouchEvent's ACTION_DOWN.
                float deltaY = ev.getY() - downY;

                if (touchState == TOUCH_STATE_MOVE) {
                    // Moving up makes deltaY negative, so the height grows: a start height of 500
                    // with the finger 120 pixels higher gives 620.
                    int toMargan = (int) (startHeight - deltaY);
                    // A value outside [minHeight, maxHeight) is dropped, not clamped, so the
                    // height stays where the last in-range move left it.
                    if (toMargan >= minHeight && toMargan < maxHeight) {
                        //处理touch将要采取的操作
                        setDrawerHeight(toMargan);
                        KLog.info(TAG, "ACTION_MOVE");
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_RESET;
                break;
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = this.velocityTracker;
                // A unit of 1000 gives pixels per second, the unit release compares against 600.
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

    /**
     * Takes dp and stores the value in pixels.
     */
    public void setTouchScope(int touchScope) {
        this.touchScope = dpToPx(touchScope);
    }

    /**
     * 固定显示的高度改变时，实时修改minHeight大小
     */
    public void setBarHeight(int barHeight) {
        // Takes the bar height in pixels and adds it to the 105dp base. The new value is used from
        // the next drag or animation.
        this.minHeight = dpToPx(105) + barHeight;
    }

    public void setStatusChanged(StatusChangedListener statusChanged) {
    }

    public void setCanInterceptCallback(InterceptCallback interceptCallback) {
    }

    public interface StatusChangedListener {
    }

    public interface InterceptCallback {
        boolean canIntercept();
    }

    private static final int TOUCH_STATE_RESET = 1;
    private static final int TOUCH_STATE_MOVE = 2;
    private static final int TOUCH_STATE_DRAG = 3;

    /**
     * 上滑时顶层需要渐隐的视图
     */
    private View hideView;
    /**
     * When false, setDrawerHeight leaves hideView's alpha untouched.
     */
    private boolean needChangeAlpha = true;

    public void setHideView(View hideView) {
        this.hideView = hideView;
    }

    public void setNeedChangeAlpha(boolean needChangeAlpha) {
        this.needChangeAlpha = needChangeAlpha;
    }
}

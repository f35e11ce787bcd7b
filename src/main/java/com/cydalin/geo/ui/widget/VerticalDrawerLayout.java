/*
 * Makes the second child a drawer that slides vertically over the first child, which fills the
 * layout. A ViewDragHelper moves the drawer between two tops: 0 when open and drawerOffset when
 * closed. Touches are claimed in onInterceptTouchEvent and fed to the helper in onTouchEvent. On
 * release the helper settles the drawer at the chosen top, and computeScroll drives that
 * animation. The open flag lives in mDrawerOpen and is also written to shared preferences on each
 * change; onMeasure must run before layout or touch handling, since it is where both children are
 * picked up.
 */
package com.cydalin.geo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

import app.log.KLog;

public class VerticalDrawerLayout extends RelativeLayout {

    /**
     * Gesture states: IDLE until a down lands near or below the drawer's handle, DOWN while that
     * touch has not yet moved past touchSlop, and INTERCEPT once this layout owns the gesture.
     */
    private static final int TOUCH_STATE_IDLE = 1;
    private static final int TOUCH_STATE_INTERCEPT = 2;
    private static final int TOUCH_STATE_DOWN = 3;

    private View contentView;
    private View drawerView;
    ViewDragHelper dragHelper;

    /**
     * Drawer top recorded after each drag event, so a layout pass during a drag keeps the drawer
     * where the finger put it.
     */
    private int scrollTop = 0;
    private int touchState = TOUCH_STATE_IDLE;
    /**
     * Pixel size of the band around the drawer's handle, 80dp from initDragHelper; touchSlop is
     * 5dp, also in pixels.
     */
    private int touchScope;
    private int touchSlop;
    /**
     * Y of the last down event, the origin for the slop test on move.
     */
    private float y;
    private boolean mDrawerOpen = false;
    /**
     * Used only to place the handle in onInterceptTouchEvent; set together with drawerOffset by
     * setDrawerOffsets.
     */
    private int drawerVisibleHeight = 1000;

    private CanInterceptCallback interceptCallback;

    ViewDragHelper.Callback dragCallback = new DragCallback();

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == drawerView;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The drawer may rise at most half of touchScope above the open top and sink no lower
            // than the closed top; with touchScope 160 and drawerOffset 500, a top of 600 becomes
            // 500 and -100 becomes -80.
            final int topBound = -touchScope / 2;
            int result = top;
            if (top > getTargetOffset(false)) {
                result = getTargetOffset(false);
            } else if (top < topBound) {
                result = topBound;
            }
            Log.i("VDrawerLayout", "clampViewPositionVertical top=" + top + " dy=" + dy + " clamp=" + result);
            return result;
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            if (edgeFlags == ViewDragHelper.EDGE_BOTTOM) {
                dragHelper.captureChildView(drawerView, pointerId);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (releasedChild == null) {
                return;
            }
            Log.i("VDrawerLayout", "xvel=" + xvel + " yvel=" + yvel);
            // A fling faster than 600 px/s is decided by direction alone: upward (negative
            // velocity) opens, downward closes.
            if (Math.abs(yvel) > 600) {
                boolean vDirection = yvel < 0;
                // The flag is saved before settling because the settle target is read back from
                // it.
                saveDrawerOpen(vDirection);
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), getTargetOffset(isDrawerOpened(VerticalDrawerLayout.this)));
            } else {
                // On a slow release, a top at or below half of drawerOffset closes and a higher
                // top opens; with drawerOffset 500, a top of 260 closes and 240 opens.
                boolean vOpen = releasedChild.getTop() >= getDrawerOffset(VerticalDrawerLayout.this) / 2;
                saveDrawerOpen(!vOpen);
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), getTargetOffset(isDrawerOpened(VerticalDrawerLayout.this)));
            }
            // The redraw reaches computeScroll, which steps the settle animation.
            invalidate();
        }
    }

    public VerticalDrawerLayout(Context context) {
        this(context, null);
    }

    public VerticalDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public VerticalDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDragHelper();
    }

    /**
     * Rounds to the nearest pixel: 5dp at density 2.75 is 13.75 + 0.5, truncated to 14.
     */
    private int dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private int getTargetOffset(boolean open) {
        return open ? 0 : drawerOffset;
    }

    /**
     * Reads the last saved open state, true if none was ever saved; no layout instance is
     * involved.
     */
    public static boolean isDrawerOpenPreferred(Context context){
        return context.getSharedPreferences("VerticalDrawerLayout", Context.MODE_PRIVATE).getBoolean("isOpenDrawer", true);
    }

    private void initDragHelper(){
        Log.i("VDrawerLayout", "init");
        // Sensitivity 2 halves the helper's own touch slop, and bottom-edge tracking lets
        // onEdgeTouched capture the drawer from the screen edge.
        dragHelper = ViewDragHelper.create(this, 2f, dragCallback);
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
        touchScope = dpToPx(80);
        touchSlop = dpToPx(5);
    }

    /**
     * Every open or close goes through here, so the preference always follows the last state
     * change.
     */
    private void saveDrawerOpen(boolean open){
        mDrawerOpen = open;
        getContext().getSharedPreferences("VerticalDrawerLayout", Context.MODE_PRIVATE)
                .edit().putBoolean("isOpenDrawer", mDrawerOpen).apply();
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle by one step and redraws until the helper reports it has
        // finished.
        if(dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    public void closeDrawer(boolean animated){
        if(drawerView == null)
            return;
        // Saved before sliding so the target offset and any later onLayout use the closed state.
        saveDrawerOpen(false);
        Log.i("VDrawerLayout", "mDrawerView.getLeft()=" + drawerView.getLeft() + " mDrawerView.getHeight()=" + drawerView.getHeight());
        // Without animation only the state changes here, and a layout pass is requested: onLayout
        // places the drawer at the closed offset.
        if(animated)
            dragHelper.smoothSlideViewTo(drawerView, drawerView.getLeft(), getTargetOffset(false));
        else
            requestLayout();
        invalidate();
    }

    public boolean isDrawerOpen(){
        return mDrawerOpen;
    }

    public void openDrawer(){
        if(drawerView != null) {
            saveDrawerOpen(true);
            dragHelper.smoothSlideViewTo(drawerView, drawerView.getLeft(), getTargetOffset(true));
            invalidate();
        }
    }

    private static boolean isDrawerOpened(VerticalDrawerLayout layout){
        return layout.mDrawerOpen;
    }

    private static int getDrawerOffset(VerticalDrawerLayout layout){
        return layout.drawerOffset;
    }

    private int drawerOffset = 500;

    /**
     * The first value is the closed top; the handle sits i + j above the layout bottom when open
     * and moves down with the drawer to j above it when closed.
     */
    public void setDrawerOffsets(int i, int j){
        this.drawerVisibleHeight = i + j;
        this.drawerOffset = i;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final float drawerTop = drawerView.getTop();
        // Y of the drawer's handle: layout height less drawerVisibleHeight, shifted by the
        // drawer's current top; with a height of 2000, drawerVisibleHeight 1000 and top 0, it is
        // 1000.
        final int thumbPosition = getHeight() - drawerVisibleHeight + (int) drawerTop;
        // The handle band starts a third of touchScope above the handle; itemTouchPosition is how
        // far below the handle the touch is.
        final int interceptTouchScope = -touchScope / 3;
        final int itemTouchPosition = (int)(ev.getY() - thumbPosition);

        Log.d("VDrawerLayout", " Y=" + ev.getY() +" thumbPosition=" + thumbPosition + " mTouchScope=" + touchScope + " interval=" + itemTouchPosition);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchState = TOUCH_STATE_IDLE;
                y = ev.getY();
                // Only a down below the band start is tracked and handed to the helper. With the
                // numbers above and touchScope 160, a down at 980 gives -20 > -53 and starts DOWN,
                // while a down at 900 stays IDLE and is left to the children.
                if (itemTouchPosition > interceptTouchScope) {
                    touchState = TOUCH_STATE_DOWN;
                    dragHelper.processTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragHelper.processTouchEvent(ev);
                touchState = TOUCH_STATE_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_DOWN) {
                    float deltaY = ev.getY() - y;
                    if (Math.abs(deltaY) > touchSlop) {
                        // A drag starting inside the band (-53 up to 159) is taken at once. A drag
                        // starting elsewhere on an open drawer first asks the callback, for
                        // example a down at 1300, which gives 300.
                        if ((itemTouchPosition <= interceptTouchScope || itemTouchPosition >= touchScope)) {
                            if(deltaY < 0 && isDrawerOpen() && interceptCallback != null) {
                                // 手指上滑
                                if(interceptCallback.canIntercept(false)) {
                                    // Returning false leaves the state at DOWN, so each further
                                    // move asks the callback again.
                                    return false;
                                }
                            } else if(deltaY > 0 && isDrawerOpen()){
                                // 手指往下滑
                                if (interceptCallback != null) {
                                    if (interceptCallback.canIntercept(true)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        // Claiming the gesture sends the rest of it to onTouchEvent, and the
                        // children receive a cancel.
                        touchState = TOUCH_STATE_INTERCEPT;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                dragHelper.processTouchEvent(ev);
                touchState = TOUCH_STATE_IDLE;
                break;
        }
        Log.i("VDrawerLayout", "mTouchState=" + touchState + " event.getAction()=" + ev.getAction() + "  return=" + (touchState == TOUCH_STATE_INTERCEPT) + " mScrollTop=" + scrollTop);
        return touchState == TOUCH_STATE_INTERCEPT;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        contentView.layout(l, t, r, b);
        Log.i("VDrawerLayout", "onLayout=" + drawerView.getTop() + " " + scrollTop + " " + touchState);
        // While a gesture is claimed, the dragged top is used so that a relayout does not snap the
        // drawer back to its resting place.
        if(touchState == TOUCH_STATE_INTERCEPT) {
            drawerView.layout(l, t + scrollTop, r, b + scrollTop);
        } else {
            drawerView.layout(l, t + getTargetOffset(isDrawerOpen()), r, b + getTargetOffset(isDrawerOpen()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child 0 is the content and child 1 the drawer, so at least two children are needed.
        contentView = getChildAt(0);
        drawerView = getChildAt(1);
        // Takes the spec sizes as given, whatever their mode, and measures each child against the
        // full parent specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        Log.i("VDrawerLayout", "onMeasure");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The state is reset before forwarding, so the return below is false at the end of a
        // gesture.
        if ((event.getAction() == MotionEvent.ACTION_UP)
                || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            touchState = TOUCH_STATE_IDLE;
        }

        try {
            dragHelper.processTouchEvent(event);
            // Recorded for onLayout, which uses it while the state is INTERCEPT.
            scrollTop = drawerView.getTop();
            Log.i("VDrawerLayout", "onTouchEvent mScrollTop=" + scrollTop);
        } catch (Exception e) {
            KLog.error(e.getLocalizedMessage());
        }

        // 获取父容器的DrawerView的 mTouchState
        return (touchState == TOUCH_STATE_INTERCEPT);
    }

    public void setCanInterceptCallback(CanInterceptCallback cb) {
        this.interceptCallback = cb;
    }

    /**
     * Asked when a drag starting away from the handle moves on an open drawer; isDown is true for
     * a finger moving down, and returning true leaves the gesture with the children.
     */
    public interface CanInterceptCallback {
        boolean canIntercept(boolean isDown);
    }

}

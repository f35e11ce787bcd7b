/*
 * Hit-tests touch points against child views and walks down the view tree to ask whether the view
 * under a touch can still scroll. Each dispatch method first checks the target's own scroll
 * ability. For a ViewGroup it then finds the child under the event, copies the event shifted into
 * that child's coordinates, and recurses into that child. transformPointToChild and
 * offsetPointToChild provide the coordinate conversion that all three walks share.
 */
package app.layout;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class TouchPointHelper {
    /**
     * Returns whether (x, y), given in parent coordinates, falls inside a visible child. On a hit,
     * out receives the shift from parent to child coordinates, not the local point.
     */
    public static boolean transformPointToChild(@NonNull ViewGroup parent, View child, float x, float y, @Nullable PointF out) {
        if (child.getVisibility() != View.VISIBLE)
            return false;

        float[] localXY = {x, y};
        // Example: parent scrollY 50, child top 100 and point y 120 give a local y of 120 + 50 -
        // 100 = 70, so out.y becomes 70 - 120 = -50.
        offsetPointToChild(parent, child, localXY);
        boolean isInView = isPointInView(child, localXY[0], localXY[1], 0);
        if (isInView && out != null)
            out.set(localXY[0] - x, localXY[1] - y);
        return isInView;
    }

    /**
     * The bounds include -slop and exclude size + slop. With a slop of 0 this is the plain box [0,
     * width) by [0, height).
     */
    public static boolean isPointInView(View view, float localX, float localY, float slop) {
        final float ts = -slop;
        return localX >= ts && localY >= ts && localX < ((float) (view.getWidth()) + slop)
                && localY < ((float) (view.getHeight()) + slop);
    }

    /**
     * Converts in place: adds the parent's scroll and subtracts the child's left and top.
     */
    public static void offsetPointToChild(@NonNull ViewGroup parent, View child, @NonNull float[] xy) {
        xy[0] += (float) (parent.getScrollX() - child.getLeft());
        xy[1] += (float) (parent.getScrollY() - child.getTop());
    }

    public static boolean canScrollUp(@NonNull View view) {
        return view.canScrollVertically(-1);
    }

    public static boolean canScrollDown(@NonNull View view) {
        return view.canScrollVertically(1);
    }

    /**
     * Returns true as soon as a visible view on the touch path can scroll down. Among the
     * children, the lowest index that contains the point decides the result. A leaf view or a null
     * event gives false.
     */
    public static boolean dispatchTouchEvent(@NonNull View targetView, @Nullable MotionEvent ev) {
        if (canScrollDown(targetView) && targetView.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (!(targetView instanceof ViewGroup) || ev == null) {
            return false;
        }
        ViewGroup parent = (ViewGroup) targetView;
        int count = parent.getChildCount();
        PointF localPoint = new PointF();
        for (int i = 0; i < count; ++i) {
            final View child = parent.getChildAt(i);
            if (transformPointToChild(parent, child, ev.getX(), ev.getY(), localPoint)) {
                // offsetLocation changes the event it is called on, so a copy is shifted instead.
                // This keeps the caller's event in parent coordinates, and the copy is recycled
                // once the recursive call returns.
                MotionEvent localEvent = MotionEvent.obtain(ev);
                localEvent.offsetLocation(localPoint.x, localPoint.y);
                boolean result = dispatchTouchEvent(child, localEvent);
                localEvent.recycle();
                return result;
            }
        }
        return false;
    }

    /**
     * The reverse of dispatchTouchEvent. It returns false once a visible view on the path can
     * scroll up, and true otherwise, including for leaves, null events and points that hit no
     * child.
     */
    public static boolean dispatchUpEvent(@NonNull View targetView, @Nullable MotionEvent ev) {
        if (canScrollUp(targetView) && targetView.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (!(targetView instanceof ViewGroup) || ev == null) {
            return true;
        }
        ViewGroup parent = (ViewGroup) targetView;
        int count = parent.getChildCount();
        PointF localPoint = new PointF();
        // Children are visited from the highest index down, so the topmost child under the point
        // decides. The other two walks take the lowest index instead.
        for (int i = count; i > 0; --i) {
            View child = parent.getChildAt(i - 1);
            if (transformPointToChild(parent, child, ev.getX(), ev.getY(), localPoint)) {
                MotionEvent localEvent = MotionEvent.obtain(ev);
                localEvent.offsetLocation(localPoint.x, localPoint.y);
                boolean result = dispatchUpEvent(child, localEvent);
                localEvent.recycle();
                return result;
            }
        }
        return true;
    }

    public static boolean dispatchDownEvent(@NonNull View targetView, @Nullable MotionEvent ev) {
        // A visible view that is at its bottom end (it cannot scroll down but can scroll up) ends
        // the walk with true. Otherwise the child under the point is searched as in
        // dispatchTouchEvent.
        if (!canScrollDown(targetView) && canScrollUp(targetView) && targetView.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (!(targetView instanceof ViewGroup) || ev == null) {
            return false;
        }
        ViewGroup parent = (ViewGroup) targetView;
        int count = parent.getChildCount();
        PointF localPoint = new PointF();
        for (int i = 0; i < count; ++i) {
            final View child = parent.getChildAt(i);
            if (transformPointToChild(parent, child, ev.getX(), ev.getY(), localPoint)) {
                MotionEvent localEvent = MotionEvent.obtain(ev);
                localEvent.offsetLocation(localPoint.x, localPoint.y);
                boolean result = dispatchDownEvent(child, localEvent);
                localEvent.recycle();
                return result;
            }
        }
        return false;
    }
}

// Stand-in for SmartRefreshLayout 1.x's RefreshFooter: anything SmartRefreshLayout can show below
// its content while loading more. setNoMoreData sets the no-more-data state, onFinish finishes and
// returns the ms to stay shown, onInitialized attaches the kernel, onStartAnimator starts the
// loading animation, onStateChanged reports a state change; the drag and layout hooks do nothing
// unless a footer takes them.
package com.scwang.smartrefresh.layout.api;

import android.view.View;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public interface RefreshFooter {
    View getView();

    default boolean setNoMoreData(boolean noMoreData) { return false; }

    default int onFinish(RefreshLayout layout, boolean success) { return 0; }

    default void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {}

    default boolean isSupportHorizontalDrag() { return false; }

    default void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {}

    default void onReleased(RefreshLayout layout, int height, int maxDragHeight) {}

    default void onPulling(float percent, int offset, int height, int maxDragHeight) {}

    default SpinnerStyle getSpinnerStyle() { return SpinnerStyle.Translate; }

    default void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {}

    default void onStartAnimator(RefreshLayout layout, int height, int maxDragHeight) {}

    default void onReleasing(float percent, int offset, int height, int maxDragHeight) {}

    default void setPrimaryColors(int... colors) {}
}

// Stand-in for SmartRefreshLayout 1.x: a FrameLayout around the content that shows its footer at
// the bottom and calls the load-more listener when the user drags up past the end of the content.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static DefaultRefreshFooterCreator footerCreator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RefreshFooter footer;
    private OnLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled = true, loading;
    private int footerHeight;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerHeight = dp(60);
        if (footerCreator != null) setRefreshFooter(footerCreator.createRefreshFooter(context, this));
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        if (footer != null) removeView(footer.getView());
        footer = newFooter;
        View v = footer.getView();
        v.setVisibility(GONE);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight, Gravity.BOTTOM));
        footer.onInitialized(v::setBackgroundColor, footerHeight, footerHeight);
        return this;
    }

    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        loadMoreEnabled = enabled;
        return this;
    }

    public SmartRefreshLayout setFooterHeight(float heightDp) {
        footerHeight = dp(heightDp);
        if (footer != null) footer.getView().getLayoutParams().height = footerHeight;
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        // SmartRefreshLayout drags the footer into view as the user pulls; here nothing moves
        // until a release after an upward swipe of over half the footer height, with the content
        // already at its end.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && downY - ev.getY() > footerHeight / 2f) {
            View content = null;
            for (int k = getChildCount() - 1; k >= 0; k--) {
                if (footer == null || getChildAt(k) != footer.getView()) content = getChildAt(k);
            }
            if (content != null && !content.canScrollVertically(1)) loadMore();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void loadMore() {
        if (!loadMoreEnabled || loading || loadMoreListener == null) return;
        loading = true;
        if (footer != null) {
            footer.getView().setVisibility(VISIBLE);
            footer.onStartAnimator(this, footerHeight, footerHeight);
            // Jumps straight from None to Loading, skipping the pull and release states the real
            // layout reports.
            footer.onStateChanged(this, RefreshState.None, RefreshState.Loading);
        }
        loadMoreListener.onLoadMore(this);
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed, boolean success, boolean noMoreData) {
        handler.postDelayed(() -> {
            int stay = 0;
            if (footer != null) {
                stay = footer.onFinish(this, success);
                footer.setNoMoreData(noMoreData);
                footer.onStateChanged(this, RefreshState.Loading, RefreshState.LoadFinish);
            }
            handler.postDelayed(() -> {
                if (footer != null) footer.getView().setVisibility(GONE);
                // Loads can start again even after noMoreData; the real layout stops loading more
                // until that state is reset.
                loading = false;
            }, stay);
        }, delayed);
        return this;
    }
}

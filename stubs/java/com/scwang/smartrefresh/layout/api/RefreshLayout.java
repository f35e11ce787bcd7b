// Stand-in for SmartRefreshLayout 1.x's RefreshLayout: finishLoadMore(delayMs, success,
// noMoreData) finishes a load-more.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishLoadMore(int delayed, boolean success, boolean noMoreData);
}

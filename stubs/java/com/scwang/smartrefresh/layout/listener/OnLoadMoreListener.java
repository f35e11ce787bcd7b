// Stand-in for SmartRefreshLayout 1.x's load-more listener.
package com.scwang.smartrefresh.layout.listener;

import t0.j_2;

public interface OnLoadMoreListener {
    void onLoadMore(j_2 refreshLayout);
}

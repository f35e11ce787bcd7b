// Stand-in for SmartRefreshLayout 1.x's RefreshKernel: requestDrawBackgroundForFooter(color) asks
// the layout to paint the footer's background.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
    void requestDrawBackgroundForFooter(int color);
}

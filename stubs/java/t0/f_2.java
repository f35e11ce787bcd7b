// Stand-in for SmartRefreshLayout 1.x's full footer interface (short names used by the app):
// a(noMoreData) sets the no-more-data state, b finishes and returns the ms to stay shown,
// e attaches the kernel, i starts the loading animation, h reports a state change; c, d, f, g, j
// are drag and layout hooks.
package t0;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import refresh.RefreshFooter;

public interface f_2 extends RefreshFooter {
    boolean a(boolean noMoreData);

    int b(j_2 layout, boolean success);

    void c(float percent, int offset, int height);

    boolean d();

    void e(i_2 kernel, int height, int maxDragHeight);

    void f(j_2 layout, int height, int maxDragHeight);

    void g(float percent, int offset, int height, int maxDragHeight);

    SpinnerStyle getSpinnerStyle();

    void h(j_2 layout, RefreshState oldState, RefreshState newState);

    void i(j_2 layout, int height, int maxDragHeight);

    void j(float percent, int offset, int height, int maxDragHeight);

    void setPrimaryColors(int... colors);
}

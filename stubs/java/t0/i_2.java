// Stand-in for SmartRefreshLayout 1.x's RefreshKernel (short name used by the app): a(color)
// asks the layout to paint the footer's background.
package t0;

public interface i_2 {
    void a(int color);
}

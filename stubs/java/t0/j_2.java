// Stand-in for SmartRefreshLayout 1.x's RefreshLayout (short name used by the app):
// b(delayMs, success, noMoreData) finishes a load-more.
package t0;

public interface j_2 {
    j_2 b(int delayed, boolean success, boolean noMoreData);
}

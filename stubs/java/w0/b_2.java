// Stand-in for a SmartRefreshLayout 1.x kernel type (short name used by the app): g(color) passes
// an accent colour on.
package w0;

public interface b_2 {
    void g(int color);
}

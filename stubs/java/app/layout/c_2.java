// Stand-in for SmartRefreshLayout 1.x's density helper (short name used by the app): a(dp) is
// the size in pixels.
package app.layout;

import android.content.res.Resources;

public class c_2 {
    public int a(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}

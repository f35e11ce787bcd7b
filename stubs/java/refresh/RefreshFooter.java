// Stand-in for SmartRefreshLayout 1.x's RefreshFooter (under the short name the app imports):
// anything SmartRefreshLayout can show below its content while loading more.
package refresh;

import android.view.View;

public interface RefreshFooter {
    View getView();
}

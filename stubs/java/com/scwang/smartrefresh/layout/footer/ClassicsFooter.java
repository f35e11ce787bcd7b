// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter: a centred text line showing the loading
// text. The static texts (short names as the app writes them) are: s pulling, t release,
// u loading, v refreshing, w finished, x failed, y nothing more.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import refresh.RefreshFooter;

public class ClassicsFooter extends TextView implements RefreshFooter {
    public static String s, t, u, v, w, x, y;

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText(u);
    }

    @Override
    public View getView() {
        return this;
    }
}

// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter: a centred text line showing the loading
// text, REFRESH_FOOTER_LOADING; the other static texts are set by the app and not shown.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends TextView implements RefreshFooter {
    public static String REFRESH_FOOTER_PULLING, REFRESH_FOOTER_RELEASE, REFRESH_FOOTER_LOADING,
            REFRESH_FOOTER_REFRESHING, REFRESH_FOOTER_FINISH, REFRESH_FOOTER_FAILED, REFRESH_FOOTER_NOTHING;

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText(REFRESH_FOOTER_LOADING);
    }

    @Override
    public View getView() {
        return this;
    }
}

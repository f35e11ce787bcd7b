/*
 * Activity that shows CircleCreateFragment in a single container layout and records a
 * CreateCirclePage analytics event on each creation.
 */
package com.cydalin.geo.ui.add;

import android.os.Bundle;

import com.cydalin.geo.R;
import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.ui.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 创建圈子
 */
public final class CircleCreateActivity extends BaseActivity {
    public Map fragmentArgs;

    public CircleCreateActivity() {
        super();
        this.fragmentArgs = new LinkedHashMap();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fragment_container_activity);
        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores the existing one; commitNow applies the replace synchronously.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, CircleCreateFragment.Companion.newInstance()).commitNow();
        }
        AnalyticsTracker.getInstance().trackEventParams("CreateCirclePage");
    }

}

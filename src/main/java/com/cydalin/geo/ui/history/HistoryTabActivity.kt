/*
 * Hosts a HistoryTabFragment built from the KEY_CIRCLE and KEY_MEMBER extras; both must be present
 * or creation throws. The fragment is created and committed synchronously only on first creation,
 * because the fragment manager restores it on recreation. Every creation logs a page event.
 */
package com.cydalin.geo.ui.history

import android.os.Bundle
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.set.BaseCircleActivity

/**
 * 历史轨迹
 */
class HistoryTabActivity : BaseCircleActivity() {
    private lateinit var fragment: HistoryTabFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_container_activity)
        if (savedInstanceState == null) {
            fragment = HistoryTabFragment.newInstance(
                intent.getStringExtra("KEY_CIRCLE")!!,
                intent.getStringExtra("KEY_MEMBER")!!
            )

            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        }

        AnalyticsTracker.getInstance().trackEventParams("RecordPage")
    }

    companion object
}

/*
 * Hosts a single HistoryMapFragment inside a container layout, built from the circle and member
 * ids passed as string extras. The status bar is set to white on every creation. The fragment is
 * built and committed synchronously only on first creation. Every creation logs a page event.
 */
package com.cydalin.geo.ui.history

import android.os.Bundle
import com.gyf.immersionbar.ImmersionBar
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.set.BaseCircleActivity

/**
 * 历史轨迹
 */
class HistoryMapActivity : BaseCircleActivity() {
    private lateinit var fragment: HistoryMapFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(R.color.white).init()

        setContentView(R.layout.fragment_container_activity)
        // On recreation the fragment manager restores the committed fragment, so this block is
        // skipped and the fragment field is left unassigned.
        if (savedInstanceState == null) {
            // KEY_MEMBER must be present and numeric, or creation throws from !! or toInt.
            val memberId = intent.getStringExtra("KEY_MEMBER")!!.toInt()
            val name = intent.getStringExtra("KEY_MEMBER_NAME")
            val errorCode = intent.getIntExtra("KEY_MEMBER_ERROR", 0)
            fragment = HistoryMapFragment.newInstance (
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

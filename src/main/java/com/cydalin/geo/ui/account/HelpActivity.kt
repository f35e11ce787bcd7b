/*
 * Sets up the help screen, with its layout and top background supplied through BaseBackActivity's
 * overrides. Each of three rows opens a fixed help page in GlobalWebActivity. Every onCreate,
 * including a re-creation after a configuration change, records one analytics event.
 */
package com.cydalin.geo.ui.account

import android.os.Bundle
import android.widget.LinearLayout
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.login.GlobalWebActivity

class HelpActivity : BaseBackActivity() {

    override fun getLayoutResId() = R.layout.activity_help

    override fun getTopBgResId() = R.drawable.linear_menu_top_bg

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<LinearLayout>(R.id.layout_install).setOnClickListener {
            GlobalWebActivity.start(this, "https://help.example/install-and-register.html")
        }
        findViewById<LinearLayout>(R.id.layout_share).setOnClickListener {
            GlobalWebActivity.start(this, "https://help.example/share-and-view-location.html")
        }
        findViewById<LinearLayout>(R.id.layout_guide).setOnClickListener {
            GlobalWebActivity.start(this, "https://guide.example/guide_page.html")
        }

        AnalyticsTracker.getInstance().trackEventParams("UserCenter_ClickHelpCenter")
    }
}

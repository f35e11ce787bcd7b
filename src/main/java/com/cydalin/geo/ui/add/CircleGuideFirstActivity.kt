/*
 * First guide screen: it greets the user by name and continues to CircleGuideSecondActivity. The
 * back key is blocked, and the battery optimization dialog is requested on create and on each
 * resume unless one is already showing.
 */
package com.cydalin.geo.ui.add

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.permission.BatteryOptimizationHelper
import app.log.KLog

class CircleGuideFirstActivity : BaseBackActivity() {
    private var permissionDialog: Dialog? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_circle_guide_first
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        // If the user info is null, null is passed to the format string, and Java formatting
        // renders it as the text "null".
        findViewById<TextView>(R.id.text_title)
            .text = getString(R.string.welcome_create_circle, AccountManager.getInstanceHolder().getUserInfo()?.username)
        findViewById<Button>(R.id.btn_continue).setOnClickListener {
            // Continue only opens the next guide screen and does not finish this one.
            startActivity(Intent(it.context, CircleGuideSecondActivity::class.java))
        }
        showPermissionDialog()
        AnalyticsTracker.getInstance().trackEventParams("NewUserCirclePage")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back key-down is consumed so the user can't leave the guide with back. Other keys go to
        // the base class.
        if (event?.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        KLog.info("CircleGuideActivity", "onResume")
        showPermissionDialog()
    }

    /**
     * onCreate and onResume both call this, and the isShowing check keeps a second dialog from
     * opening over the first.
     */
    private fun showPermissionDialog() {
        if (permissionDialog?.isShowing == true) {
            return
        }
        permissionDialog = BatteryOptimizationHelper.requestIgnoreBatteryOptimization(this)
    }
}

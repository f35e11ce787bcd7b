/*
 * Guide screen with three choices: open the invite code screen, open the join screen, or skip,
 * which marks the guide as shown and closes it. The back key is swallowed, so skip is the only way
 * to leave directly. source records which choice last left the screen; onStart reports it once and
 * then clears it. The battery optimization dialog is requested on create and again on each resume
 * unless one is already showing.
 */
package com.cydalin.geo.ui.add

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.GuidePrefs
import com.cydalin.geo.ui.permission.BatteryOptimizationHelper
import app.log.KLog

class CircleGuideActivity: BaseBackActivity() {
    private var permissionDialog: Dialog? = null
    /**
     * Starts as "First" so the first onStart reports it. The invite and join listeners overwrite
     * it before leaving.
     */
    private var source = "First"
    fun isSwipeBackEnabled(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_guide
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        initData()
        adapterStatusBarHeight(findViewById(R.id.status_view_holder_guide))
        findViewById<TextView>(R.id.text_skip).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("JoinorInvitePageSkip")
            AnalyticsTracker.getInstance().trackEventParams("NewUserMap")
            // The guide is marked as shown before finishing, so it is not shown again.
            GuidePrefs.markGuideShown(it.context)
            finish();
        }
        findViewById<LinearLayout>(R.id.layout_invite).setOnClickListener {
            val intent = Intent(it.context, CircleInviteCodeActivity::class.java)
            intent.putExtra("KEY_GUID", true)
            startActivity(intent)
            AnalyticsTracker.getInstance().trackEventParams("NewUserInvitePage")
            source = "Invite"
        }
        findViewById<LinearLayout>(R.id.layout_join).setOnClickListener {
            val intent = Intent(it.context, CircleJoinActivity::class.java)
            intent.putExtra("KEY_GUID", true)
            startActivity(intent)
            AnalyticsTracker.getInstance().trackEventParams("NewUserJoinPage")
            source = "Join"
        }
        showPermissionDialog()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only back key-down is consumed; other keys and back key-up go to the base class.
        if (event?.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onStart() {
        super.onStart()
        // An empty source means this start was already reported, so coming back without tapping
        // invite or join reports nothing.
        if (source.isNotEmpty()) {
            AnalyticsTracker.getInstance().trackEventParams("JoinorInvitePage", "Source", source)
            source = ""
        }
        KLog.info("CircleGuideActivity", "onStart")
    }

    override fun onResume() {
        super.onResume()
        KLog.info("CircleGuideActivity", "onResume")
        showPermissionDialog()
    }

    /**
     * onCreate and onResume both call this, and the isShowing guard stops a second dialog from
     * stacking. A dismissed dialog is requested again on the next resume.
     */
    private fun showPermissionDialog() {
        if (permissionDialog?.isShowing == true) {
            return
        }
        permissionDialog = BatteryOptimizationHelper.requestIgnoreBatteryOptimization(this)
    }
}

/*
 * Explains missing or imprecise location access and sends the user to this app's system settings
 * page. onActivityResult checks again on return and leaves once both permission checks pass.
 * Intent extras decide whether a close button is shown, which analytics tag is sent and whether
 * leaving also opens the map. precise is worked out once in onCreate and selects both the wording
 * and the event names.
 */
package com.cydalin.geo.ui.permission

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.MainMapActivity
import app.log.KLog

/**
 * 权限不足页
 */
class PermissionDeniedActivity : BaseBackActivity() {
    /**
     * Request code for the settings round-trip. onActivityResult ignores every other code.
     */
    private val requestCode = 18

    /**
     * True when location is granted but fine location is not, meaning only approximate location is
     * allowed.
     */
    private var precise = false
    private var showClose = false
    private var fromForeground = false
    /**
     * Defaults to true, so a caller that passes no extra still ends on the map.
     */
    private var toMap = true

    companion object {}

    override fun getLayoutId(): Int {
        return R.layout.activity_permission_denied
    }

    /**
     * Tags the event with where the prompt came from: "BackToFore" when KEY_FOREGROUND was set,
     * otherwise "AppStart".
     */
    private fun trackEvent(event: String) {
        AnalyticsTracker.getInstance()
            .trackEventParams(
                event, "Pop_time",
                if (fromForeground) "BackToFore" else "AppStart"
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            val check = PermissionCheck
            // If the user returns without both permissions, the page stays open for another try.
            if (check.hasLocationPermissions(this) && check.hasFineLocationPermission(this)) {
                if (toMap) {
                    startActivity(Intent(this, MainMapActivity::class.java))
                }
                finish()
                if (showClose) {
                    trackEvent(if (precise) "NoPrecisePopSet_Success" else "NoLocationPopSet_Success")
                }
                KLog.info("permission success")
            }
        }
    }

    /**
     * backPress监听
     */
    override fun onBackPressed() {
        // The superclass handles the press first. Only the closable variant also logs the close
        // and may open the map, reading KEY_CLOSE from the intent again.
        super.onBackPressed()
        if (intent.getBooleanExtra("KEY_CLOSE", false)) {
            trackEvent(if (precise) "NoPrecisePopClose" else "NoLocationPopClose")
            if (toMap) {
                startActivity(Intent(this, MainMapActivity::class.java))
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        showClose =  intent.getBooleanExtra("KEY_CLOSE", false)
        fromForeground = intent.getBooleanExtra("KEY_FOREGROUND", false)
        toMap = intent.getBooleanExtra("KEY_TO_MAP", true)

        val permissionCheck = PermissionCheck
            precise = permissionCheck.hasLocationPermissions(this) &&
                    !permissionCheck.hasFineLocationPermission(this)

        if (showClose) {
            (findCachedView(R.id.image_close) as ImageView).visibility = View.VISIBLE
            (findCachedView(R.id.image_close) as ImageView).setOnClickListener {
                    if (toMap) {
                        startActivity(Intent(this, MainMapActivity::class.java))
                    }
                    finish()
                }

            // In the closable variant, this close event name is sent as soon as the screen opens,
            // as well as from onBackPressed.
            trackEvent(if (precise) "NoPrecisePopClose" else "NoLocationPopClose")
        } else {
            AnalyticsTracker.getInstance().trackEventParams("NoLocationAccess")
        }
        KLog.info("preciseError = $precise")
        if (precise) {
            (findCachedView(R.id.text_title) as TextView).setText(R.string.permission_denied_title_precise)
            (findCachedView(R.id.text_tip) as TextView).setText(R.string.permission_denied_tip_precise)
            (findCachedView(R.id.layout_precise) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findCachedView(R.id.layout_precise) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Logs the click under the variant's event name, then opens this app's details page in system
     * settings. The outcome comes back to onActivityResult under requestCode.
     */
    fun onSetPermission(view: View) {
        if (showClose) {
            trackEvent(if (precise) "NoPrecisePopSet" else "NoLocationPopSet")
        } else {
            AnalyticsTracker.getInstance().trackEventParams("NoLocationClick")
        }
        // 跳转到App权限详情设置界面
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(intent, requestCode)
    }


    /**
     * Caches lookups by id; a missing view returns null and is not cached.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    private fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }
}

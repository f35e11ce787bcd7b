/*
 * Shows an always-closable form of the denied-location screen. It uses the same layout and
 * settings round-trip as PermissionDeniedActivity, but it never opens the map and only closes
 * itself. onCreate decides whether the problem is missing precise location, and onSetPermission
 * opens the app's settings page. onActivityResult finishes the screen once both permission checks
 * pass.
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
import app.log.KLog

/**
 * 无定位权限的提示页
 */
class PermissionLocationDeniedActivity : BaseBackActivity() {

    /**
     * Only this code is handled in onActivityResult.
     */
    private val requestCode = 18
    /**
     * True when some location access is granted but fine location is not. It switches the title,
     * the tip and the precise-location section.
     */
    private var precise = false

    override fun getLayoutId(): Int {
        return R.layout.activity_permission_denied
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            val check = PermissionCheck
            // Otherwise the screen stays, so the user can try the settings again or close it.
            if (check.hasLocationPermissions(this) && check.hasFineLocationPermission(this)) {
                finish()
                KLog.info("permission success")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()

        val permissionCheck = PermissionCheck
        precise = permissionCheck.hasLocationPermissions(this) &&
                    !permissionCheck.hasFineLocationPermission(this)

        (findCachedView(R.id.image_close) as ImageView).visibility = View.VISIBLE
        (findCachedView(R.id.image_close) as ImageView).setOnClickListener { finish() }
        AnalyticsTracker.getInstance().trackEventParams("NoLocationAccess")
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
     * Sends one fixed event regardless of precise, then opens this app's settings page. The return
     * is handled under requestCode.
     */
    fun onSetPermission(view: View) {
        AnalyticsTracker.getInstance().trackEventParams("NoLocationClick")
        // 跳转到App权限详情设置界面
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(intent, requestCode)
    }


    /**
     * Caches view lookups by id. A missing view returns null and is never stored.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    private fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }
}

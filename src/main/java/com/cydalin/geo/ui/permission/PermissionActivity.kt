/*
 * Runs the location permission step. onGrantPermission requests whatever is missing, and
 * onRequestPermissionsResult retries a limited number of times. navigateByPermission ends the
 * screen: it opens the map when fine location is granted (plus background location on Android 10
 * and later), or PermissionDeniedActivity when it is not. Background location joins the main
 * request only on Android 10; above that it is asked for alone, after a confirmation dialog.
 * requestCount and permissionHandled carry state across rounds so the result callback navigates at
 * most once.
 */
package com.cydalin.geo.ui.permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.MainMapActivity
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.log.KLog
import java.util.LinkedList

/**
 * 权限检查页
 */
class PermissionActivity : BaseBackActivity() {
    /**
     * Counts finished request rounds. It is incremented in onRequestPermissionsResult and compared
     * with maxRequestCount.
     */
    private var requestCount = 0
    private val maxRequestCount = 3
    /**
     * Set once a denial has triggered navigation. After that, no further navigation or re-request
     * comes from the result callback.
     */
    private var permissionHandled = false

    override fun getLayoutId(): Int {
        return R.layout.activity_permission
    }

    /**
     * 请求权限
     */
    private fun requestMissingPermissions() {
        // Missing foreground permissions are requested first. Only when none remain, and the
        // device is above Android 10 without background location, does it show a dialog before
        // requesting that permission alone. Otherwise it navigates.
        val permissions = getMissingPermissions()
        if (permissions.isNotEmpty()) {
            try {
                // If the system request throws, the user is still moved off this page.
                ActivityCompat.requestPermissions(this, permissions, 0)
            } catch (e: Exception) {
                navigateByPermission()
                KLog.error("exception:$e")
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Cancel navigates, which leads to the denied screen because hasAllPermissions still
            // fails. Confirm requests background location with code 123, and that result also
            // comes back through onRequestPermissionsResult.
            DialogFactory.getInstance().showDialog(getActivity(), "",
                getString(R.string.permission_denied_title),
                R.string.set,
                R.string.cancel,
                object : DialogFactory.DialogListener {
                    override fun onCancel() {
                        navigateByPermission()
                    }

                    override fun onConfirm(dialog: CustomDialog?, value: String?) {
                        dialog?.dismiss()
                        ActivityCompat.requestPermissions(
                            getActivity(), arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 123
                        )
                    }
                })
        } else {
            navigateByPermission()
        }
    }


    /**
     * 需要的权限
     */
    private fun getMissingPermissions(): Array<String> {
        // Includes only permissions not yet granted. Fine location is always checked. Coarse
        // location and activity recognition are checked only above Android 9. Background location
        // is added only on Android 10, because later versions need it in its own request.
        val permissions = LinkedList<String>()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            //定位
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //运动状态
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //定位 (android 11 以后需要单独申请
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        return permissions.toTypedArray()
    }

    /**
     * 是否需要的权限都有
     */
    private fun hasAllPermissions(): Boolean {
        // Requires fine location and, from Android 10, background location as well. Coarse
        // location and activity recognition do not matter here. Example: on API 29 with fine
        // granted but background denied, it returns false.
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * 根据权限情况决定跳转
     */
    private fun navigateByPermission() {
        // Both branches call finish(), so each call starts exactly one destination.
        if (!hasAllPermissions()) {
            //失败
            startActivity(Intent(this, PermissionDeniedActivity::class.java))
            finish()
            KLog.info("permission denied")
            return
        }
        //成功
        AnalyticsTracker.getInstance()
            .trackEventParams("LocationAccess_Done")
        startActivity(Intent(this, MainMapActivity::class.java))
        finish()
        KLog.info("permission success")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()

        // Users who already hold everything are sent on at once. The analytics event and text
        // changes below still run after that.
        if (hasAllPermissions()) navigateByPermission()
        AnalyticsTracker.getInstance().trackEventParams("LocationAccess")
        // Above Android 10 the explanation text changes to describe the newer location choices.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            (findCachedView(R.id.text_permission1) as TextView).setText(R.string.permission_denied_location_use)
            (findCachedView(R.id.text_permission2) as TextView).setText(R.string.permission_location_once)
        }
    }

    /**
     * Takes a View so it can act as a click handler. It logs the click, then starts the request
     * chain.
     */
    fun onGrantPermission(view: View) {
        KLog.debug("onGrantPermission")
        AnalyticsTracker.getInstance().trackEventParams("LocationAccessClick")
        requestMissingPermissions()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied entry triggers navigation when the system will no longer show a rationale for
        // it, or when the retry count has reached the limit. permissionHandled ensures this
        // happens once even if several entries were denied.
        grantResults.forEachIndexed { index, i ->
            if (i == PackageManager.PERMISSION_DENIED) {
                val permission = permissions[index]
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission).not() ||
                    this.requestCount >= this.maxRequestCount
                ) {
                    if (!permissionHandled) {
                        navigateByPermission()
                        permissionHandled = true
                    }
                }
            }
        }
        // The pre-increment counts this round before comparing. With a limit of 3, results from
        // rounds one and two trigger another request, and round three does not. When nothing was
        // denied, the re-request finds nothing missing and moves on to the background step or to
        // navigation.
        if (!permissionHandled && ++this.requestCount < this.maxRequestCount) {
            requestMissingPermissions()
        }
    }

    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Caches view lookups by id. A missing view returns null through the non-local return and is
     * never cached.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }
}

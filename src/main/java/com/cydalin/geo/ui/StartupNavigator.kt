/*
 * Chooses which screen follows login or app start. navigateAfterLogin may divert to the guide
 * billing screen. Otherwise routeToEntry sends a user without a username to account-name setup.
 * Everyone else goes to the permission intro, the permission-denied screen or the map, checked in
 * that order. Each function starts at most one activity, and none finishes the caller.
 */
package com.cydalin.geo.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.network.bean.UserInfoBean
import com.cydalin.geo.ui.account.AccountNameActivity
import com.cydalin.geo.ui.billing.GuideBillingActivity
import com.cydalin.geo.ui.circle.MainMapActivity
import com.cydalin.geo.ui.permission.PermissionDeniedActivity
import com.cydalin.geo.ui.permission.PermissionNewActivity
import java.util.LinkedList

object StartupNavigator {

    /**
     * The billing screen opens only when all three hold: the username is empty or isSkip is set,
     * the user is not a member, and isEnabled is true. For example, a non-empty username with
     * isSkip false goes straight to routeToEntry. An empty username on a member account also
     * reaches routeToEntry, which then opens account-name setup.
     */
    fun navigateAfterLogin(context: Context, userInfo: UserInfoBean?, source: String, isSkip: Boolean = false) {
        if (userInfo?.username.isNullOrEmpty() || isSkip) {
            val accountManager = AccountManager.getInstance()
            if (!accountManager.isMember() && accountManager.isEnabled) {
                context.startActivity(Intent(context, GuideBillingActivity::class.java).apply {
                    putExtra("KEY_FROM", "start")
                    putExtra("KEY_REGISTER", true)
                })
                return
            }
        }
        routeToEntry(context, userInfo, source)
    }

    fun onStartWithUser(context: Context, userInfo: UserInfoBean?) {
        if (!userInfo?.username.isNullOrEmpty() && !userInfo?.avatar.isNullOrEmpty()) {
            context.getSharedPreferences("KEY_GUIDE", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("KEY_GUIDE", true)
                .apply()
        }
        // Always passes isSkip, so the billing check applies even to users who already have a
        // username.
        navigateAfterLogin(context, userInfo, "", isSkip = true)
    }

    fun routeToEntry(context: Context, userInfo: UserInfoBean?, from: String) {
        if (isUsernameMissing(context, userInfo)) return
        routeToPermissionsOrMap(context, from)
    }

    fun isUsernameMissing(context: Context, userInfo: UserInfoBean?): Boolean {
        if (userInfo?.username.isNullOrEmpty()) {
            openAccountNameSetup(context)
            return true
        }
        return false
    }

    fun routeToPermissionsOrMap(context: Context, from: String) {
        val hasShownPermissionPage = context.getSharedPreferences("KEY_PERMISSION", Context.MODE_PRIVATE)
            .getBoolean("KEY_PERMISSION", false)
        // The intro page wins while the KEY_PERMISSION flag is still false, even if every
        // permission is already granted.
        when {
            !hasShownPermissionPage -> context.startActivity(Intent(context, PermissionNewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })

            getMissingLocationPermissions(context).isNotEmpty() -> context.startActivity(Intent(context, PermissionDeniedActivity::class.java).apply {
                putExtra("KEY_CLOSE", true)
            })

            else -> context.startActivity(Intent(context, MainMapActivity::class.java))
        }
    }

    /**
     * Fine location is always checked; coarse and background location are checked only above API
     * 28. The array keeps the order fine, coarse, background, so on API 28 with fine location
     * granted it is empty.
     */
    fun getMissingLocationPermissions(context: Context): Array<String> {
        val denied = LinkedList<String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            denied.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                denied.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                denied.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        return denied.toTypedArray()
    }

    fun openAccountNameSetup(context: Context) {
        context.startActivity(Intent(context, AccountNameActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK lets this start succeed from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}

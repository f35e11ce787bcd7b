/*
 * Decides which prompt to raise from a circle member's reported location error, and tells the
 * caller whether it handled the member. Permission and precise-location errors lead to an
 * SMS-invite dialog for another member, or to the GPS dialog or PermissionDeniedActivity for the
 * signed-in user. A battery-optimisation error leads to the battery settings dialog for oneself or
 * the text-invite dialog for others.
 */
package com.cydalin.geo.ui.circle

import android.app.Activity
import android.content.Intent
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.permission.PermissionDeniedActivity
import com.cydalin.geo.ui.set.LocationError

object MemberLocationChecker {
    fun checkMemberLocation(activity: Activity, member: CircleBean.Member): Boolean {

        val username = member.username
        val uid = member.uid
        // fromValue may yield null, which matches no branch below, so the method returns false.
        val error = LocationError.fromValue(member.error)
        if (error == LocationError.PERMISSION_CLOSE || error == LocationError.PRECISE_CLOSE) {
            if (!AccountManager.getInstanceHolder().isUid(uid)) {
                // error is non-null here because it equalled one of two constants.
                LocationAbnormalDialogs.showLocationErrorDialog(activity, error!!,
                    username
                )
            } else {
                // GPS is checked before permission, so at most one prompt appears; when both are
                // fine nothing is shown, but true is still returned.
                if (!PermissionCheck.isLocationServiceEnabled(activity)) {
                    LocationAbnormalDialogs.showGpsDisabledDialog(activity)
                } else if (PermissionCheck.isLocationPermissionMissing(activity)) {
                    val intent = Intent(activity, PermissionDeniedActivity::class.java)
                    intent.putExtra("KEY_CLOSE", true)
                    intent.putExtra("KEY_TO_MAP", false)
                    activity.startActivity(intent)
                }
            }
            return true
        }

        if (error == LocationError.BATTERY_ON) {
            if (AccountManager.getInstanceHolder().isUid(uid)) {
                LocationAbnormalDialogs.showBatteryOptDialog(activity)
            } else {
                LocationAbnormalDialogs.showSendTextDialog(activity, username)
            }
            return true
        }
        return false
    }
}

/*
 * Turns one circle member's location record into display values: an address line, an error code
 * and battery widgets. A location is invalid when place is null or its accuracy is exactly 0, and
 * that test picks the branch in both getAddressText and resolveError. resolveError can change
 * member.error in place for the signed-in user, so later reads of the error see the cleared value.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.permission.BatteryOptimizationHelper
import com.cydalin.geo.ui.set.LocationError
import com.cydalin.geo.ui.widget.BatteryView

object MemberInfoHelper {

    fun getAddressText(member: CircleBean.Member, isSomeoneMoving: Boolean, context: Context): String {
        // A null address is treated as an empty string, so the lookup below runs for a missing
        // or empty address.
        var addressText = String.format("%s", member.place?.address ?: "")
        // With no usable fix the text depends on isSomeoneMoving: the OTHER error shows the
        // getting-address string, any other error shows the error string, and not moving shows
        // location_need_key.
        if (isLocationInvalid(member.place)) {
            if (isSomeoneMoving) {
                if (member.error == LocationError.OTHER.value) {
                    addressText = String.format("%s", context.getString(R.string.location_address_getting))
                } else {
                    addressText = String.format("%s", context.getString(R.string.location_address_error))
                }
            } else {
                addressText = context.getString(R.string.location_need_key)
            }
        } else {
            // A valid fix with no stored address shows the updating placeholder unless
            // LocationUploader returns a non-empty address for its longitude and latitude; place
            // is non-null here because isLocationInvalid returned false.
            if (addressText.isEmpty()) {
                addressText = String.format("%s", context.getString(R.string.location_address_updating))
                val address =
                    LocationUploader.instance.getAddress(
                        member.place!!.longitude,
                        member.place!!.latitude
                    )
                if (!address.isNullOrEmpty()) {
                    addressText = address
                }
                // Each lookup records one analytics event: Fail for a null or empty result,
                // Success otherwise.
                if (address.isNullOrEmpty()) {
                    AnalyticsTracker.getInstance().trackEventParams("LocationCheckAddress", "address_result", "Fail")
                }else{
                    AnalyticsTracker.getInstance().trackEventParams("LocationCheckAddress", "address_result", "Success")
                }
            }
        }
        return addressText
    }

    fun isLocationInvalid(place: Place?): Boolean {
        return place == null || place.accuracy == 0f
    }

    /**
     * A missing or non-positive time counts as stale; otherwise stale means at least 86,400,000 ms
     * (one day) has passed, so a fix from 10 hours ago (36,000,000 ms) is not stale.
     */
    private fun isStale(time: Long?): Boolean {
        if (time == null || time <= 0) return true
        val now = System.currentTimeMillis()
        val diff = now - time
        return diff >= 86_400_000L
    }

    fun resolveError(member: CircleBean.Member, context: Context): Int {
        val invalid = isLocationInvalid(member.place)
        // Staleness is checked only for a valid location; an invalid one is never stale.
        val stale = if (!invalid) isStale(member.last_gps?.time) else false
        KLog.info("member.error","Error:${LocationError.fromValue(member.error)}")
        var allResolved = false
        // Only the signed-in account's own entry has its errors checked against this device's
        // location and battery-optimization settings.
        if (AccountManager.getInstanceHolder().isUid(member.uid)) {
            allResolved = false
            if (LocationError.fromValue(member.error) == LocationError.PERMISSION_CLOSE) {
                if (PermissionCheck.isLocationFullyEnabled(context)) {
                    allResolved = true
                    member.error = 0
                }
            }

            if (member.error == LocationError.BATTERY_ON.value) {
                if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context)) {
                    allResolved = true
                    member.error = 0
                }
            }
        }

        // A cleared error triggers PermissionCheck.checkPermission.
        if (allResolved) {
            PermissionCheck.checkPermission(context)
        }
        // A stale fix returns member.error unchanged, even 0; a fresh fix returns a positive error
        // or -1. So error 0 gives -1 with a fresh fix and 0 with a stale one.
        return if (stale) {
            member.error
        } else if (member.error > 0) {
            member.error
        } else {
            -1
        }
    }

    /**
     * Requires member.place to be non-null. A battery of 0 or less hides the layout, and 20 or
     * less uses the accent colour, so 15 shows "15%" in accent and 50 shows "50%" in the main
     * colour.
     */
    fun bindBattery(
        batteryLayout: View,
        batteryText: TextView,
        batteryView: BatteryView,
        member: CircleBean.Member
    ) {
        val battery = member.place!!.electricity
        if (battery > 0) {
            batteryLayout.visibility = View.VISIBLE
        } else {
            batteryLayout.visibility = View.GONE
        }
        batteryText.text = "${battery}%"
        val charging = member.place!!.charge
        batteryView.updateBattery(battery, charging)
        if (battery <= 20) {
            batteryText.setTextColor(
                ContextCompat.getColor(
                    batteryText.context,
                    R.color.color_accent
                )
            )
        } else {
            batteryText.setTextColor(ContextCompat.getColor(batteryText.context, R.color.color_main))
        }
    }
}

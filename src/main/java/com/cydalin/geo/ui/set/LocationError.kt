/*
 * Maps integer location-error codes to message strings; fromValue returns OTHER for any unknown
 * code, so 9 maps to OTHER.
 */
package com.cydalin.geo.ui.set

import com.cydalin.geo.R

enum class LocationError(val value: Int, val textId: Int) {

    OTHER(0, R.string.no_net_phone_off),
    LOCATION_CLOSE(1, R.string.location_error_share_close),
    LOGOUT(2, R.string.location_error_logout),
    PERMISSION_CLOSE(3, R.string.location_error_permission),
    PRECISE_CLOSE(4, R.string.precise_off),
    BATTERY_ON(5, R.string.battery_optimization_on);

    companion object {
        fun fromValue(value: Int): LocationError {
            return values().firstOrNull { it.value == value } ?: OTHER
        }
    }
}

/*
 * Maps gps_status codes 1 and 3 to two sharing modes with labels; fromValue treats any other code,
 * such as 2, as PRECISE.
 */
package com.cydalin.geo.ui.set

import com.cydalin.geo.R

enum class LocationType(val value: Int, val textId: Int) {

    PRECISE(1, R.string.circle_location_status_zero),
    HIDE(3, R.string.circle_location_status_two);

    companion object {
        fun fromValue(value: Int): LocationType {
            return values().firstOrNull { it.value == value } ?: PRECISE
        }
    }
}

package com.cydalin.geo.core.drive.wifi

/**
 * A point seen while on one Wi-Fi network; count is how often it was confirmed.
 */
data class WifiLocationBean(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var accuracy: Float = 0f,
    var time: Long = 0,
    var count: Int = 0
)

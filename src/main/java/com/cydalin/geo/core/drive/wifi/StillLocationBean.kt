package com.cydalin.geo.core.drive.wifi

/**
 * A place where the device stayed: mean position of count fixes, rang the total stay in ms, time
 * the last fix, wifiList the Wi-Fi keys seen there.
 */
data class StillLocationBean(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var time: Long = 0,
    var count: Int = 0,
    var rang: Long = 0,
    var wifiList: MutableList<String> = ArrayList()
)

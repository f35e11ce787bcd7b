package com.cydalin.geo.core.drive.recognition

/**
 * Movement modes from activity recognition. value is the ActivityEnum code the server and the map
 * use for a place's activity.
 */
enum class ActivityMode(val value: Int) {
    UNKNOWN(0),
    IN_VEHICLE(1),
    BICYCLE(2),
    ON_FOOT(3),
    STILL(5)
}

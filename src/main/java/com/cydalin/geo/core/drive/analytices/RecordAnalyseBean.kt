/*
 * Holds one day's counters as mutable properties that start at zero; callers fill them in and
 * reset clears them.
 */
package com.cydalin.geo.core.drive.analytices

/**
 * One day's location, activity and record counters; time is the day as yyyy-MM-dd.
 */
data class RecordAnalyseBean(
    var time: String? = null,
    var locationCount: Int = 0,
    var gpsCount: Int = 0,
    var netCount: Int = 0,
    var otherCount: Int = 0,
    var activityCount: Int = 0,
    var activityGoogleCount: Int = 0,
    var activitySelfCount: Int = 0,
    var moveCount: Int = 0,
    var moveGoogleCount: Int = 0,
    var moveSelfCount: Int = 0,
    var recordCount: Int = 0,
    var topSpeed: Float = 0f
) {
    /**
     * Zeroes every counter and topSpeed but leaves time untouched, so the day label survives a
     * reset.
     */
    fun reset() {
        locationCount = 0; gpsCount = 0; netCount = 0; otherCount = 0
        activityCount = 0; activityGoogleCount = 0; activitySelfCount = 0
        moveCount = 0; moveGoogleCount = 0; moveSelfCount = 0
        recordCount = 0; topSpeed = 0f
    }
}

/*
 * Smooths a track by replacing each point's coordinates with the mean of nearby points. Nearby
 * means within radius positions in the list and within radius seconds in time. smoothByMode picks
 * the radius from the activity mode.
 */
package app.drive

import com.cydalin.geo.core.drive.bean.DriveLocation
import com.cydalin.geo.core.drive.recognition.ActivityMode
import app.log.KLog

object LocationSmoother {
    /**
     * Works on a cloneBean copy, so only latitude and longitude differ from currentLocation. For a
     * radius of 0 or more the window holds the current point, so its size is never zero.
     */
    private fun averageWindow(windowLocations: List<DriveLocation>, currentLocation: DriveLocation): DriveLocation {
        val newLocation = currentLocation.cloneBean
        var latSum = 0.0
        var lngSum = 0.0
        for (item in windowLocations) {
            latSum += item.mLatitude
            lngSum += item.mLongitude
        }
        newLocation.mLatitude = latSum / windowLocations.size
        newLocation.mLongitude = lngSum / windowLocations.size
        return newLocation
    }

    /**
     * For each point, looks up to radius indices on each side and keeps neighbors within radius ×
     * 1000 ms of it. Example: with radius 5 and fixes 1 s apart, each window holds up to 11
     * points. If an exception stops the loop, the points smoothed so far are returned.
     */
    fun smoothLocations(list: List<DriveLocation>, radius: Int): List<DriveLocation> {
        val result: MutableList<DriveLocation> = ArrayList()
        try {
            var maxWindowSize = 0
            val window: MutableList<DriveLocation> = ArrayList()
            var index = 0
            for (item in list) {
                val current = item
                window.clear()
                var offset = -radius
                while (offset <= radius) {
                    val target = index + offset
                    if (target >= 0 && target < list.size) {
                        val candidate = list[target]
                        if (Math.abs(candidate.mTime - current.mTime) <= radius * 1000) {
                            window.add(candidate)
                        }
                    }
                    offset++
                }
                maxWindowSize = Math.max(maxWindowSize, window.size)
                result.add(averageWindow(window, current))
                index++
            }
            KLog.info("maxSize=$maxWindowSize")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * ON_FOOT uses radius 30, BICYCLE uses 10, and every other mode uses 5.
     */
    fun smoothByMode(list: List<DriveLocation>, mode: ActivityMode): List<DriveLocation> {
        if (mode == ActivityMode.ON_FOOT) {
            return smoothLocations(list, 30)
        }
        return if (mode == ActivityMode.BICYCLE) {
            smoothLocations(list, 10)
        } else smoothLocations(list, 5)
    }
}

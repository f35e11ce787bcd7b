/*
 * Decides whether incoming location fixes are accepted into a rolling window of up to 10 recent
 * fixes. addLocation rejects fixes with an accuracy of 100 m or worse, and fixes that isPlausible
 * turns down. isPlausible judges a fix against the averaged cluster of the newest fixes, Wi-Fi
 * distance, activity history, time of day, and counters for repeated or moving fixes. The error
 * and move fields keep their state across calls and are cleared when a gps, network or fused fix
 * is accepted, or when a fix arrives more than an hour before the newest one. While disabled,
 * isBadLocation returns true without checking.
 */
package app.drive

import android.content.Context
import android.location.Location
import app.log.AppEnvironment
import app.log.KLog
import app.util.LatLngUtils
import com.cydalin.geo.core.drive.bean.DriveLocation
import com.cydalin.geo.core.drive.wifi.ActivityHistory
import com.cydalin.geo.core.drive.wifi.LocationBadFilter
import com.cydalin.geo.core.drive.wifi.WifiLocationHelpV2
import java.text.SimpleDateFormat
import java.util.Calendar

object LocationFilter {
    private val recentLocations: MutableList<Location> = ArrayList()
    private var errorCount = 0
    private var errorLocation: Location? = null
    private var preMoveLocation: Location? = null
    private var preMoveDistance = 0f
    private var disabled = false
    /**
     * Returns true at the first test that passes: an empty window, a fix within 50 m of the
     * cluster center, real moving GPS or a bad-location hit, a position repeated over two minutes,
     * or moving GPS that moves away from the center faster than half its step. It updates
     * errorCount, errorLocation and the pre-move fields even when it returns false.
     */
    private fun isPlausible(location: Location, wifiName: String): Boolean {
        if (recentLocations.isEmpty()) {
            return true
        }
        val clusterCenter = getClusterCenter(recentLocations)
        val lastDistance = clusterCenter.distanceTo(location)
        KLog.debug(DriveLocationUtils.formatTime(location.time) + " lastDistance=" + lastDistance + " " + location.provider + " " + location.speed)
        // Example: a fix 40 m from the center passes here and leaves every counter unchanged.
        if (lastDistance <= 50.0f) {
            return true
        }
        // Start of the two-minute span searched for activity before this fix.
        val time = location.time - 120000
        val instance = WifiLocationHelpV2
        val hasEnoughSamples = instance.hasEnoughSamples(appContext, wifiName)
        // Without enough samples for wifiName the distance stays 0, so both Wi-Fi distance tests
        // below are false.
        val distanceToWifi = if (hasEnoughSamples) instance.getDistanceToWifi(
            appContext, wifiName, location
        ) else 0f
        val isNearStillWifi = hasEnoughSamples && distanceToWifi < 50.0f
        val isNearStill =
            LocationBadFilter.isBadLocation(location, 50)
        val isMoveActivity =
            ActivityHistory.hasActivityInRange(time, location.time)
        val isStillActivity = LocationBadFilter.isBadLocation(clusterCenter, 50)
        val isNearMoveGps =
                location.provider == "gps" && location.speed > 0.5f && isMoveActivity
        // Same as isNearMoveGps, but also requires that the cluster center itself is not flagged
        // by isBadLocation.
        val isRealMoveGps = !isStillActivity &&
                location.provider == "gps" && location.speed > 0.5f && isMoveActivity
        KLog.debug(
            DriveLocationUtils.formatTime(location.time) +
                    " lastIsStill=" + isStillActivity +
                    " isMoveGps=" + isNearMoveGps +
                    " isRealMoveGps=" + isRealMoveGps +
                    " isNearStillWifi=" + isNearStillWifi +
                    " isNearStill=" + isNearStill +
                    " connectStillWifi=" + hasEnoughSamples +
                    " isMoveActivity=" + isMoveActivity +
                    " stillWifiDistance=" + distanceToWifi
        )
        if (isRealMoveGps || isNearStill) {
            return true
        }
        val networkAccurate =
            (location.provider == "network" && location.accuracy < 20.0f) ||
                    (location.provider == "fused" && location.accuracy < 20.0f)
        // Holds only between 6:00 and 23:30, and only for gps fixes or network or fused fixes more
        // accurate than 20 m.
        val fusedAccurate = isDaytime(location.time) &&
                (location.provider == "gps" || networkAccurate)
        val farFromStillWifi = hasEnoughSamples && distanceToWifi > 50.0f && distanceToWifi < 500.0f
        // Fixes between 50 m and 500 m from a sampled Wi-Fi are never counted.
        if (!farFromStillWifi && fusedAccurate) {
            if (errorLocation == null) {
                errorLocation = location
            }
            // Consecutive qualifying fixes within 30 m of the first of them raise errorCount; a jump
            // of 30 m or more resets it to 0 and starts again from that fix.
            val distanceTo = location.distanceTo(errorLocation!!)
            if (distanceTo < 30.0f) {
                errorCount++
            } else {
                errorCount = 0
                errorLocation = location
            }
            KLog.debug("errorCount=$errorCount distanceTo=$distanceTo")
        }
        if (errorLocation != null) {
            val timeSpan = Math.abs(location.time - errorLocation!!.time)
            // A position repeated 3 or more times is accepted when more than 2 minutes lie between
            // this fix and errorLocation, the first of the repeats.
            if (errorCount >= 3 && timeSpan > 120000) {
                return true
            }
        }
        // Example: the previous moving fix was 100 m from the center; this one is 160 m away and
        // 80 m from it. Since 80 × 0.5 = 40 < 60, the fix is accepted. The first such fix only
        // stores its state and is rejected.
        if (isNearMoveGps) {
            if (preMoveLocation != null) {
                val switchDistance = preMoveLocation!!.distanceTo(location)
                val increaseDistance = lastDistance - preMoveDistance
                KLog.debug("lastDistance=$lastDistance mPreMoveDistance=$preMoveDistance moveDistance=$switchDistance moveDistance2=$increaseDistance")
                if (switchDistance * 0.5f < increaseDistance) {
                    return true
                }
            }
            // Reached only when the fix is not accepted above, so these fields track the last
            // rejected moving GPS fix.
            preMoveDistance = lastDistance
            preMoveLocation = location
        }
        return false
    }

    private val appContext: Context
        private get() = AppEnvironment.getContext()

    /**
     * Reverses the list so the newest fix is the base, keeps every fix within 50 m of it (itself
     * included) and averages them, so older outliers don't shift the center. first() throws on an
     * empty list; isPlausible checks for that before calling.
     */
    private fun getClusterCenter(locations: List<Location>): Location {
        val sortedLocations: MutableList<Location> = ArrayList()
        val centerCluster: MutableList<Location> = ArrayList()
        sortedLocations.addAll(locations)
        sortedLocations.reverse()
        val baseLocation = sortedLocations.first()
        for (item in sortedLocations) {
            if (baseLocation.distanceTo(item) < 50.0f) {
                centerCluster.add(item)
            }
        }
        return LatLngUtils.averageLocation(centerCluster)
    }

    private fun toLocation(driveLocation: DriveLocation): Location {
        val location = Location(driveLocation.mProvider)
        location.accuracy = driveLocation.mHAcc
        location.latitude = driveLocation.mLatitude
        location.longitude = driveLocation.mLongitude
        location.time = driveLocation.mTime
        location.altitude = driveLocation.mAltitude
        location.speed = driveLocation.mSpeed
        return location
    }

    /**
     * Both sides are reduced to "HH:mm" in the default time zone, so only the time of day is
     * compared; both bounds are exclusive, and a parse failure gives false.
     */
    private fun isDaytime(timestamp: Long): Boolean {
        try {
            val format = SimpleDateFormat("HH:mm")
            val currentTime = format.parse(format.format(timestamp))
            val startTime = format.parse("6:00")
            val endTime = format.parse("23:30")
            val calendarCurrent = Calendar.getInstance()
            calendarCurrent.time = currentTime!!
            val calendarStart = Calendar.getInstance()
            calendarStart.time = startTime!!
            val calendarEnd = Calendar.getInstance()
            calendarEnd.time = endTime!!
            return calendarCurrent.after(calendarStart) && calendarCurrent.before(calendarEnd)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun addLocation(location: Location, wifiName: String): Boolean {
        // A fix more than one hour older than the newest entry clears all state before it is
        // judged.
        if (!recentLocations.isEmpty() && recentLocations.last().time > location.time + 3600000) {
            reset()
        }
        if (location.accuracy >= 100.0f || !isPlausible(
                location,
                wifiName
            )
        ) {
            return false
        }
        recentLocations.add(location)
        // Keeps at most 10 fixes by dropping the oldest.
        if (recentLocations.size > 10) {
            recentLocations.removeAt(0)
        }
        // Accepted fixes from other providers leave the error and move state in place.
        if (location.provider == "gps" || location.provider == "network" || location.provider == "fused") {
            errorCount = 0
            errorLocation = null
            preMoveLocation = null
        }
        return true
    }

    private fun reset() {
        recentLocations.clear()
        errorCount = 0
        errorLocation = null
        preMoveLocation = null
    }

    val isDisabled: Boolean
        get() = disabled

    /**
     * While disabled, returns true and changes no state; otherwise returns true when the fix was
     * accepted.
     */
    fun isBadLocation(location: Location, wifiKey: String): Boolean {
        if (isDisabled) {
            KLog.error("LocationBadFilter2.isBadTest return")
            return true
        }
        return addLocation(location, wifiKey)
    }

    /**
     * Converts the fix through toLocation and passes a null wifi as an empty name; it skips the
     * disabled check.
     */
    fun isBadDriveLocation(location: DriveLocation): Boolean {
        val wifiName = location.wifi ?: ""
        return addLocation(toLocation(location), wifiName)
    }

    fun enable() {
        disabled = false
    }

    /**
     * Copies ActivityRecordManager.isEnabled into disabled.
     */
    fun refreshDisabled() {
        disabled = ActivityRecordManager.isEnabled
    }
}

/*
 * Keeps an in-memory list of time-stamped activity modes, each classified from the reported mode
 * and from the age and speed of the last location passed to setLastLocation. Callers should feed
 * current fixes through setLastLocation for the vehicle test to work. mergeActivities combines the
 * stored entries with a caller's list in time order, and reset and resetState clear everything.
 */
package app.drive

import android.location.Location
import app.log.KLog
import com.cydalin.geo.core.drive.bean.ActivityBean
import com.cydalin.geo.core.drive.recognition.ActivityMode

object ActivityModeTracker {
    private val activities: MutableList<ActivityBean> = ArrayList()
    private var lastLocation = Location("")
    private var count = 0
    /**
     * Records the mode with the current wall-clock time, not the location's time.
     */
    private fun addActivity(mode: ActivityMode?) {
        val interval = (System.currentTimeMillis() - lastLocation.time)
        val speed = lastLocation.speed
        KLog.debug("mode=$mode custom_exact=true interval=$interval speed=$speed")
        activities.add(ActivityBean(mode, System.currentTimeMillis()))
    }

    /**
     * Returns the live backing list, so a later reset or onActivityChanged changes what the caller
     * holds.
     */
    fun getActivities(): List<ActivityBean> {
        return activities
    }

    /**
     * Builds a new list and changes neither input; the sort is stable, so on equal times entries
     * from list stay ahead of stored ones.
     */
    fun mergeActivities(list: List<ActivityBean>): List<ActivityBean> {
        val merged = ArrayList<ActivityBean>()
        merged.addAll(list)
        merged.addAll(activities)
        if (merged.size > 1) {
            merged.sortWith(compareBy { it.time })
        }
        return merged
    }

    fun reset() {
        activities.clear()
        count = 0
        lastLocation = Location("")
    }

    fun resetState() {
        activities.clear()
        count = 0
        lastLocation = Location("")
    }

    fun setLastLocation(lastLocation: Location) {
        this.lastLocation = lastLocation
    }

    /**
     * Skippable calls record nothing. A fix younger than 5 s and faster than 2 m/s turns ON_FOOT
     * or any other non-STILL mode into IN_VEHICLE; STILL is always kept. Example: ON_FOOT with a 3
     * s old fix at 4 m/s is stored as IN_VEHICLE. Before setLastLocation the default location has
     * time 0, so the fix is never fresh.
     */
    fun onActivityChanged(mode: ActivityMode, skippable: Boolean) {
        if (skippable) {
            return
        }
        val interval = (System.currentTimeMillis() - lastLocation.time)
        val probablyInVehicle = interval < 5000 && lastLocation.speed > 2.0f
        var added = false
        if (mode == ActivityMode.ON_FOOT) {
            if (probablyInVehicle && lastLocation.speed > 2.0f) {
                // too fast for walking, handled as a vehicle below
            } else {
                addActivity(mode)
                added = true
            }
        }
        if (mode == ActivityMode.STILL) {
            addActivity(mode)
            added = true
        }
        if (!added && probablyInVehicle && lastLocation.speed > 2.0f) {
            addActivity(ActivityMode.IN_VEHICLE)
            added = true
        }
        if (!added) {
            addActivity(ActivityMode.UNKNOWN)
        }
    }
}

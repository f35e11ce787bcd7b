/*
 * Remembers the latest location fix and the current activity mode so that a synthetic "still"
 * location can be returned while the device is stationary. onLocationUpdate stores a fix and
 * resets the mode to UNKNOWN. As a result, getStillLocation yields a result only after
 * setActivityMode later reports STILL, and only within 30 minutes of that report. Any non-STILL
 * mode discards the stored fix.
 */
package com.cydalin.geo.core.drive.wifi

import android.content.Context
import android.location.Location
import app.log.KLog
import com.cydalin.geo.core.drive.recognition.ActivityMode
import java.text.SimpleDateFormat

object StillLocationHelp {
    private var lastStillLocation: Location? = null
    private var currentMode = ActivityMode.UNKNOWN
    private var modeSince = System.currentTimeMillis()
    fun onLocationUpdate(context: Context, location: Location) {
        // A fix is dropped only when accuracy is worse than 250 m and speed is also above 2 m/s;
        // either condition alone still stores the fix.
        if (location.accuracy > 250f && location.speed > 2) {
            lastStillLocation = null
            return
        }
        lastStillLocation = location
        currentMode = ActivityMode.UNKNOWN
        modeSince = 0
    }

    fun getStillLocation(): Location? {
        KLog.info(
            "StillLocationHelp",
            "$currentMode ${formatTime(modeSince)}"
        )
        if (lastStillLocation != null && currentMode == ActivityMode.STILL) {
            // 30 * 60 * 1000 ms is 30 minutes, counted from the moment setActivityMode set
            // modeSince.
            if (Math.abs(System.currentTimeMillis() - modeSince) < 30 * 60 * 1000) {
                val stillLocation = Location("still")
                stillLocation.setTime(System.currentTimeMillis())
                stillLocation.setLatitude(lastStillLocation!!.latitude)
                stillLocation.setLongitude(lastStillLocation!!.longitude)
                stillLocation.setAccuracy(lastStillLocation!!.accuracy)
                KLog.info("StillLocationHelp", stillLocation.toString())
                return stillLocation
            }
        }
        return null
    }

    fun formatTime(time: Long): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm, yyyy/MM/dd")
        return simpleDateFormat.format(time)
    }

    fun setActivityMode(mode: ActivityMode, isActivity: Boolean) {
        currentMode = mode
        modeSince = System.currentTimeMillis()
        if (currentMode != ActivityMode.STILL) {
            lastStillLocation = null
        }
    }
}

/*
 * Measures how fast the battery drains while the device is unplugged, by sampling it on each
 * trackBattery call. When a call finds the screen off and no period open, it stores a starting
 * level and time. A later call ends the period and reports the drop and the drop per hour as an
 * analytics event once the period is over four hours and either the screen is on or over eight
 * hours have passed. startTime and startBattery carry that state between calls, and plugging in AC
 * or USB power clears it.
 */
package analytics

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import app.log.KLog
import com.cydalin.geo.common.AnalyticsTracker
import org.json.JSONException
import org.json.JSONObject

object BatteryTracker {

    private var startTime: Long = 0
    /**
     * Starting level in percent; -1 means no period is open, and startTime is only read as a
     * period start while this is at least 0.
     */
    private var startBattery = -1

    /**
     * Reads the sticky battery broadcast by registering a null receiver and scales the level to a
     * percentage: level 45 with scale 50 gives 90. Returns -1 when there is no sticky broadcast.
     */
    fun getBatteryLevel(context: Context): Int {
        val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        return batteryStatus?.let {
            val level: Int = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            level * 100 / scale
        } ?: -1
    }

    /**
     * Only AC and USB power count as charging; any other EXTRA_PLUGGED value returns false.
     */
    fun isCharging(context: Context): Boolean {
        val batteryStatus: Intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
        val plugged: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
    }

    fun trackBattery(context: Context) {
        if (isCharging(context)) {
            // Drops any open period so that a level raised by charging is never counted against
            // the earlier start.
            startBattery = -1
            return
        }
        val battery = getBatteryLevel(context)
        if (battery < 0) {
            // No reading: stored state is kept as it is.
            return
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val screenOn = pm.isScreenOn
        val currentTime = System.currentTimeMillis()

        val interval = currentTime - startTime
        // Elapsed hours: an interval of 18,000,000 ms gives 5.0.
        val hourTime = interval * 1.0 / (1000f * 60 * 60)
        val preBattery = startBattery
        KLog.debug("BatteryTrack screen=$screenOn battery=$battery preBattery=$preBattery hourTime=${String.format("%.1f", hourTime)}  interval=$interval")

        // Report the drain of a tracked period longer than four hours, once the screen is on again or after eight hours
        if (preBattery > 0 && interval > 1000 * 60 * 60 * 4 && (screenOn || interval > 1000 * 60 * 60 * 8)) {
            // Percentage points lost, e.g. 80 at start and 60 now gives 20; over 5.0 hours the
            // average is 4.0 per hour.
            val consumeBattery = preBattery - battery
            if (consumeBattery > 0) {
                val battery_average = consumeBattery / hourTime
                try {
                    val data = JSONObject()
                    data.put("battery", consumeBattery)
                    data.put("battery_average", battery_average)
                    data.put("drive_time", hourTime)
                    AnalyticsTracker.getInstance().trackEvent("BatteryTrack", data)
                    KLog.info("BatteryTrack consumeBattery=$consumeBattery battery_average=$battery_average hourTime=${String.format("%.1f", hourTime)}")
                } catch (e: JSONException) {
                    KLog.error(e.localizedMessage)
                }
            }
            // The period closes whether or not a drop was reported, so a new one can start below.
            startBattery = -1
        }
        // A new period starts only while the screen is off
        if (screenOn) {
            startBattery = -1
        } else if (startBattery < 0) {
            // Opens a fresh period from this reading.
            startBattery = battery
            startTime = currentTime
        }
        KLog.debug("BatteryTrack == screen=$screenOn battery=$battery preBattery=$startBattery hourTime=${String.format("%.1f", hourTime)}  interval=$interval")
    }
}

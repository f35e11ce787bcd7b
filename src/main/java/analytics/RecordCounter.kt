/*
 * Keeps daily totals of location fixes, activity results and recordings in a RecordAnalyseBean
 * stored as JSON in SharedPreferences. Each count method first calls rollOverDay, which loads the
 * stored bean when memory has no date, then sends the finished day's totals as one "CountRecord"
 * event and resets them if the date has changed. Only after that does the method increment its
 * counters and save the bean, so each increment lands in the current day.
 */
package analytics

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import app.log.AppEnvironment
import app.log.KLog
import com.google.gson.Gson
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.drive.analytices.RecordAnalyseBean
import com.cydalin.geo.core.drive.recognition.ActivityMode
import com.cydalin.geo.core.drive.wifi.WifiLocationHelp
import java.text.SimpleDateFormat
import org.json.JSONException
import org.json.JSONObject

object RecordCounter {
    private var record = RecordAnalyseBean()

    /**
     * Fetched from the application context on each access rather than cached.
     */
    private val prefs: SharedPreferences
        get() = AppEnvironment.getContext().getSharedPreferences("RecordCollectHelp", Context.MODE_PRIVATE)

    private fun loadRecord() {
        val load = prefs.getString("KEY_BEAN", "")
        // Any parse failure leaves the in-memory record unchanged.
        try {
            record = Gson().fromJson(load, RecordAnalyseBean::class.java)
        } catch (e: Exception) {
        }
    }

    private fun saveRecord() {
        val save = Gson().toJson(record)
        // apply() writes asynchronously, after the in-memory update has already taken effect.
        prefs.edit().putString("KEY_BEAN", save).apply()
    }

    // Reports and resets the counters once the day has changed
    private fun rollOverDay() {
        val today: String = formatDate(System.currentTimeMillis())
        // Storage is read only while the in-memory record has no date, such as on the first call
        // after the process starts.
        if (record.time.isNullOrEmpty()) {
            loadRecord()
        }
        if (record.time.isNullOrEmpty()) {
            // No stored date either: stamp today so that nothing is reported for a day that was
            // never counted.
            record.time = today
        }
        // Plain string comparison, so any change of date, forward or backward, triggers the
        // report.
        if (today != record.time) {
            try {
                val data = JSONObject()
                data.put("locationCount", record.locationCount)
                data.put("gpsCount", record.gpsCount)
                data.put("netCount", record.netCount)
                data.put("otherCount", record.otherCount)
                data.put("activityCount", record.activityCount)
                data.put("activityGoogleCount", record.activityGoogleCount)
                data.put("activitySelfCount", record.activitySelfCount)
                data.put("moveCount", record.moveCount)
                data.put("moveGoogleCount", record.moveGoogleCount)
                data.put("moveSelfCount", record.moveSelfCount)
                data.put("recordCount", record.recordCount)
                data.put("top_speed", record.topSpeed)
                // Taken from WifiLocationHelp at report time, not from the daily record.
                data.put("wifiCount", WifiLocationHelp.getStoredWifiCount())
                AnalyticsTracker.getInstance().trackEvent("CountRecord", data)
            } catch (e: JSONException) {
                KLog.error(e.localizedMessage)
            }
            KLog.info("CountRecord=$record")
            record.reset()
        }
        // Marks the record as belonging to today whether or not a report was sent.
        record.time = today
    }

    fun formatDate(time: Long): String {
        // Uses the default locale and time zone, so the day boundary follows the device's local
        // midnight.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        return sdf.format(time)
    }

    fun countRecord() {
        rollOverDay()
        record.recordCount++
        saveRecord()
    }

    fun countActivity(activityMode: ActivityMode, fromGoogle: Boolean) {
        rollOverDay()
        record.activityCount++
        val isMove = activityMode == ActivityMode.IN_VEHICLE || activityMode == ActivityMode.ON_FOOT || activityMode == ActivityMode.BICYCLE
        if (fromGoogle) {
            record.activityGoogleCount++
            if (isMove) {
                record.moveCount++
                record.moveGoogleCount++
            }
        } else {
            record.activitySelfCount++
            if (isMove) {
                record.moveCount++
                record.moveSelfCount++
            }
        }
        saveRecord()
    }

    fun countLocation(location: Location) {
        rollOverDay()
        record.locationCount++

        if (location.provider?.contains("gps") == true) {
            record.gpsCount++
        } else if (location.provider?.contains("network") == true) {
            record.netCount++
        } else {
            record.otherCount++
        }
        // Keeps the day's highest reported speed.
        if (location.speed > record.topSpeed) {
            record.topSpeed = location.speed
        }
        saveRecord()
    }
}

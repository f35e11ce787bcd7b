/*
 * Watches connectivity and screen broadcasts through one receiver and reacts to each. On a
 * connectivity change, the receiver compares the current Wi-Fi id with the one stored in TinyDb,
 * sends an analytics event if they differ and stores the new values. It then passes the current
 * availability to updateNetworkState, which uploads pending data only on an offline-to-online
 * transition. Screen on/off broadcasts record battery state and a screen event, and screen-on also
 * starts a location fix. registerReceiver must run first so that networkAvailable starts from the
 * real state.
 */
package com.cydalin.geo.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import analytics.BatteryTracker
import app.log.KLog
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.NetUtils
import com.cydalin.geo.core.drive.wifi.GlobalTinyDbHelper
import com.cydalin.geo.core.drive.wifi.WifiLocationHelp
import com.cydalin.geo.core.geofence.GeoFenceInfoUploader
import location.AlarmLocationHelper
import org.json.JSONException
import org.json.JSONObject

object NetworkStateMonitor {
    /**
     * Last known availability. It stays false until registerReceiver reads the real value.
     */
    private var networkAvailable = false
    private val receiver = ConnectionReceiver()
    /**
     * Time in epoch milliseconds of the last availability transition; it starts at object
     * creation.
     */
    private var lastChangeTime = System.currentTimeMillis()

    fun registerReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(receiver, intentFilter)
        networkAvailable = NetUtils.isNetworkAvailable(context)
    }

    /**
     * Only transitions act. For example, false to true uploads and stamps the time, true to false
     * only stamps the time, and true to true does nothing.
     */
    fun updateNetworkState(context: Context, newState: Boolean) {
        if (networkAvailable != newState) {
            networkAvailable = newState
            if (networkAvailable) {
                uploadPendingData(context)
            }
            lastChangeTime = System.currentTimeMillis()
        }
    }

    private class ConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                // Compare the current wifi with the stored one and report any change
                val last_wifi_flag: String? = GlobalTinyDbHelper.getTinyDb().getString("KEY_WIFI_NAME")
                val last_wifi_connect: Boolean = GlobalTinyDbHelper.getTinyDb().getBoolean("KEY_WIFI_CONNECT")
                val wifi_flag = WifiLocationHelp.getWifiUid(context)
                // An empty id means no Wi-Fi connection.
                val wifi_connect = wifi_flag.isNotEmpty()
                // This fires on connecting, disconnecting or switching networks. For example, if
                // "A" and true are stored and the id is now empty, the connect flags differ.
                if (last_wifi_connect != wifi_connect || last_wifi_flag != wifi_flag) {
                    val wifi_location_list = WifiLocationHelp.getCountForUid(context, wifi_flag)
                    val wifi_location_max = WifiLocationHelp.getMaxDistanceForUid(context, wifi_flag)
                    KLog.info("wifi_same=" + (last_wifi_flag == wifi_flag) + "  net_enable=" + wifi_connect + " " + wifi_location_list + " " + wifi_location_max)
                    try {
                        val eventObj = JSONObject()
                        eventObj.put("wifi_same", last_wifi_flag == wifi_flag)
                        eventObj.put("net_enable", wifi_connect)
                        eventObj.put("wifi_location_max", wifi_location_max)
                        eventObj.put("wifi_location_list", wifi_location_list)
                        AnalyticsTracker.getInstance().trackEvent("EventWifiState", eventObj)
                    } catch (e: JSONException) {
                        KLog.error(e.localizedMessage)
                    }
                    // The name is saved only when non-empty, so after a disconnect KEY_WIFI_NAME
                    // keeps the last network. Reconnecting to "A" then reports wifi_same=true with
                    // the connect flag changed.
                    if (wifi_flag.isNotEmpty()) {
                        GlobalTinyDbHelper.getTinyDb().putString2("KEY_WIFI_NAME", wifi_flag)
                    }
                    GlobalTinyDbHelper.getTinyDb().putBoolean2("KEY_WIFI_CONNECT", wifi_flag.isNotEmpty())
                }
                KLog.info("isNetworkAvailable=" + NetUtils.isNetworkAvailable(context) + "  wifiKey=" + wifi_flag)
                // Availability is read again from NetUtils, so the transition depends on the
                // current state rather than on the intent's extras.
                updateNetworkState(context.applicationContext, NetUtils.isNetworkAvailable(context))

            } else if (Intent.ACTION_SCREEN_ON == intent.action) {
                KLog.info("ACTION_SCREEN_ON")
                // Screen-on also starts a location fix; screen-off does not.
                AlarmLocationHelper.getInstance(context).startScreenOnLocate()
                BatteryTracker.trackBattery(context)
                reportScreenState(true);
            } else if (Intent.ACTION_SCREEN_OFF == intent.action) {
                KLog.info("ACTION_SCREEN_OFF")
                BatteryTracker.trackBattery(context)
                reportScreenState(false);
            }
        }

    }
    /**
     * JSONException is only logged, so a failed event never escapes to the receiver.
     */
    fun reportScreenState(screenOn: Boolean) {
        try {
            val eventObj = JSONObject()
            eventObj.put("screen_on", screenOn)
            AnalyticsTracker.getInstance().trackEvent("EventScreen", eventObj)
        } catch (jsonexcaption: JSONException) {
            KLog.error(jsonexcaption.localizedMessage)
        }
    }
    /**
     * Called from updateNetworkState on every offline-to-online transition. It runs the geofence,
     * drive-record and last-location uploads in that order, then a screen-on location fix.
     */
    fun uploadPendingData(context: Context){
        GeoFenceInfoUploader.tryUploadLocationList()
        DriveRecordUploader.tryUploadDriveRecord(context)
        LocationUploader.getInstance().uploadLastLocation()
        AlarmLocationHelper.getInstance(context).startScreenOnLocate()
    }
}

/*
 * Learns where the device sits while connected to a given Wi-Fi access point, and later reports
 * that learned position as a location. Each network is keyed by a uid built from its SSID and
 * BSSID. Its samples are stored as a JSON list of WifiLocationBean in private SharedPreferences
 * under that key. updateWifiLocation merges an accurate fix into the nearest sample within 30 m,
 * or adds a new sample while there are fewer than ten. getWifiLocation returns a sample only when
 * the samples spread less than 200 m and a sample seen more than three times lies within 30 m of
 * the given location.
 */
package com.cydalin.geo.core.drive.wifi

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.wifi.WifiManager
import app.log.KLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydalin.geo.common.network.NetUtils

object WifiLocationHelp {
    private var prefs: SharedPreferences? = null

    private fun getPrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs =
                context.getSharedPreferences("WifiLocationHelp", Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    /**
     * A missing key or blank value returns an empty list. Malformed JSON is caught and also yields
     * an empty list, so the next update for that key replaces the stored value.
     */
    private fun loadWifiLocationList(context: Context, key: String): ArrayList<WifiLocationBean> {
        val json: String? = getPrefs(context).getString(key, "")
        val results = ArrayList<WifiLocationBean>()
        if (json == null || json.isEmpty()) {
            return results
        }
        val type = object : TypeToken<List<WifiLocationBean?>?>() {
        }.type
        try {
            results.addAll(Gson().fromJson<Any>(json, type) as List<WifiLocationBean>)
        } catch (ignored: Exception) {
        }
        return results
    }


    /**
     * Measures each sample's distance from the first sample, not between all pairs, and ignores
     * distances of 30 m or less. For example, distances of 10, 45 and 120 m from the first sample
     * give 120, and a list whose samples all lie within 30 m gives 0.
     */
    fun getMaxDistance(list: List<WifiLocationBean>): Int {
        var maxDistance = 0
        if (!list.isEmpty()) {
            val current = list[0]
            val location = Location("")
            location.setLongitude(current.longitude)
            location.setLatitude(current.latitude)
            var maxDiffTemp = 30
            for (bean in list) {
                val locationItem = Location("")
                locationItem.setLongitude(bean.longitude)
                locationItem.setLatitude(bean.latitude)
                val diff = locationItem.distanceTo(location)
                if (diff > maxDiffTemp) {
                    maxDistance = diff.toInt()
                    maxDiffTemp = maxDistance
                }
            }
        }
        return maxDistance
    }

    /**
     * Same computation as getMaxDistance, applied to the list stored under wifiUid; an empty uid
     * gives 0.
     */
    fun getMaxDistanceForUid(context: Context, wifiUid: String): Int {
        var maxDistance = 0
        if (wifiUid.isNotEmpty()) {
            var list = loadWifiLocationList(context, wifiUid)
            var maxDiffTemp = 30
            if (!list.isEmpty()) {
                val current = list[0]
                val location = Location("")
                location.setLongitude(current.longitude)
                location.setLatitude(current.latitude)
                for (bean in list) {
                    val locationItem = Location("")
                    locationItem.setLongitude(bean.longitude)
                    locationItem.setLatitude(bean.latitude)
                    val diff = locationItem.distanceTo(location)
                    if (diff > maxDiffTemp) {
                        maxDistance = diff.toInt()
                        maxDiffTemp = maxDistance
                    }
                }
            }
        }
        return maxDistance
    }

    fun getCountForUid(context: Context, wifiUid: String): Int {
        if (wifiUid.isNotEmpty()) {
            val list = loadWifiLocationList(context, wifiUid)
            return list.size
        }
        return 0
    }

    /**
     * Returns an empty string when there is no connection info, the BSSID is null or empty, the
     * SSID is "<unknown ssid>", or the BSSID is all zeros. Callers treat that empty string as
     * Wi-Fi being unavailable.
     */
    fun getWifiUid(context: Context): String {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val wifiInfo = wifiManager?.connectionInfo

        if (wifiInfo != null) {
            KLog.debug(
                "WifiLocationHelp",
                "wifiInfo?.ssid=${wifiInfo?.ssid} wifiInfo?.bssid=${wifiInfo?.bssid}  ${
                    NetUtils.intIP2StringIP(wifiInfo?.ipAddress ?: 0)
                }"
            )
        }
        if (wifiInfo?.bssid.isNullOrEmpty() || wifiInfo?.ssid.equals("<unknown ssid>") || wifiInfo?.bssid.equals(
                "00:00:00:00:00:00"
            )
        ) {
            //断开wifi
            return ""
        }
        // The "wifi_" prefix, SSID and BSSID are joined with no separator, and the result is the
        // SharedPreferences key for this network's samples.
        return "wifi_" + wifiInfo?.ssid + wifiInfo?.bssid
    }

    /**
     * Fixes with accuracy worse than 50 m are skipped. Otherwise the fix is merged into the
     * connected network's samples and the whole list is written back. The method returns true on
     * every path.
     */
    fun updateWifiLocation(context: Context, location: Location): Boolean {
        if (location.accuracy > 50f) {
            return true
        }
        val wifiUid = getWifiUid(context)
        if (wifiUid.isNotEmpty()) {
            val list = loadWifiLocationList(context, wifiUid)
            // A match is a stored sample strictly closer than 30 m. It gains one count, takes the
            // new time, and keeps the better of the two accuracies.
            var target = findNearestBean(list, location)
            if (target == null) {
                target = WifiLocationBean()
                target.count = 1
                target.accuracy = location.accuracy
                target.latitude = location.latitude
                target.longitude = location.longitude
                target.time = location.time
                target.accuracy = location.accuracy
                // Once ten samples are stored, a fix far from all of them is not added, but the
                // unchanged list is still rewritten below.
                if (list.size < 10) {
                    list.add(target)
                }
            } else {
                target.count++
                target.time = location.time
                if (location.accuracy < target.accuracy) {
                    target.accuracy = location.accuracy
                }
            }

            val maxDistance = getMaxDistance(list)
            KLog.info(
                "WifiLocationHelp",
                "update $wifiUid  count=${target?.count}  list=${list.size} maxDistance=$maxDistance $list"
            )
            // apply() persists asynchronously, but the in-memory SharedPreferences view updates at
            // once, so the next load sees this list.
            getPrefs(context).edit().putString(wifiUid, Gson().toJson(list)).apply()
        } else {
            KLog.info(
                "WifiLocationHelp",
                "wifi disable"
            )
        }

        return true
    }


    /**
     * Returns null in three cases: Wi-Fi is unavailable, the samples spread 200 m or more from the
     * first one, or no sample seen more than three times lies within 30 m of location. Otherwise
     * the result carries the chosen sample's coordinates and accuracy, the current time, and the
     * provider "wifi".
     */
    fun getWifiLocation(context: Context, location: Location): Location? {
        val wifiUid = getWifiUid(context)
        if (wifiUid.isNotEmpty()) {
            val list = loadWifiLocationList(context, wifiUid)
            val maxDistance = getMaxDistance(list)
            KLog.info("maxDistance=$maxDistance")
            if (maxDistance < 200) {
                val target = findNearestStableBean(list, location)
                if (target != null) {
                    val wifiLoc = Location("wifi")
                    wifiLoc.setTime(System.currentTimeMillis())
                    wifiLoc.setLatitude(target.latitude)
                    wifiLoc.setLongitude(target.longitude)
                    wifiLoc.setAccuracy(target.accuracy)
                    return wifiLoc
                }
            }
        }
        return null
    }

    /**
     * Counts the keys in the cached prefs, one per network with stored samples. It returns 0 until
     * a method taking a Context has initialized prefs.
     */
    fun getStoredWifiCount(): Int {
        return prefs?.all?.keys?.size ?: 0
    }


    private fun findNearestBean(
        list: MutableList<WifiLocationBean>,
        location: Location
    ): WifiLocationBean? {
        var result: WifiLocationBean? = null
        // The starting value of 30 makes this return the closest sample under 30 m, or null.
        // Distances are truncated to whole metres first, so 29.9 m compares as 29, and on ties the
        // earlier sample is kept.
        var diffTemp = 30
        for (bean in list) {
            val locationItem = Location("")
            locationItem.setLongitude(bean.longitude)
            locationItem.setLatitude(bean.latitude)
            val diff = locationItem.distanceTo(location).toInt()
            if (diff < diffTemp) {
                diffTemp = diff
                result = bean
            }
        }
        return result
    }

    private fun findNearestStableBean(
        list: List<WifiLocationBean>,
        location: Location
    ): WifiLocationBean? {
        var result: WifiLocationBean? = null
        var diffTemp = 30
        for (bean in list) {
            // Only samples merged more than three times qualify, meaning a count of 4 or more.
            if (bean.count > 3) {
                val locationItem = Location("")
                locationItem.setLongitude(bean.longitude)
                locationItem.setLatitude(bean.latitude)
                val diff = locationItem.distanceTo(location).toInt()
                if (diff < diffTemp) {
                    diffTemp = diff
                    result = bean
                }
            }
        }
        return result
    }
}

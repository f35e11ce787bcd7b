/*
 * Keeps a second, separate store of per-network position samples in its own SharedPreferences
 * file, fed in bulk from StillLocationBean records rather than from single fixes.
 * mergeStillLocations walks each record's network uids. It folds the record into the nearest
 * stored sample within 100 m as a count-weighted average, or adds it as a new sample while there
 * are fewer than ten, and writes each list back. The uid format, JSON storage and spread
 * calculation match WifiLocationHelp. logWifiStats dumps each stored network's samples.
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

object WifiLocationHelpV2 {
    private var prefs: SharedPreferences? = null

    private fun getPrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs =
                context.getSharedPreferences("WifiLocationHelpV2", Context.MODE_PRIVATE)
        }
        return prefs!!
    }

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
     * Returns the distance from location to the first stored sample, because the loop returns on
     * its first pass; with no samples for the uid it returns 0f.
     */
    fun getDistanceToWifi(context: Context, wifiUid: String, location: Location): Float {
        val wifiLocationList = loadWifiLocationList(context, wifiUid)
        for (locationBean in wifiLocationList) {
            val wifiLocation = Location("")
            wifiLocation.setLongitude(locationBean.longitude)
            wifiLocation.setLatitude(locationBean.latitude)
            val distance = wifiLocation.distanceTo(location)
            return distance
        }
        return 0f
    }

    /**
     * Spread of the samples from the first one, ignoring distances of 30 m or less; for example,
     * samples 20 m and 80 m from the first give 80.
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
     * Same spread computation as getMaxDistance, read from the list stored under wifiUid; an empty
     * uid or empty list gives 0.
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
     * Same rules as WifiLocationHelp.getWifiUid, so uids from both objects have the same form and
     * can address either store.
     */
    fun getWifiUid(context: Context): String {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val wifiInfo = wifiManager?.connectionInfo

        if (wifiInfo != null) {
            KLog.debug(
                "WifiLocationHelpV2",
                "wifiInfo?.ssid=${wifiInfo?.ssid} wifiInfo?.bssid=${wifiInfo?.bssid}  ${
                    NetUtils.intIP2StringIP(
                        wifiInfo?.ipAddress ?: 0
                    )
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
        return "wifi_" + wifiInfo?.ssid + wifiInfo?.bssid
    }

    /**
     * True only when exactly one sample is stored for wifiUid; zero samples or two or more give
     * false.
     */
    fun hasEnoughSamples(context: Context, wifiUid: String): Boolean {
        return getCountForUid(context, wifiUid) == 1
    }

    /**
     * Records whose wifiList is null or empty are skipped. Each network list is saved after every
     * record–uid pair, even when nothing in it changed.
     */
    fun mergeStillLocations(context: Context, cloneStillList: List<StillLocationBean>) {
        for (bean in cloneStillList) {
            if (bean.wifiList.isNullOrEmpty()) {
                continue
            }
            val location = Location("")
            location.setLatitude(bean.latitude)
            location.setLongitude(bean.longitude)
            for (uid in bean.wifiList) {
                val list = loadWifiLocationList(context, uid)
                val target = findNearestBean(list, location)
                // When no sample lies within 100 m, a new sample starts with the record's own
                // count and time, but only while the list holds fewer than ten.
                if (target == null) {
                    if (list.size < 10) {
                        val wifiLocationBean = WifiLocationBean()
                        wifiLocationBean.latitude = location.latitude
                        wifiLocationBean.longitude = location.longitude
                        wifiLocationBean.count = bean.count
                        wifiLocationBean.time = bean.time
                        list.add(wifiLocationBean)
                    }
                } else {
                    // A record with the same time has already been merged
                    if (bean.time != target.time) {
                        // This is a mean weighted by counts. For example, a sample at latitude
                        // 10.0 with count 3 merged with a record at 10.4 with count 1 moves to
                        // (30.0 + 10.4) / 4 = 10.1, with count 4.
                        val count = target.count + bean.count
                        target.latitude =
                            (target.latitude * target.count + bean.latitude * bean.count) / count.toDouble()
                        target.longitude =
                            (target.longitude * target.count + bean.longitude * bean.count) / count.toDouble()
                        target.count = count
                        target.time = bean.time
                    }
                }
                // Saving inside the uid loop means a record that lists the same uid twice reloads
                // the just-merged list on its second pass.
                getPrefs(context).edit().putString(uid, Gson().toJson(list)).apply()
            }
        }

        logWifiStats(context)
    }

    /**
     * Uses the cached prefs directly, so it logs nothing until getPrefs has run. For each stored
     * key it loads the list and recomputes its spread from storage.
     */
    fun logWifiStats(context: Context) {
        prefs?.all?.let {
            for (wifiUid in it.keys) {
                val list = loadWifiLocationList(context, wifiUid)
                val maxDistance = getMaxDistanceForUid(context, wifiUid)
                KLog.debug("$wifiUid LocationBadFilter count=${list?.size} maxDistance=$maxDistance $list")
            }
        }
    }

    private fun findNearestBean(
        list: MutableList<WifiLocationBean>,
        location: Location
    ): WifiLocationBean? {
        var result: WifiLocationBean? = null
        // The match radius here is 100 m, not the 30 m used by WifiLocationHelp. Distances are
        // truncated to whole metres, and on ties the earlier sample is kept.
        var diffTemp = 100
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
}

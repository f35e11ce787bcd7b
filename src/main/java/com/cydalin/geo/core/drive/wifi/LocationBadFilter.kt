/*
 * Builds a daily set of still points, places where the device stayed a long time, from the last
 * three days of cached location fixes, and flags new fixes that fall within a given distance of
 * any of them. refreshStillList drives this once per local day: it prunes the cache database and
 * calls loadStillList, which filters fixes by provider and clusters them in extractStillLocations.
 * It then replaces the shared stillList and hands a copy to WifiLocationHelpV2. isBadLocation
 * reads that shared list through a copy, so it finds nothing until a refresh has run.
 */
package com.cydalin.geo.core.drive.wifi

import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.drive.DriveLocationUtils
import app.drive.LocationFilter
import app.log.KLog
import com.cydalin.geo.core.drive.bean.DriveLocation
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase
import java.util.Calendar

object LocationBadFilter {
    /**
     * Replaced as a whole by refreshStillList and read by isBadLocation; empty before the first
     * refresh, so isBadLocation returns false then.
     */
    private val stillList = mutableListOf<StillLocationBean>()
    /**
     * Local midnight of the last refreshed day, 0 until the first refresh.
     */
    private var lastDayStart = 0L
    private fun distanceToLocation(beanNew: StillLocationBean, location: DriveLocation): Float {
        return beanToLocation(beanNew).distanceTo(location.toAndroidLocation())
    }

    private fun distanceBetweenBeans(beanNew: StillLocationBean, beanOld: StillLocationBean): Float {
        return beanToLocation(beanNew).distanceTo(beanToLocation(beanOld))
    }

    /**
     * Callers iterate a snapshot, so a later clear and addAll in refreshStillList does not change
     * the list mid-loop.
     */
    private fun getStillList(): List<StillLocationBean> {
        val list = mutableListOf<StillLocationBean>()
        list.addAll(stillList)
        return list
    }

    private fun DriveLocation.toAndroidLocation(): Location {
        val l = Location(this.mProvider).apply {
            this.accuracy = this@toAndroidLocation.mHAcc
            this.latitude = this@toAndroidLocation.mLatitude
            this.longitude = this@toAndroidLocation.mLongitude
            this.time = this@toAndroidLocation.mTime
            this.altitude = this@toAndroidLocation.mAltitude
            this.speed = this@toAndroidLocation.mSpeed
        }
        return l
    }

    /**
     * Only coordinates and time are set; distanceTo uses only the coordinates, so the empty
     * provider does not affect distances.
     */
    private fun beanToLocation(bean: StillLocationBean): Location {
        val location = Location("")
        location.latitude = bean.latitude
        location.longitude = bean.longitude
        location.time = bean.time
        return location
    }

    /**
     * Picks the closest bean strictly under the limit, or null if the list is empty or nothing is
     * that close; with limit 100 and beans at 120 m and 80 m, the 80 m one wins.
     */
    private fun findNearestBean(
        list: List<StillLocationBean>,
        beanNew: StillLocationBean,
        distance: Float
    ): StillLocationBean? {
        var target: StillLocationBean? = null
        var d = distance
        for (bean in list) {
            val distanceTemp = distanceBetweenBeans(beanNew, bean)
            if (distanceTemp < d) {
                target = bean
                d = distanceTemp
            }
        }
        return target
    }

    private fun createBean(dl: DriveLocation): StillLocationBean {
        return StillLocationBean().apply {
            time = dl.mTime
            latitude = dl.mLatitude
            longitude = dl.mLongitude
            count = 1
            rang = 0
        }
    }

    private fun startOfDay(timeStamp: Long): Long {
        // 本地时间
        return Calendar.getInstance().apply {
            this.timeInMillis = timeStamp
            this[Calendar.HOUR_OF_DAY] = 0
            this[Calendar.MINUTE] = 0
            this[Calendar.SECOND] = 0
            this[Calendar.MILLISECOND] = 0
        }.timeInMillis
    }

    /**
     * First groups consecutive fixes into segments, then turns segments with at least 10 minutes
     * of stay into still points. The returned list is local and shadows the object's field.
     */
    private fun extractStillLocations(locationsOrigin: List<DriveLocation>): List<StillLocationBean> {
        val stillList = mutableListOf<StillLocationBean>()
        if (locationsOrigin.isEmpty()) {
            return stillList
        }
        val beanListTemp = mutableListOf<StillLocationBean>()
        val first = locationsOrigin.first()
        var beanTemp = createBean(first)
        KLog.info("DriveLocation=$first")
        beanListTemp.add(beanTemp)
        if (!first.wifi.isNullOrEmpty()) {
            beanTemp.wifiList.add(first.wifi!!)
        }
        for (i in locationsOrigin.drop(1)) {
            // 认为点是较近，合并
            if (distanceToLocation(beanTemp, i) > 50.0f ||
                (i.mTime - beanTemp.time) > 1 * 60 * 60 * 1000
            ) {
                // Reached when the fix is over 50 m from the segment's running centre or more than
                // an hour (3,600,000 ms) after the segment's latest fix.
                beanTemp = createBean(i)
                beanListTemp.add(beanTemp)
            } else {
                // rang sums the gaps between merged fixes and so measures the stay; time moves to
                // this fix, so the next gap and the one-hour check start from it.
                val rang = i.mTime - beanTemp.time
                beanTemp.rang += rang
                // Count-weighted running mean: count 3 at 30.0 plus a fix at 30.4 gives (90.0 +
                // 30.4) / 4 = 30.1.
                beanTemp.latitude =
                    (beanTemp.latitude.times(beanTemp.count) + i.mLatitude).div(beanTemp.count + 1)
                beanTemp.longitude =
                    (beanTemp.longitude.times(beanTemp.count) + i.mLongitude).div(beanTemp.count + 1)
                beanTemp.time = i.mTime
                beanTemp.count += 1
            }

            // Runs after both branches, so a fix that opened a new segment gives its wifi to that
            // new segment.
            val wifiInfo = i.wifi
            if (!wifiInfo.isNullOrEmpty() && !beanTemp.wifiList.contains(wifiInfo)) {
                beanTemp.wifiList.add(wifiInfo)
            }
        }

        // Long stays are merged into a still point within 100 m, otherwise kept as a new one
        beanListTemp.forEach { beanNew ->
            if (beanNew.rang >= 10 * 60 * 1000) {
                val beanNearest = findNearestBean(stillList, beanNew, 100.0f)
                if (beanNearest != null) {
                    // Weighted by fix count: a 4-fix segment at 30.0 joining a 12-fix point at
                    // 30.2 gives (120.0 + 362.4) / 16 = 30.15; rang is summed and time taken from
                    // the segment.
                    val count = beanNew.count + beanNearest.count
                    beanNearest.latitude =
                        (beanNew.latitude * beanNew.count + beanNearest.latitude * beanNearest.count).div(
                            count
                        )
                    beanNearest.longitude =
                        (beanNew.longitude * beanNew.count + beanNearest.longitude * beanNearest.count).div(
                            count
                        )
                    beanNearest.rang += beanNew.rang
                    beanNearest.count = count
                    beanNearest.time = beanNew.time
                    beanNew.wifiList?.forEach { i ->
                        if (!i.isNullOrEmpty() && !beanNearest.wifiList.contains(i)) {
                            beanNearest.wifiList.add(i)
                        }
                    }
                } else stillList.add(beanNew)
            }
        }

        // Short stays only pass their wifi to a still point within 20 m
        beanListTemp.forEach { beanNew ->
            if (beanNew.rang < 10 * 60 * 1000) {
                // Runs only after every long stay is placed, so a short stay can attach to a still
                // point that appears later in the list.
                val beanNearest = findNearestBean(stillList, beanNew, 20.0f)
                beanNearest?.let { beanNearest ->
                    beanNew.wifiList?.forEach { i ->
                        if (!i.isNullOrEmpty() && !beanNearest.wifiList.contains(i)) {
                            beanNearest.wifiList.add(i)
                        }
                    }
                }
            }
        }
        return stillList
    }

    /**
     * Queries fixes from three days (259,200,000 ms) before todayStart to todayStart, keeps gps,
     * network and fused ones, and returns still points whose summed stay exceeds 100 minutes.
     */
    fun loadStillList(todayStart: Long, context: Context): List<StillLocationBean> {
        val pre3dayTime = todayStart - 3 * 1000 * 60 * 60 * 24
        KLog.info("pre3dayTime=${DriveLocationUtils.formatTime(pre3dayTime)} todayStart=${DriveLocationUtils.formatTime(todayStart)}")
        val db = DriveLocationDatabase.getCacheDb(context)
        val allRecord = db.locationDao().getFineAll(pre3dayTime, todayStart)
        db.close()
        val list = mutableListOf<DriveLocation>()
        if (allRecord != null) {
            for (dl in allRecord) {
                if (dl.mProvider == LocationManager.GPS_PROVIDER || dl.mProvider == LocationManager.NETWORK_PROVIDER || dl.mProvider == "fused") {
                    list.add(dl)
                }
            }
        }
        val stillList = extractStillLocations(list)
        val targetList = mutableListOf<StillLocationBean>()
        for (i in stillList) {
            // Stays of 40 and 70 minutes merged into one point (110 total) pass; a single
            // 90-minute stay does not.
            if (i.rang > 100 * 60 * 1000) {
                targetList.add(i)
            }
        }

        KLog.info("${DriveLocationUtils.formatTime(todayStart)} LocationBadFilter stillList=$targetList")
        return targetList
    }

    /**
     * 使用普通算法判断点是否漂移
     * @param range 漂移点与停留点的安全距离
     */
    fun isBadLocation(location: Location, range: Int): Boolean {
        // Returns true at the first still point closer than range metres, without checking the
        // rest.
        for (bean in getStillList()) {
            val distance = location.distanceTo(beanToLocation(bean))
            if (distance < range) {
                KLog.debug("LocationBadFilter stillList= $distance ${DriveLocationUtils.formatTime(location.time)} (${location.latitude},${location.longitude}) $bean")
                return true
            }
        }
        return false
    }

    fun refreshStillList(context: Context, todayStart: Long, needRefresh: Boolean) {
        // Skip recomputing unless forced while the filter is disabled
        if (LocationFilter.isDisabled && !needRefresh) {
            KLog.error("LocationBadFilter2.isBadTest return")
            return
        }
        // Shadows the parameter with local midnight, so any timestamp on the same day maps to the
        // same value.
        val todayStart = startOfDay(todayStart)
        if (todayStart != lastDayStart) {
            val db = DriveLocationDatabase.getCacheDb(context)
            // Passes a cutoff seven days (604,800,000 ms) before the day start to deleteAll.
            db.locationDao().deleteAll(todayStart - 1000 * 60 * 60 * 24 * 7)
            db.close()

            // Recorded before loading, so later calls on the same local day skip both pruning and
            // reload.
            lastDayStart = todayStart
            val list = loadStillList(todayStart, context)
            stillList.clear()
            stillList.addAll(list)
            WifiLocationHelpV2.mergeStillLocations(context, getStillList())
            KLog.info("LocationBadFilter stillList=${getStillList()}")
        }
    }
}

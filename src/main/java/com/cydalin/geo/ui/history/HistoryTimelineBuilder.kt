/*
 * Builds the history timeline from stays (TimePlace) and drive records, where each drive is a Pair
 * of a DriveRecordBean from DriveBean.drives and the DriveRecordDataBean at the same index in
 * dataList. collectTimelineItems runs the main pipeline: it sorts drives oldest first, merges
 * back-to-back drives of the same type, clips stays against drive times, merges nearby stays,
 * filters out short stays and returns everything newest first. groupByDate turns that list into
 * date header rows followed by detail rows. Mixed lists are List<Any> holding only TimePlace or
 * such Pairs. Several steps write to the caller's beans: null drive lists are replaced, stay end
 * times are changed, and merged drives are extended in place.
 */
package com.cydalin.geo.ui.history

import android.location.Location
import app.log.KLog
import app.util.DateUtils
import app.util.LatLngUtils
import com.google.android.gms.maps.model.LatLng
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.DriveBean
import com.cydalin.geo.core.network.bean.DriveRecordBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.core.network.bean.TimePlace

object HistoryTimelineBuilder {
    private val TAG = javaClass.simpleName
    /**
     * One row of the grouped list. A type of -1 marks a date header with no header or detail bean;
     * any other type is the record's activity type. isChecked defaults to true.
     */
    data class DriveRecordItem(
        val type: Int,
        val name: String,
        val header: DriveRecordBean?,
        val detail: DriveRecordDataBean?,
        val time: Long,
        var isChecked: Boolean = true
    ) {
        override fun toString(): String {
            return "DriveRecord(type=$type, name=$name, header=$header, detail=$detail, time=$time, isChecked=$isChecked)"
        }
    }

    /**
     * Converts every timeline entry to a record/data pair, so stays become synthetic STILL
     * records. The records are then grouped by their formatted end date, keeping the order in
     * which each date first appears.
     */
    fun groupByDate(mPlaces: List<TimePlace>, mDriveBean: DriveBean, isFiltered: Boolean = true): List<DriveRecordItem> {
        val timeline = collectTimelineItems(mDriveBean, mPlaces, isFiltered)
        // toMap keys by DriveRecordBean, so if two records are equal under its equals, only the
        // last pair's data is kept.
        val data = timeline.mapNotNull { toDriveRecordPair(it) }.toMap()

        // Group by formatted date
        val groupedByDate: Map<String, List<DriveRecordBean>> = data.keys.groupBy { record ->
            DateUtils.formatDashedDate(record.end_time)
        }

        val result = mutableListOf<DriveRecordItem>()

        // Build header + detail structure
        for ((date, recordList) in groupedByDate) {
            // Add a header item for each date
            result.add(DriveRecordItem(
                type = -1,
                name = date,
                header = null,
                detail = null,
                time = recordList[0].end_time
            ))
            // Sorts the rows within one date by start time, newest first. The header's time is
            // taken from the first record in the group before this sort.
            val detailList = recordList.sortedWith { a, b ->
                compareValues(b.start_time, a.start_time)
            }
            detailList.forEach {
                result.add(DriveRecordItem(
                    type = it.type,
                    name = date,
                    header = it,
                    detail = data[it],
                    time = it.start_time
                ))
            }
        }

        return result
    }


    /**
     * Returns stays that are not short stays together with drive pairs, ordered newest first by
     * start time. dataList must be at least as long as drives, or the index lookup throws. Null
     * lists on the bean are replaced with empty ones, so this call changes the caller's DriveBean.
     */
    fun collectDisplayEntries(mPlaces: List<TimePlace>, mDriveBean: DriveBean): List<Any> {
        if (mDriveBean.drives == null) {
            mDriveBean.drives = mutableListOf()
        }
        if (mDriveBean.dataList == null) {
            mDriveBean.dataList = mutableListOf()
        }

        val mData = mutableListOf<Any>()
        mPlaces.forEach { place ->
            if (!isShortStay(place)) {
                mData.add(place)
            }
        }
        if (mDriveBean.drives.isNotEmpty()) {
            mDriveBean.drives.forEachIndexed { index, _ ->
                val drive = mDriveBean.drives[index]
                val data = mDriveBean.dataList[index]
                mData.add(Pair(drive, data))
            }
        }
        mData.sortWith { o1, o2 ->
            compareValues(
                timelineStartTime(o2),
                timelineStartTime(o1)
            )
        }
        return mData
    }


    /**
     * Same as collectDisplayEntries, but keeps every stay, including short ones.
     */
    fun collectAllSorted(mPlaces: List<TimePlace>, mDriveBean: DriveBean): List<Any> {
        if (mDriveBean.drives == null) {
            mDriveBean.drives = mutableListOf()
        }
        if (mDriveBean.dataList == null) {
            mDriveBean.dataList = mutableListOf()
        }

        val mData = mutableListOf<Any>()
        mPlaces.forEach { place ->
            mData.add(place)
        }
        if (mDriveBean.drives.isNotEmpty()) {
            mDriveBean.drives.forEachIndexed { index, _ ->
                val drive = mDriveBean.drives[index]
                val data = mDriveBean.dataList[index]
                mData.add(Pair(drive, data))
            }
        }
        mData.sortWith { o1, o2 ->
            compareValues(
                timelineStartTime(o2),
                timelineStartTime(o1)
            )
        }
        return mData
    }

    /**
     * 构建两个地点之间的距离
     */
    fun distanceBetween(
        locationBean1: TimePlace,
        locationBean2: TimePlace
    ): Float {
        val location1 = Location("")
        location1.latitude = locationBean1.latitude
        location1.longitude = locationBean1.longitude
        val location2 = Location("")
        location2.latitude = locationBean2.latitude
        location2.longitude = locationBean2.longitude
        // distanceTo returns metres along the ellipsoid. The time and address fields are ignored.
        return location1.distanceTo(location2)
    }

    private fun timelineStartTime(entry: Any): Long {
        // A TimePlace starts at its time field. Anything else is cast to a drive pair and uses the
        // record's start_time, so any other type throws ClassCastException.
        return if (entry is TimePlace) entry.time else (entry as Pair<DriveRecordBean, *>).first.start_time
    }

    fun isShortStay(it: TimePlace): Boolean {
        // The threshold is 20 × 60 × 1000 = 1,200,000 ms, which is 20 minutes. For example,
        // 10:00–10:15 is short. An end_time before time gives a negative duration and also counts
        // as short.
        return (it.end_time - it.time) < 20 * 60 * 1000
    }

    /**
     * A stay becomes a STILL record with the same start and end times, plus one location point
     * carrying its coordinates and address. A Pair is passed through with an unchecked cast, and
     * any other type gives null.
     */
    fun toDriveRecordPair(entry: Any): Pair<DriveRecordBean, DriveRecordDataBean?>? {
        return when (entry) {
            is TimePlace -> {
                val r = DriveRecordBean().apply {
                    start_time = entry.time
                    end_time = entry.end_time
                    type = ActivityEnum.STILL.value
                }
                val d = DriveRecordDataBean().apply {
                    start_address = entry.address
                    end_address = entry.address
                    location = listOf(DriveRecordLocation().apply {
                        time = entry.time
                        latitude = entry.latitude
                        longitude = entry.longitude
                        address = entry.address
                    })
                }
                r to d
            }

            is Pair<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                entry as Pair<DriveRecordBean, DriveRecordDataBean?>
            }

            else -> null
        }
    }

    fun collectTimelineItems(mDriveBean: DriveBean, mPlaces: List<TimePlace>, isFiltered: Boolean = true): List<Any> {
        if (mDriveBean.drives == null) {
            mDriveBean.drives = mutableListOf()
        }
        if (mDriveBean.dataList == null) {
            mDriveBean.dataList = mutableListOf()
        }

        val drives: MutableList<Any> = mutableListOf()

        if (mDriveBean.drives.isNotEmpty()) {
            mDriveBean.drives.forEachIndexed { index, _ ->
                drives.add(Pair(mDriveBean.drives[index], mDriveBean.dataList[index]))
            }
        }
        // Oldest first is required here, because mergeAdjacentDrives measures the gap from each
        // drive to the one before it.
        if (drives.size > 1) {
            drives.sortWith { o1, o2 ->
                compareValues(
                    timelineStartTime(o1),
                    timelineStartTime(o2)
                )
            }
        }

        // 合并相邻相同行为的驾驶记录
        val newDrives = mergeAdjacentDrives(drives)
        // This is a new list, but it holds the caller's TimePlace objects, so the end_time changes
        // below and in clipPlacesToDrives show up on mPlaces.
        val mPlace = mutableListOf<TimePlace>()

        if (mPlaces.isNotEmpty()) {
            mPlace.addAll(mPlaces)
        }
        if (mPlace.size > 1) {
            mPlace.sortWith { o1, o2 ->
                compareValues(o2.time, o1.time)
            }
        }

        mPlace.forEach { place ->
            if (place.end_time == 0L) {
                place.end_time = place.time
            }
        }

        // 合并相邻相同地点
        val newPlaces = mergeNearbyPlaces(clipPlacesToDrives(mPlace, newDrives))

        val result = mutableListOf<Any>()
        newPlaces.forEachIndexed { index, entry ->
            val valid = if (entry is TimePlace) {
                val validByDuration = if (isFiltered && isShortStay(entry)) {
                    KLog.info("invalid === $entry")
                    false
                } else {
                    true
                }
                // The first and last entries always pass this check. A stay in between must last
                // at least 1000 ms, so a zero-length middle stay is dropped even when isFiltered
                // is false.
                val validByWindow =
                    index <= 0 || index >= newPlaces.lastIndex || (entry.end_time - entry.time) >= 1000
                validByDuration && validByWindow
            } else {
                true
            }
            if (valid) {
                result.add(entry)
            }
        }
        // mergeNearbyPlaces returns entries oldest first, so they are re-sorted newest first here.
        result.sortWith { o1, o2 ->
            compareValues(
                timelineStartTime(o2),
                timelineStartTime(o1)
            )
        }
        return result
    }

    /**
     * 合并相邻相同地点
     */
    private fun mergeNearbyPlaces(entries: MutableList<Any>): MutableList<Any> {
        // latLngList holds the raw coordinates of the stay group being built, and the merged
        // position is their average. Setting prevPlace to null after a drive stops a stay from
        // merging across a drive.
        val result = mutableListOf<Any>()
        val latLngList: MutableList<LatLng> = mutableListOf()
        var prevPlace: TimePlace? = null
        var prevDrive: Pair<DriveRecordBean, DriveRecordDataBean?>? = null

        // Entries are sorted newest first; walk them from the oldest one
        for (indexed in entries.withIndex().reversed()) {
            val entry = entries[indexed.index]
            if (entry is Pair<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val drive = entry as Pair<DriveRecordBean, DriveRecordDataBean?>
                result.add(entry)
                prevPlace = null
                prevDrive = drive
                continue
            }

            val place = entry as TimePlace
            if (prevPlace == null) {
                // The first stay after a drive, or at the very start, opens a new group with a new
                // TimePlace built from the entry.
                prevPlace = TimePlace(place)
                result.add(prevPlace)
                latLngList.clear()
                latLngList.add(LatLng(place.latitude, place.longitude))
                if (prevDrive != null) {
                    val points = prevDrive.second?.location
                    if (!points.isNullOrEmpty()) {
                        val last = points.last()
                        var lastTime = last.time
                        // A point time of 0 or 1 is treated as missing, and the drive's end_time
                        // is used instead.
                        if (lastTime <= 1) {
                            lastTime = prevDrive.first.end_time
                        }
                        val diffTime = prevPlace.time - lastTime
                        // If the drive's last point is under 100 m away and ended between 1 minute
                        // and 1 hour before the stay, the stay start is moved to one minute after
                        // that point. Example: the point is at 12:00 and the stay starts at 12:20;
                        // the gap is 20 minutes, so the stay now starts at 12:01.
                        val inRange = diffTime < 60 * 60 * 1000 && diffTime > 60 * 1000
                        val distance = timePlaceToLocation(prevPlace).distanceTo(recordLocationToLocation(last))
                        if (distance < 100 && inRange) {
                            prevPlace.time = lastTime + 60000
                        }
                    }
                }
                prevDrive = null
                continue
            }

            val diffTime = place.time - prevPlace.end_time
            val distance = distanceBetween(prevPlace, place)
            // Stays merge when under 200 m apart and the new one starts less than 12 h (43,200,000
            // ms) after the group ends. A negative gap, from overlapping stays, also merges.
            val shouldMerge = distance < 200 && diffTime < 12 * 60 * 60 * 1000

            if (shouldMerge) {
                // The group keeps its earliest address unless that is null or empty.
                if (prevPlace.address.isNullOrEmpty()) {
                    prevPlace.address = place.address
                }
                prevPlace.end_time = place.end_time
                latLngList.add(LatLng(place.latitude, place.longitude))
                // The average is recomputed over every stay in the group each time one is added.
                val newPoi = LatLngUtils.averageLatLng(latLngList)
                prevPlace.latitude = newPoi.latitude
                prevPlace.longitude = newPoi.longitude
            } else {
                prevPlace = TimePlace(place)
                result.add(prevPlace)
                latLngList.clear()
                latLngList.add(LatLng(place.latitude, place.longitude))
            }
        }
        return result
    }


    private fun recordLocationToLocation(location: DriveRecordLocation):Location{
        val loc = Location("")
        loc.latitude = location.latitude
        loc.longitude = location.longitude
        return loc
    }

    private fun timePlaceToLocation(place: TimePlace):Location{
        val loc = Location("")
        loc.latitude = place.latitude
        loc.longitude = place.longitude
        return loc
    }


    /**
     * Drops places that start inside a drive, trims places running into a drive,
     * and returns places and drives together, newest first.
     */
    private fun clipPlacesToDrives(
        places: MutableList<TimePlace>,
        driveEntries: MutableList<Any>
    ): MutableList<Any> {
        // A stay whose start falls inside any drive (inclusive) is dropped. A stay that starts
        // before a drive and runs past its start is cut to end at that start. Checking every drive
        // leaves the end at the earliest such drive start. Example: stay 10:00–11:00 and drive
        // 10:30–10:45 gives a stay 10:00–10:30.
        val newPlaces = mutableListOf<Any>()
        for (p in places) {
            var isValid = true
            for (entry in driveEntries) {
                // The cast assumes driveEntries holds only drive pairs.
                val pair = entry as Pair<DriveRecordBean, DriveRecordDataBean?>
                val start = pair.first.start_time
                val end = pair.first.end_time
                val time = p.time
                if (time >= start && time <= end) {
                    isValid = false
                }
                if (time < start && p.end_time > start) {
                    p.end_time = start
                }
            }
            if (isValid) {
                newPlaces.add(p)
            }
        }
        for (entry in driveEntries) {
            newPlaces.add(entry)
        }
        newPlaces.sortWith { o1, o2 ->
            val start1 = timelineStartTime(o1)
            val start2 = timelineStartTime(o2)
            compareValues(start2, start1)
        }

        return newPlaces
    }

    /**
     * Expects drives oldest first. A drive of the same type that starts under 5 minutes (300,000
     * ms) after the kept drive ends is folded into it, and the kept drive stays current so chains
     * collapse. Example: walk 10:00–10:10 and walk 10:13–10:30 become one walk 10:00–10:30.
     */
    private fun mergeAdjacentDrives(sortedDrives: MutableList<Any>): MutableList<Any> {
        val newDrives = mutableListOf<Any>()
        var prevRecord: Pair<DriveRecordBean, DriveRecordDataBean?>? = null

        for (entry in sortedDrives) {
            if (entry is TimePlace) {
                newDrives.add(entry)
                prevRecord = null
                continue
            }

            // Entries that are not Pairs are kept unchanged without starting a chain.
            if (prevRecord == null || entry !is Pair<*, *>) {
                if (entry is Pair<*, *>) {
                    prevRecord = entry as Pair<DriveRecordBean, DriveRecordDataBean?>
                }
                newDrives.add(entry)
                continue
            }

            @Suppress("UNCHECKED_CAST")
            val record = entry as Pair<DriveRecordBean, DriveRecordDataBean?>
            val gap = record.first.start_time - prevRecord.first.end_time
            val sameType = prevRecord.first.type == record.first.type

            if (sameType && gap < 5 * 60 * 1000) {
                // The end time takes the later of the two, so a drive lying inside the kept one
                // does not shorten it. This writes to the caller's DriveRecordBean.
                prevRecord.first.end_time = maxOf(prevRecord.first.end_time, record.first.end_time)
                val prevData = prevRecord.second
                val nextData = record.second
                // If either side has no data bean, the points are not combined, but the end time
                // is still extended.
                if (prevData != null && nextData != null) {
                    val merged = mutableListOf<DriveRecordLocation>()
                    prevData.location?.let { merged.addAll(it) }
                    nextData.location?.let { merged.addAll(it) }
                    prevData.location = merged
                }
            } else {
                prevRecord = record
                newDrives.add(entry)
            }
        }
        // The result is returned newest first, although clipPlacesToDrives re-sorts it anyway.
        newDrives.sortWith { o1, o2 ->
            val start1 = timelineStartTime(o1)
            val start2 = timelineStartTime(o2)
            compareValues(start2, start1)
        }
        return newDrives
    }
}

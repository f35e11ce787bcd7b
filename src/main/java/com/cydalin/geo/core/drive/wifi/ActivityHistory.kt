/*
 * Keeps a short in-memory history of recognized activity modes plus a separately supplied cached
 * list, and answers whether any non-STILL activity was recorded within a time window. addMode
 * appends timestamped entries and trims the history to the five newest, while setCachedActivities
 * replaces the cached list wholesale. hasActivityInRange reads the recent history unless
 * LocationFilter.isDisabled, in which case it checks the cached list instead.
 */
package com.cydalin.geo.core.drive.wifi

import app.drive.LocationFilter
import app.log.KLog
import com.cydalin.geo.core.drive.bean.ActivityBean
import com.cydalin.geo.core.drive.recognition.ActivityMode
import java.util.LinkedList

object ActivityHistory {
    private val recentModes: MutableList<ActivityBean> = LinkedList()
    private val cachedActivities: MutableList<ActivityBean> = LinkedList()
    fun getRecentModes(): MutableList<ActivityBean> {
        val list: MutableList<ActivityBean> = LinkedList<ActivityBean>()
        list.addAll(recentModes)
        return list
    }

    fun hasActivityInRange(start: Long, end: Long): Boolean {
        if (LocationFilter.isDisabled) {
            return hasCachedActivityInRange(start, end)
        }
        for (bean in getRecentModes()) {
            val time = bean.time
            // Both bounds are inclusive, so a bean timed exactly at start or end counts.
            val inRange = start <= time && time <= end
            if (inRange && bean.activityMode != ActivityMode.STILL) {
                return true
            }
        }
        return false
    }

    fun hasCachedActivityInRange(start: Long, end: Long): Boolean {
        for (bean in cachedActivities) {
            val time = bean.time
            val inRange = start <= time && time <= end
            if (inRange && bean.activityMode != ActivityMode.STILL) {
                return true
            }
        }
        return false
    }

    fun addMode(activityMode: ActivityMode, isActivity: Boolean) {
        recentModes.add(ActivityBean(activityMode, System.currentTimeMillis()))
        // After the sixth add, index 0 is the oldest entry, so the list keeps only the five most
        // recent modes.
        if (recentModes.size > 5) {
            recentModes.removeAt(0)
        }
        KLog.debug("mModeList == $recentModes")
    }

    fun setCachedActivities(activities: List<ActivityBean>) {
        cachedActivities.clear()
        cachedActivities.addAll(activities)
    }
}

/*
 * Formats a past timestamp as a "since" label, using only the time of day for today and yesterday
 * and adding month and day for older times.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import app.util.DateUtils2
import com.cydalin.geo.R
import java.text.SimpleDateFormat

object RelativeTimeFormatter {
    /**
     * Compares the formatted dates of now and the given time, not raw milliseconds.
     */
    private fun isToday(time: Long): Boolean {
        return DateUtils2.formatDate(System.currentTimeMillis()) == DateUtils2.formatDate(time)
    }

    private fun isYesterday(time: Long): Boolean {
        // Yesterday is the date of the moment exactly 24 hours before now.
        val oneDayBefore = System.currentTimeMillis() - 24 * 3600000L
        return DateUtils2.formatDate(oneDayBefore) == DateUtils2.formatDate(time)
    }

    fun formatSince(totalTime: Long?, context: Context): String {
        // A null time gives an empty string.
        if (totalTime == null) return ""

        // A value of 10 digits or fewer is taken as seconds and multiplied by 1000; longer values
        // are already milliseconds.
        val timeMillis = if (totalTime.toString().length > 10) totalTime else totalTime * 1000
        val timePattern = DateUtils2.getTimePattern(context)

        return when {
            isToday(timeMillis) -> {
                val todayTime = SimpleDateFormat(timePattern).format(timeMillis)
                context.getString(R.string.since, todayTime)
            }
            isYesterday(timeMillis) -> {
                val yesterdayTime = SimpleDateFormat(timePattern).format(timeMillis)
                context.getString(R.string.since_yesterday, yesterdayTime)
            }
            else -> {
                val otherTime = SimpleDateFormat("$timePattern, MMMM dd").format(timeMillis)
                context.getString(R.string.since, otherTime)
            }
        }
    }
}

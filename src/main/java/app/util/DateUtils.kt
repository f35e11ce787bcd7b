/*
 * Converts between epoch milliseconds and yyyy-MM-dd, MM-dd-yyyy or weekday label strings in the
 * device's default time zone, and finds the start of yesterday.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    fun parseDateToMillis(day: String): Long {
        return try {
            SimpleDateFormat("yyyy-MM-dd").parse(day).time
        } catch (t: Throwable) {
            t.printStackTrace()
            // Unparseable input returns the current time instead of throwing.
            System.currentTimeMillis()
        }
    }

    fun formatDashedDate(millis: Long): String {
        return SimpleDateFormat("yyyy-MM-dd").format(millis)
    }

    fun formatUsDate(millis: Long): String {
        return SimpleDateFormat("MM-dd-yyyy").format(millis)
    }

    fun formatDateLabel(millis: Long): String {
        val date = java.util.Date(millis)
        val locale = Locale.US
        val dayOfWeek = String.format(locale, "%tA", date)
        val month = String.format(locale, "%tb", date)
        val dayOfMonth = String.format(locale, "%te", date)
        // Yields e.g. "Monday , Jan 5": the day has no leading zero.
        return "$dayOfWeek , $month $dayOfMonth"
    }

    fun yesterdayStartMillis(): Long {
        val calendar = java.util.Calendar.getInstance()
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
        calendar.set(java.util.Calendar.MINUTE, 0)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        // Truncate to local midnight first, then step back a day, so Calendar handles month and
        // year rollover.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -1)
        return calendar.timeInMillis
    }
}

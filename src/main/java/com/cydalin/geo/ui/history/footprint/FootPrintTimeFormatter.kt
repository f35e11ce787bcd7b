/*
 * Formats a footprint place's time, choosing get24MinTimeString when DateUtils2.formatDate gives
 * equal results for time and end_time, and getDay24MinTimeString otherwise.
 */
package com.cydalin.geo.ui.history.footprint

import android.content.Context

import com.cydalin.geo.core.network.bean.TimePlace
import app.util.DateUtils2

object FootPrintTimeFormatter {

    fun formatTime(context: Context?, place: TimePlace): String {
        return if (DateUtils2.formatDate(place.time) == DateUtils2.formatDate(place.end_time)) {
            DateUtils2.get24MinTimeString(context, place.time)
        } else {
            DateUtils2.getDay24MinTimeString(context, place.time)
        }
    }

    /**
     * Both ends share the one form picked by that comparison and are joined by a hyphen.
     */
    fun formatTimeRange(context: Context?, place: TimePlace): String {
        return if (DateUtils2.formatDate(place.time) == DateUtils2.formatDate(place.end_time)) {
            "${DateUtils2.get24MinTimeString(context, place.time)}-${DateUtils2.get24MinTimeString(context, place.end_time)}"
        } else {
            "${DateUtils2.getDay24MinTimeString(context, place.time)}-${DateUtils2.getDay24MinTimeString(context, place.end_time)}"
        }
    }
}

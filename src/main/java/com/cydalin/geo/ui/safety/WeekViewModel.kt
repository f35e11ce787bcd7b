/*
 * Tracks which of four weeks is selected, index 0 being the current week and each higher index one
 * week earlier, and derives that week's start and end timestamps and a label. The index and
 * whether moving forward or back is allowed are exposed as LiveData.
 */
package com.cydalin.geo.ui.safety

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cydalin.geo.R
import app.log.KLog
import app.util.DateUtils2

class WeekViewModel(application: Application) : AndroidViewModel(application) {
    private var weekIndex = 0
    private val weekLabelIds = intArrayOf(R.string.drive_week_0, R.string.drive_week_1)
    private val maxWeeks = 4
    private val weekIndexData = MutableLiveData<Int>()
    private val canGoForwardData = MutableLiveData<Boolean>()
    private val canGoBackData = MutableLiveData<Boolean>()
    init {
        KLog.info("WeekViewModel init")
        // Set synchronously so observers see index 0, forward allowed and back not allowed at
        // once.
        weekIndexData.value = 0
        canGoForwardData.value = true
        canGoBackData.value = false
    }

    fun getCanGoForward(): LiveData<Boolean> {
        return canGoForwardData
    }
    fun getCanGoBack(): LiveData<Boolean> {
        return canGoBackData
    }
    fun getWeekIndexData(): LiveData<Int> {
        return weekIndexData
    }

    fun getWeekIndex(): Int {
        return weekIndex
    }

    // 604800000 ms = one week
    fun getWeekEndTime(): Long {
        // The end is the last millisecond before the next week starts.
        return getWeekStartTime() + 604800000 - 1
    }

    /**
     * 指定查询周的起始时间
     */
    fun getWeekStartTime(): Long {
        // The Int product cannot overflow because weekIndex never exceeds 3: 3 * 604800000 =
        // 1814400000.
        return DateUtils2.startOfWeek(System.currentTimeMillis() - getWeekIndex() * 604800000)
    }

    fun getWeekLabel(context: Context): String {
        // Indexes 0 and 1 use fixed string labels; 2 and 3 show a month-day range.
        return if (weekIndex < weekLabelIds.size) {
            context.getString(weekLabelIds[weekIndex])
        } else {
            String.format("%s-%s", DateUtils2.formatMonthDay(getWeekStartTime()), DateUtils2.formatMonthDay(getWeekEndTime()))
        }
    }

    /**
     * Going forward moves to an earlier week; from index 2 it reaches 3 and canGoForward posts
     * false. weekIndex changes at once, while posted values reach observers later on the main
     * thread.
     */
    fun nextWeek() {
        if (weekIndex < maxWeeks - 1) {
            weekIndex++
            canGoBackData.postValue(weekIndex > 0)
            canGoForwardData.postValue(weekIndex < maxWeeks - 1)
            weekIndexData.postValue(weekIndex)
        }
    }

    fun previousWeek() {
        if (weekIndex > 0) {
            weekIndex--
            canGoBackData.postValue(weekIndex > 0)
            canGoForwardData.postValue(weekIndex < maxWeeks - 1)
            weekIndexData.postValue(weekIndex)
        }
    }
}

/*
 * Rebuilds user activity records for a time range from one day's log file. getRecords creates a
 * single BehaviorAnalyzer the first time it runs. loadDay then reads two activity lists for the
 * day of startTime, merges them in time order and passes them to the analyzer. The shared records
 * list is cleared just before analysis and returned afterwards.
 */
package app.drive

import android.content.Context
import app.log.KLog
import com.cydalin.geo.core.drive.bean.ActivityBean
import com.cydalin.geo.core.drive.bean.UserActivityRecord
import java.text.SimpleDateFormat

object ActivityRecordManager {
    private val records: MutableList<UserActivityRecord> = ArrayList()
    private var instance: BehaviorAnalyzer? = null
    /**
     * True only while analyzeBehavior runs; isActive reports it only when enabled is also set.
     */
    private var notifying = false
    private var enabled = false
    fun addRecord(record: UserActivityRecord?) {
        if (record != null) {
            records.add(record)
        }
    }

    /**
     * Only the day of startTime is read, even when endTime falls on a later day.
     */
    private fun loadDay(startTime: Long, endTime: Long) {
        val time = formatDay(startTime)
        val timeDay = "/data/data/com.example.tracker/cache/log_folder/" + time + ".txt"
        KLog.info("timeDay = $timeDay")
        val list1 = ActivityLogParser.readExactActivities(timeDay, time, startTime, endTime)
        KLog.info("list = " + list1.size)
        val list2 = ActivityLogParser.readCustomActivities(timeDay, time, startTime, endTime)

        //list2>5* list1值得就用list2,否则用list1

        val list = if ((list2.size > 5 * list1.size)) list2 else list1
        //进行赋值和合并
        val allList = ArrayList<ActivityBean>()
        // If list2 has more than five times as many entries as list1, list2 is used alone;
        // otherwise both are added. Example: 2 and 11 entries give 11 > 10, so only list2's 11 are
        // used.
        allList.addAll(list)
        if (list !== list2) {
            allList.addAll(list2)
        }
        if (allList.size > 1) {
            allList.sortWith(compareBy { it.time })
        }
        KLog.info("list2 = " + list2.size)
        notifying = true
        // Clearing first means the returned list holds only records added during this analysis
        // pass.
        records.clear()
        instance?.analyzeBehavior(startTime, endTime, allList)
        notifying = false
    }

    fun formatDay(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd").format(time)
    }

    val isEnabled: Boolean
        get() = enabled

    val isActive: Boolean
        get() = notifying && enabled

    /**
     * Returns the shared list itself, which the next call clears.
     */
    fun getRecords(context: Context, startDate: Long, endDate: Long): List<UserActivityRecord> {
        if (instance == null) {
            instance = BehaviorAnalyzer(context)
        }
        loadDay(startDate, endDate)
        return records
    }
}

package com.cydalin.geo.ui.history.footprint

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydalin.geo.core.network.bean.FootPrintCacheBean
import com.cydalin.geo.core.network.bean.HistoryReportBean
import app.log.AppEnvironment
import app.log.KLog
import app.util.BackgroundExecutor
import java.io.File
import java.util.Calendar

class FootPrintCache(private val mContext: Context, private val circleId: String, private val memberId: String) {

    /**
     * Posts the merge and the load-finished step onto the main looper, so the load path changes
     * cacheMap and the flags on that thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keyed by the query time given to saveReport; the file holds this whole map and is rewritten
     * from it on each write.
     */
    private val cacheMap = mutableMapOf<Long, FootPrintCacheBean>()

    /**
     * Stays true from loadCache until onLoadFinished runs, so that saveReport defers file writes
     * during that time.
     */
    private var loading = false

    /**
     * Records a save made while loading, so the file is written once after the merge instead of
     * being overwritten before older entries are read back.
     */
    private var pendingSave = false

    private fun getCacheFilePath(): String {
        // One file per circle and member pair, named "<circleId>-<memberId>" inside the footprint
        // folder.
        return getFootPrintDir().absolutePath + "/" + circleId + "-" + memberId
    }

    /**
     * 获取缓存所在的文件夹
     */
    private fun getFootPrintDir() = File(AppEnvironment.getContext().cacheDir.absoluteFile.toString() + "/" + "footprint")

    /**
     * 本地有缓存的数据
     */
    fun getBean(time: Long): FootPrintCacheBean? {
        return cacheMap[time]
    }

    /**
     * Uses the default time zone, for example 15:30:12.250 becomes 00:00:00.000 of the same day.
     */
    private fun startOfDay(timeInMillis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }


    /**
     * 加载最近缓存的文件
     */
    fun loadCache() {

        val startMillis = System.currentTimeMillis()

        KLog.debug("FootPrintCache load cache start")

        loading = true

        BackgroundExecutor.runInBackground {

            val cacheText = FileStorage.getInstance().read(getCacheFilePath())

            try {
                val map = Gson().fromJson<Map<Long, FootPrintCacheBean>>(cacheText, object : TypeToken<Map<Long, FootPrintCacheBean>>() {}.type)

                if (map != null) {

                    handler.post {

                        // 31 days is 2,678,400,000 ms; file entries keyed older than that are
                        // dropped.
                        val time = System.currentTimeMillis() - 31 * 24 * 60 * 60 * 1000L

                        for (entry in map) {
                            // 把一个月内的数据保存到内存
                            if (entry.key > time && !cacheMap.containsKey(entry.key)) {
                                cacheMap[entry.key] = entry.value
                            }
                        }

                        KLog.debug("FootPrintCache load cache success " + (System.currentTimeMillis() - startMillis) + " size=" + map.keys.size)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Posted after the merge, so on the same looper it runs after it, and it also runs
            // when parsing fails, so loading always clears.
            handler.post { onLoadFinished() }
        }
    }

    private fun onLoadFinished() {
        loading = false
        if (pendingSave) {
            pendingSave = false
            writeCache()
        }
    }

    /**
     * 保存足迹出来的结果
     */
    fun saveReport(time: Long, historyBean: HistoryReportBean) {
        val gson = Gson()
        val bean = FootPrintCacheBean()
        bean.lastTime = System.currentTimeMillis()
        bean.historyReportBean = historyBean
        // 查询的日期早于今天，说明当天的数据已经完整
        val weekStartTime = startOfDay(System.currentTimeMillis())
        // A query time from yesterday is below today's midnight, so isAll is true; any time from
        // today gives false.
        bean.isAll = weekStartTime > time
        val json = gson.toJson(historyBean)
        KLog.debug("json=" + json.length)
        cacheMap[time] = bean
        if (loading) {
            pendingSave = true
            return
        }
        writeCache()
    }

    private fun writeCache() {
        // Serializes the map on the calling thread, so the background write gets a fixed snapshot.
        val s = Gson().toJson(cacheMap)

        val footPrintDir = getFootPrintDir()
        if (!footPrintDir.exists()) {
            footPrintDir.mkdir()
        }
        val path = getCacheFilePath()

        BackgroundExecutor.runInBackground {
            FileStorage.getInstance().write(s, path)
        }
    }


}

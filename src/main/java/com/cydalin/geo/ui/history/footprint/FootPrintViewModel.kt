/*
 * Loads one member's footprint for a day, from a per-circle and per-member cache or from the
 * server, and publishes the decrypted place points and drive reports. loadHistory must run first,
 * because it sets the lateinit circle and member ids and creates the cache. requestByDay or
 * requestHistory then applies any cached bean and, unless that bean is complete or fresh, fetches
 * and caches a new report. applyHistory keeps only data at or after startTime, replaces timePlaces
 * and driveData, and posts the places. The requesting flag turns away overlapping requests.
 */
package com.cydalin.geo.ui.history.footprint

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.json.CipherHelper
import app.log.KLog
import app.util.BackgroundExecutor
import app.util.DateUtils2
import com.google.gson.Gson
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.network.DriveApiService
import com.cydalin.geo.core.network.bean.DriveBean
import com.cydalin.geo.core.network.bean.DriveRecordBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.core.network.bean.HistoryReportBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.TimePlace
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import kotlin.math.abs

class FootPrintViewModel(application: Application) : AndroidViewModel(application) {
    private var tag = "HistoryLineViewModel"

    val placesLiveData = MutableLiveData<List<TimePlace>>()
    /**
     * Lower bound applyHistory uses to drop rows and reports from before the requested day; set by
     * loadHistory and requestHistory.
     */
    var startTime = 0L
        private set

    private val timePlaces = ArrayList<TimePlace>()
    val startLiveData = MutableLiveData<String>()
    val endLiveData = MutableLiveData<String>()
    private var loadAll = false
    private lateinit var mCircleId: String
    private lateinit var mMemberId: String

    /**
     * drives and dataList stay index-aligned: each kept report adds exactly one entry to each
     * list.
     */
    val driveData = DriveBean()

    private var footPrintCache: FootPrintCache? = null

    /**
     * Last millisecond of the day containing time in the default time zone, e.g. 09:30 becomes
     * 23:59:59.999 the same day.
     */
    private fun endOfDay(time: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        return calendar.timeInMillis
    }

    /**
     * First millisecond of that same day, e.g. 09:30 becomes 00:00:00.000.
     */
    private fun startOfDay(time: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * mCircleId.toInt() throws if the id is not numeric. Results go to new local lists first, so
     * shared state changes only after all decoding ends. callBack is not invoked here.
     */
    private fun applyHistory(bean: HistoryReportBean, callBack: (Boolean) -> Unit) {

        val places: MutableList<TimePlace> = ArrayList()
        bean.rows?.forEach { d ->
            CipherHelper.decryptJsonTimePlace(
                d.data,
                mCircleId.toInt(),
                TimePlace::class.java
            )?.let {
                // The row time replaces the payload's time, so the startTime filter uses the
                // server row time.
                it.time = d.time
                if (it.time >= startTime) {
                    places.add(it)
                }
            }
        }

        val drives = ArrayList<DriveRecordBean>()
        val driveList = ArrayList<DriveRecordDataBean>()

        bean.report?.forEach {
            // 只加载当前天的路线
            if (it.start_time >= startTime) {
                drives.add(it)
                //解密数据
                CipherHelper.decryptWithCircleKey(it.data, it.circle_id)?.let { origin ->
                    driveList.add(
                        Gson().fromJson(
                            origin,
                            DriveRecordDataBean::class.java
                        )
                    )
                } ?: run {
                    KLog.error("circle key empty=${it.circle_id}")
                    // A placeholder keeps dataList aligned with drives when the circle key cannot
                    // decrypt the report.
                    driveList.add(DriveRecordDataBean())
                }
            }
        }

        timePlaces.clear()
        driveData.drives = ArrayList()
        driveData.dataList = ArrayList()
        timePlaces.addAll(places)
        driveData.drives.addAll(drives)
        driveData.dataList.addAll(driveList)

        placesLiveData.postValue(timePlaces)
    }

    /**
     * Reads the cache for this circle and member. requestHistory needs the ids and cache set here.
     */
    fun loadHistory(circleId: String, memberId: String, loadAll: Boolean, start: Long) {
        this.loadAll = loadAll
        this.mCircleId = circleId
        this.mMemberId = memberId
        this.driveData.drives = ArrayList()
        this.driveData.dataList = ArrayList()
        this.startTime = start
        footPrintCache =
            FootPrintCache(getApplication(), circleId, memberId).apply { this.loadCache() }
    }

    private var requesting = false

    private val disposables = CompositeDisposable()

    /**
     * Returns false at once while a request is in flight. A cached bean is always applied first.
     * The network is skipped when the bean isAll or was saved under 60000 ms ago: a bean saved 30
     * s ago ends here, while one saved 2 minutes ago is shown and then refreshed from the server.
     */
    fun requestHistory(start: Long, end: Long, callBack: (Boolean) -> Unit) {
        if (requesting) {
            callBack.invoke(false)
            return
        }
        this.startTime = start
        KLog.info("FootPrintCache requestHistory ")
        requesting = true
        startLiveData.postValue(DateUtils2.formatRelativeDay(getApplication(), startTime))
        endLiveData.postValue(DateUtils2.weekdayName(getApplication(), startTime))

        footPrintCache?.getBean(start)?.apply {
            // abs makes a saved time in the future count by its distance from now.
            val lastTime = abs(System.currentTimeMillis() - this.lastTime)
            KLog.debug("FootPrintCache isAll=${this.isAll} interval=${lastTime}")
            applyHistory(historyReportBean, callBack)
            if (this.isAll || lastTime < 60000) {
                // 全部加载完
                requesting = false
                callBack.invoke(true)
                return
            }
        }

        // LinkedHashMap sends the query fields in insertion order.
        val hashMap: HashMap<String, String> = LinkedHashMap<String, String>()
        hashMap["uid"] = mMemberId
        hashMap["start_time"] = start.toString()
        hashMap["end_time"] = end.toString()
        hashMap["is_footprint"] = "1"
        val historyByCircle =
            DriveApiService.Builder.getApiServer()
                .requestCircleHistoryLineFilter(mCircleId, hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // Both consumers run on the main thread. Only code 0 counts as success, and then the
        // report is cached under start before it is applied.
        disposables.add(historyByCircle.subscribe(
            Consumer<ResponseBean<HistoryReportBean>> {
                if (it.code == 0) {
                    KLog.info("historyBean.rows=${it.data.rows?.size} report=${it.data.report?.size}")

                    footPrintCache?.saveReport(start, it.data)
                    applyHistory(it.data, callBack)
                    requesting = false
                    callBack(true)
                } else {
                    requesting = false
                    callBack(false)
                }
            },
            Consumer<Throwable> {
                requesting = false
                val bean = ApiErrorHandler.handleErrorWithBody(it, true)
                KLog.info(bean.toString())
                KLog.error(it.localizedMessage)
                callBack(false)
                // The failure callback has already run; the circle code upload for this error code
                // happens off the main thread.
                if (bean.code == 30109) {
                    BackgroundExecutor.runInBackground {
                        CircleKeyHandle.uploadCircleCodeIfPresent(mCircleId.toInt())
                    }
                }
            }
        ))

    }

    override fun onCleared() {
        // Disposing pending requests stops their consumers from touching this ViewModel after it
        // is cleared.
        disposables.clear()
        super.onCleared()
    }

    /**
     * Clears the previous day's data, then requests the whole local day; observers see new data
     * only when applyHistory posts.
     */
    fun requestByDay(time: Long, callBack: (Boolean) -> Unit) {
        timePlaces.clear()
        driveData.drives = ArrayList()
        driveData.dataList = ArrayList()
        requestHistory(startOfDay(time), endOfDay(time), callBack)
    }
}

/*
 * Loads one member's history in one circle from the drive API, page by page. It decrypts footprint
 * points and drive reports and keeps only those at or after a start time. setup must run before
 * any request, because it assigns the lateinit ids and the start time. reload clears everything
 * accumulated and fetches the first page, and loadMore follows the stored next_pk cursor. A
 * loading flag turns away overlapping calls, results build up in places and driveBean, and places
 * is posted to liveData after each successful page.
 */
package com.cydalin.geo.ui.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.DriveApiService
import com.cydalin.geo.core.network.bean.DriveBean
import com.cydalin.geo.core.network.bean.DriveRecordBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.core.network.bean.TimePlace
import app.json.CipherHelper
import app.log.KLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HistoryReportViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "HistoryReportViewModel"
    private lateinit var mMemberId:String
    private lateinit var mCircleId:String
    private var startTime:Long = 0
    val isLoading: Boolean
        get() {
            return loading
        }
    /**
     * Set when a request starts and cleared on every way it finishes: success, non-zero code or
     * error. While it is set, reload and requestHistory answer false at once.
     */
    private var loading = false
    val liveData: MutableLiveData<List<TimePlace>> = MutableLiveData()
    private val places: MutableList<TimePlace> = ArrayList()
    /**
     * Cursor taken from the last response's next_pk. Empty means no page has been loaded yet, or
     * no further page should be fetched.
     */
    var nextPage: String = ""
        private set
    val driveBean = DriveBean()


    /**
     * mCircleId must parse as an integer, since every decryption call below converts it with
     * toInt. This resets the drive lists but leaves places as it is.
     */
    fun setup(circleId:String, memberId:String, startTime:Long) {
        this.mCircleId = circleId
        this.mMemberId = memberId
        this.driveBean.drives = ArrayList()
        this.driveBean.dataList = ArrayList()
        this.startTime = startTime
    }

    /**
     * Refused while a request is in flight, so a reload never mixes with an older page's results.
     */
    fun reload(callBack: (Boolean) -> Unit) {
        if (loading) {
            callBack(false)
            return
        }
        places.clear()
        driveBean.drives = ArrayList()
        driveBean.dataList = ArrayList()
        nextPage = ""
        requestHistory("", callBack)
    }

    /**
     * The nextPage parameter picks the page to request, while the nextPage field decides whether
     * the response counts as the first page. reload and loadMore keep the two equal.
     */
    fun requestHistory(nextPage: String, callBack: (Boolean) -> Unit) {
        if (loading) {
            callBack(false)
            return
        }

        KLog.info("requestHistory mNextPage=${this.nextPage} ")

        loading = true

        val map: MutableMap<String, String> = LinkedHashMap()
        map["uid"] = mMemberId
        // Leaving out next_pk asks the server for the first page.
        if (nextPage.isNotEmpty()) {
            map["next_pk"] = nextPage
        }
        map["is_footprint"] = "1"

        DriveApiService.Builder.getApiServer().requestCircleHistoryReportFilter(mCircleId, map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.code == 0) {
                    val historyBean = it.data
                    KLog.info("mNextPage=${this@HistoryReportViewModel.nextPage} historyBean.rows=" + historyBean.rows?.size)

                    val placesToAdd: MutableList<TimePlace> = ArrayList()

                    // the real-time position is only prepended to the first page
                    if (this@HistoryReportViewModel.nextPage.isEmpty()) {
                        // The decrypted point takes the timestamp of the real_time wrapper rather
                        // than any timestamp of its own. A point that fails to decrypt is skipped.
                        historyBean.real_time?.apply realTime@{
                            var place = CipherHelper.decryptJsonTimePlace(
                                this.data,
                                mCircleId.toInt(),
                                TimePlace::class.java
                            )
                            place?.apply {
                                this.time = this@realTime.time
                                placesToAdd.add(this)
                            }
                        }
                    }

                    // Set when any point or report is older than startTime. For example, with
                    // startTime 1000, rows timed 1500 and 900 keep only 1500, and paging stops
                    // after this page.
                    var needFilter = false
                    historyBean.rows?.apply {
                        for (bean in this) {
                            val place = CipherHelper.decryptJsonTimePlace(bean.data, mCircleId.toInt(), TimePlace::class.java)
                            // Rows that fail to decrypt are dropped without affecting needFilter.
                            if (place == null) {
                                continue
                            }

                            place.time = bean.time
                            if(place.time < startTime) {
                                needFilter = true
                                continue
                            }

                            placesToAdd.add(place)
                        }
                    }
                    val driveList:MutableList<DriveRecordBean> = ArrayList()
                    val dataList:MutableList<DriveRecordDataBean> = ArrayList()
                    val reports: MutableList<DriveRecordBean>? = it.data.report
                    reports?.also {
                        for (item in reports) {
                            if(item.start_time < startTime) {
                                needFilter = true
                                continue
                            }

                            // The report is added before its payload is decrypted, so dataList
                            // gets an entry either way.
                            driveList.add(item)
                            val key = item.circle_id
                            // Each report is decrypted with the key for its own circle_id, not
                            // with mCircleId.
                            val driveDataJson = CipherHelper.decryptWithCircleKey(item.data, key)
                            if (driveDataJson != null) {
                                val driveDataBean =
                                    Gson().fromJson(driveDataJson, DriveRecordDataBean::class.java)
                                dataList.add(driveDataBean)
                            } else {
                                KLog.error("circle key empty=" + item.circle_id)
                                // This empty placeholder keeps dataList index-aligned with drives.
                                dataList.add(DriveRecordDataBean())
                            }
                        }
                    }
                    // The page is merged into the accumulated state only after all of its entries
                    // have been processed.
                    places.addAll(placesToAdd)
                    driveBean.drives.addAll(driveList)
                    driveBean.dataList.addAll(dataList)
                    this@HistoryReportViewModel.nextPage = historyBean.next_pk

                    // entries older than the start time were reached, so stop paging
                    if(needFilter) {
                        this@HistoryReportViewModel.nextPage = ""
                    }

                    // The accumulated list itself is posted, so observers see every page loaded so
                    // far.
                    liveData.postValue(places)
                    loading = false

                    callBack(true)
                } else {
                    // With a non-zero code nothing is merged and the cursor stays unchanged, so
                    // loadMore would request the same page again.
                    loading = false
                    callBack(false)
                }
            }, {
                // On a network or parse error the flag is cleared first, so a later call can
                // retry.
                loading = false
                val error = ApiErrorHandler.handleErrorWithBody(it, true)
                KLog.info(error.toString())
                KLog.error(it.localizedMessage)
                callBack(false)
            })
    }

    /**
     * Does nothing, and never calls callBack, when the cursor is empty or when nothing has been
     * loaded yet.
     */
    fun loadMore(callBack: (Boolean) -> Unit) {
        if (nextPage.isNotEmpty()) {
            if (places.isEmpty() && driveBean.drives.isEmpty()) {
                return
            }
            requestHistory(nextPage, callBack)
        }
    }
}

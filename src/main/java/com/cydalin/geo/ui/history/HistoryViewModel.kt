/*
 * Loads one member's place history for a single calendar day and publishes it through LiveData.
 * setCircleAndMember must run before loadDay, because the lateinit circleId and memberId are read
 * when the request is built. loadDay turns a timestamp into that day's bounds, and loadPlaces
 * posts the labels and sends the request on the io scheduler. handleResponse then decrypts each
 * entry into a TimePlace on the main thread. Pending requests are held in a CompositeDisposable,
 * which onCleared clears.
 */
package com.cydalin.geo.ui.history

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import app.log.KLog as DebugLog
import app.util.DateUtils2
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.api.NetworkClient
import app.json.CipherHelper
import com.cydalin.geo.core.network.bean.HistoryBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.TimePlace

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var circleId: String
    private lateinit var memberId: String

    /**
     * Start of the most recently requested day. It is set before the request is sent, so it
     * changes even when the request fails.
     */
    var startTime = 0L
        private set

    val dateLabelLiveData = MutableLiveData<String>()
    val weekLabelLiveData = MutableLiveData<String>()
    val placesLiveData = MutableLiveData<List<TimePlace>>()

    private val disposables = CompositeDisposable()

    companion object {
        private fun handleResponse(model: HistoryViewModel, callBack: (isSuccess: Boolean) -> Unit, startTime: Long, endTime: Long, response: ResponseBean) {
            // Only code 0 counts as success. Any other code calls back false and leaves
            // placesLiveData unchanged.
            if(response.code == 0) {
                val data = response.data as HistoryBean

                val allPlaces = mutableListOf<TimePlace>()

                // The real-time position only counts if it lies within the requested range
                data.real_time?.let {
                    // Both bounds are inclusive, which matches endOfDay ending at 23:59:59.999.
                    if (startTime <= it.time && it.time <= endTime) {
                        // circleId must parse as an Int or toInt throws. An entry whose decryption
                        // yields null is left out, and a decrypted one takes the time of its outer
                        // record.
                        CipherHelper.decryptJsonTimePlace(it.data, model.circleId.toInt(), TimePlace::class.java)
                            ?.let { m ->
                                m.time = it.time
                                allPlaces.add(m)
                            }
                    }
                }
                // Rows come after the real-time entry, in response order, and each one is handled
                // the same way.
                data.rows?.forEach {
                    CipherHelper.decryptJsonTimePlace(it.data, model.circleId.toInt(), TimePlace::class.java)
                        ?.let { m ->
                            m.time = it.time
                            allPlaces.add(m)
                        }
                }

                model.placesLiveData.postValue(allPlaces)
                callBack(true)
                DebugLog.info(allPlaces.toString())
            } else {
                callBack(false)
            }
        }

        private fun handleError(callBack:(isSuccess: Boolean) -> Unit, throwable: Throwable) {
            DebugLog.info(ApiErrorHandler.handleErrorWithBody(throwable, true).toString())
            DebugLog.error(throwable.localizedMessage)
            callBack(false)
        }
    }

    fun setCircleAndMember(cid: String, memId: String) {
        circleId = cid
        memberId = memId
    }

    /**
     * Uses the default time zone, so 14:30 maps to 00:00:00.000 of the same day and endOfDay maps
     * it to 23:59:59.999.
     */
    private fun startOfDay(time: Long): Long {
        val of: Calendar = Calendar.getInstance()
        of.timeInMillis = time
        of[Calendar.HOUR_OF_DAY] = 0
        of[Calendar.MINUTE] = 0
        of[Calendar.SECOND] = 0
        of[Calendar.MILLISECOND] = 0
        return of.timeInMillis
    }

    private fun endOfDay(time: Long): Long {
        val of: Calendar = Calendar.getInstance()
        of.timeInMillis = time
        of[Calendar.HOUR_OF_DAY] = 23
        of[Calendar.MINUTE] = 59
        of[Calendar.SECOND] = 59
        of[Calendar.MILLISECOND] = 999
        return of.timeInMillis
    }

    private fun loadPlaces(st: Long, et: Long, callBack: (isSuccess: Boolean) -> Unit) {
        startTime = st
        // The labels are posted before the request, so they show the requested day even if loading
        // fails.
        dateLabelLiveData.postValue(DateUtils2.formatRelativeDay(getApplication(), startTime))
        weekLabelLiveData.postValue(DateUtils2.weekdayName(getApplication(), startTime))

        val model = this
        val params = mutableMapOf<String, String?>()

        DebugLog.info(DateUtils2.formatDateTimeFull(st) + " - " + DateUtils2.formatDateTimeFull(et))
        params["uid"] = memberId
        params["start_time"] = st.toString()
        params["end_time"] = et.toString()
        // Adding the subscription to disposables lets onCleared drop it. Results and errors arrive
        // on the main thread.
        disposables.add(NetworkClient.getInstance().getHistory(circleId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleResponse(model, callBack, st, et, it)
            }, {
                handleError(callBack, it)
            }))
    }

    fun loadDay(time: Long, callBack: (isSuccess: Boolean) -> Unit) {
        // Any time within a day loads that whole day.
        loadPlaces(startOfDay(time), endOfDay(time), callBack)
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}

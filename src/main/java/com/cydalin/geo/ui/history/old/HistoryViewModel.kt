/*
 * Loads one member's location history for a single day and exposes it through LiveData.
 * loadHistory turns a timestamp into that day's local start and end. requestHistory then publishes
 * the date labels, cancels any request still running, and fetches the points for the ids given to
 * setIds. setIds must be called first, since both ids are lateinit. Each encrypted record is
 * decrypted with the circle id and collected into placesLiveData, and the caller's callback
 * reports success or failure.
 */
package com.cydalin.geo.ui.history.old

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.TimePlace
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import app.json.CipherHelper
import app.log.KLog
import app.util.DateUtils2

class HistoryViewModel(application: Application) : AndroidViewModel(application) {


    private lateinit var mCircleId: String
    private lateinit var mMemberId: String
    /**
     * Start of the last requested day. It is set before the request is made, so the labels show
     * that day even if the request fails.
     */
    var startTime = 0L
        private set
    val dateLiveData = MutableLiveData<String>()
    val timeLiveData = MutableLiveData<String>()
    val placesLiveData = MutableLiveData<List<TimePlace>>()
    private var mDisposable: Disposable? = null


    /**
     * Midnight at the start of the given instant's day, in the device's default time zone.
     */
    private fun startOfDay(date: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    /**
     * Last millisecond of that day, so the range from start to end covers the whole day
     * inclusively.
     */
    private fun endOfDay(date: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        return calendar.timeInMillis
    }


    @SuppressLint("CheckResult")
    private fun requestHistory(startTime: Long, endTime: Long, callBack: (Boolean) -> Unit) {
        this.startTime = startTime
        dateLiveData.postValue(DateUtils2.formatRelativeDay(getApplication(), this.startTime))
        timeLiveData.postValue(DateUtils2.weekdayName(getApplication(), this.startTime))
        val options = mutableMapOf<String, String>()
        KLog.info("${DateUtils2.formatDateTimeFull(startTime)} - ${DateUtils2.formatDateTimeFull(endTime)}")
        options["uid"] = mMemberId
        options["start_time"] = startTime.toString()
        options["end_time"] = endTime.toString()
        // Disposing the previous subscription means that only the latest day's response reaches
        // placesLiveData when days are switched quickly.
        mDisposable?.dispose()
        mDisposable = ApiService.Builder.getApiServer()
            .requestCircleHistory(mCircleId, options)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                if (bean.code == 0) {
                    val data = bean.data

                    val places = mutableListOf<TimePlace>()


                    val currentLocation = data.real_time
                    // The live position is kept only when its time falls inside the requested
                    // range, and it goes first in the list, ahead of the rows.
                    if (currentLocation != null && currentLocation.time in startTime..endTime) {
                        val currentPlace =
                            CipherHelper.decryptJsonTimePlace(currentLocation.data, mCircleId.toInt(), TimePlace::class.java)
                        // A null decryption result is skipped rather than added.
                        if (currentPlace != null) {
                            // The time comes from the envelope and overwrites whatever the
                            // decrypted payload held. The rows below are handled the same way.
                            currentPlace.time = currentLocation.time
                            places.add(currentPlace)
                        }
                    }

                    val list = data.rows
                    if (list != null) {
                        for (item in list) {
                            val place = CipherHelper.decryptJsonTimePlace(item.data, mCircleId.toInt(), TimePlace::class.java)
                            if (place != null) {
                                place.time = item.time
                                places.add(place)
                            }
                        }
                    }

                    // postValue defers delivery, so the callback below runs before observers may
                    // have received the new list.
                    placesLiveData.postValue(places)
                    callBack.invoke(true)
                    KLog.info(places.toString())
                } else {
                    // On a non-zero code, placesLiveData keeps its previous value.
                    callBack.invoke(false)
                }
            }, { error ->
                KLog.info(ApiErrorHandler.handleErrorWithBody(error, true).toString())
                KLog.error(error.localizedMessage)
                callBack.invoke(false)
            })
    }


    fun loadHistory(date: Long, callBack: (Boolean) -> Unit) {
        val sTime = startOfDay(date)
        val eTime = endOfDay(date)
        requestHistory(sTime, eTime, callBack)
    }


    /**
     * Must be called before loadHistory. The circle id is also converted to an Int and passed to
     * decryption for every record.
     */
    fun setIds(circleId: String, memberId: String) {
        this.mCircleId = circleId
        this.mMemberId = memberId
    }

    /**
     * Cancels any in-flight request so its callback does not run after the view model is cleared.
     */
    override fun onCleared() {
        mDisposable?.dispose()
        super.onCleared()
    }

}

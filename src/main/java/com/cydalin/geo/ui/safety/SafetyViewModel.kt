/*
 * Fetches a circle's driving report for a time range and publishes it through LiveData, telling a
 * callback whether the request succeeded.
 */
package com.cydalin.geo.ui.safety

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.log.KLog
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.DriveApiService
import com.cydalin.geo.core.network.bean.DriveReportBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SafetyViewModel(application: Application) : AndroidViewModel(application) {
    private var reportData = MutableLiveData<DriveReportBean?>()
    private var status = MutableLiveData<Any>()

    fun getReport(): LiveData<DriveReportBean?> {
        return reportData
    }

    fun requestDriveReport(startTime: Long, endTime: Long, circleId: Int, callBack: (isSuccess: Boolean) -> Unit) {
        val map: MutableMap<String, String> = LinkedHashMap()
        map.put("circle_id", "${circleId}")
        map.put("start_time", "${startTime}")
        map.put("end_time", "${endTime}")
        // The request runs on the RxJava io scheduler and its result is handled on the main
        // thread.
        val disposable = DriveApiService.Builder.getApiServer().requestCircleDriveReport(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                // 请求成功
                if (res.code == 0) {
                    // Only code 0 replaces the report; any other code leaves the previous report
                    // in place and the callback gets false.
                    reportData.postValue(res.data)
                }
                callBack.invoke(res.code == 0)
                KLog.info(res.toString())
            }, { throwable ->
                // 请求失败
                val errorModel = ApiErrorHandler.handleError(throwable)
                // On a thrown error the callback gets false and reportData keeps its last value.
                callBack.invoke(false)
                KLog.info(errorModel.toString())
                KLog.error(throwable.localizedMessage)
            })
    }


}

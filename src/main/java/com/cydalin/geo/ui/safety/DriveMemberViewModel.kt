/*
 * Fetches one member's drive records in a circle for a time range and shares the response through
 * LiveData. requestMemberDrive builds the request parameters, runs the call on the io scheduler
 * and handles the reply on the main thread. On a zero code, each encrypted record is decrypted
 * with its circle key and parsed into a detail bean. The callback gets true for any reply and
 * false only when the stream errors.
 */
package com.cydalin.geo.ui.safety

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.json.CipherHelper
import app.log.KLog
import com.google.gson.Gson
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.DriveApiService
import com.cydalin.geo.core.network.bean.DriveBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.LinkedHashMap

class DriveMemberViewModel(application: Application) : AndroidViewModel(application) {

    private val driveData = MutableLiveData<DriveBean>()

    fun getDriveData(): LiveData<DriveBean> {
        return driveData
    }

    fun requestMemberDrive(
        startTime: Long,
        endTime: Long,
        circleId: Int,
        uid: Int,
        type: Int? = null,
        callBack: (Boolean) -> Unit
    ) {
        val paramsMap: MutableMap<String, String> = LinkedHashMap()
        paramsMap["circle_id"] = circleId.toString()
        paramsMap["start_time"] = startTime.toString()
        paramsMap["uid"] = uid.toString()
        paramsMap["end_time"] = endTime.toString()
        // The type key is sent only when a type is given.
        type?.let {
            paramsMap["type"] = type.toString()
        }
        val bean = DriveApiService.Builder.getApiServer().requestCircleDrive(paramsMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        bean.subscribe(Consumer {
            if (it.code == 0) {
                // postValue runs on a later main-thread pass, so observers get this same object
                // after the loop below has filled dataList.
                driveData.postValue(it.data)
                it.data.dataList = ArrayList()
                // Each record is decrypted with its circle's key; records that cannot be decrypted get an empty entry
                for (bean in (it.data.drives ?: emptyList())) {
                    val decryptWithCircleKey =
                        CipherHelper.decryptWithCircleKey(bean.data, bean.circle_id)
                    if (decryptWithCircleKey != null) {
                        val detailBean = Gson().fromJson(
                            decryptWithCircleKey,
                            DriveRecordDataBean::class.java
                        )
                        it.data.dataList.add(detailBean)
                    } else {
                        KLog.error("circle key empty=${bean.circle_id}")
                        // The placeholder keeps dataList index-aligned with drives, so three
                        // drives always give three entries.
                        it.data.dataList.add(DriveRecordDataBean())
                    }
                }
            }
            // This is true even when the code is nonzero and no records were processed.
            callBack.invoke(true)
            KLog.info("$it")

        }, Consumer {
            // This runs for network failures and for exceptions thrown inside the success
            // consumer, such as a Gson parse error.
            val responseBean = ApiErrorHandler.handleError(it)
            callBack.invoke(false)
            KLog.info("$responseBean")
            KLog.error("${it.localizedMessage}")
        })
    }
}

/*
 * Fetches the user's geofence list from the server, decrypts each fence, and hands the readable
 * ones to GeoFenceEventMonitor. The request runs on the IO scheduler and the result arrives on the
 * main thread, so the monitor update happens there.
 */
package com.cydalin.geo.core.geofence

import app.log.AppEnvironment
import app.log.KLog
import com.google.gson.Gson
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.GeofenceBean
import com.cydalin.geo.core.network.bean.GeofencePlace
import com.cydalin.geo.core.network.bean.ResponseBean
import app.json.CipherHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object GeoFencingManager {

    fun refreshGeofenceList() {
        val observable =
            GeofenceApiService.Builder.getApiServer().getMyGeofenceList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        observable.subscribe({ responseBean: ResponseBean<MutableList<GeofenceBean>> ->
            val fenceList = responseBean.data

            // Only fences whose data decrypts are collected. If the response data is null, this
            // list stays empty and the monitor still receives an empty list.
            val clearList: MutableList<GeofenceBean> = ArrayList()
            fenceList?.forEach { it ->
                val cleartext: String? =
                    CipherHelper.decryptWithCircleKey(it.fence_data, it.circle_id)
                if (cleartext != null) {
                    val itemBeanPlace = Gson().fromJson(cleartext, GeofencePlace::class.java)
                    it.place = itemBeanPlace
                    clearList.add(it)
                } else {
                    // A fence whose decryption yields null is logged and skipped instead of
                    // failing the whole refresh.
                    KLog.error("geo_event_config", "circle key empty=" + it.circle_id)
                }
            }

            GeoFenceEventMonitor.getInstance()
                .updateGeoFence(clearList, AppEnvironment.getContext())
        },
            { t: Throwable ->
                val errorBean: ResponseBean<*> =
                    ApiErrorHandler.handleErrorWithBody(t, false)
                // On a request error updateGeoFence is not called; the error is only logged.
                KLog.info(errorBean.toString())
                KLog.error(t.localizedMessage)
            })
    }
}

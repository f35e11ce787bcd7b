/*
 * Holds the current circle's geofence list for the UI and keeps it in step with the server. The
 * list request decrypts each fence's data into a place and publishes the fences with type 1 first.
 * Deleting a fence removes it on the server, then drops it from the published list, and the point
 * lookup searches that list. Requests run on the io scheduler and results are handled on the main
 * thread.
 */
package com.cydalin.geo.ui.geofence

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import app.json.CipherHelper
import app.log.KLog
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.GeofenceBean
import com.cydalin.geo.core.network.bean.GeofencePlace
import com.cydalin.geo.core.network.bean.ResponseBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class GeofenceViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Only this class writes to it; observers get the read-only view from getGeofences.
     */
    private val geofenceListLiveData: MutableLiveData<List<GeofenceBean>> = MutableLiveData()

    fun getGeofences(): LiveData<List<GeofenceBean>> {
        return geofenceListLiveData
    }
    /**
     * 删除电子围栏
     */
    fun deleteGeofence(geofenceBean: GeofenceBean, callBack: GeofenceCallback?) {
        val apiServer = GeofenceApiService.Builder.getApiServer()
        val observable = apiServer
            .deleteGeofence(geofenceBean.id.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // The published list changes only when the server returns code 0; any other code or an
        // error is only logged.
        observable.subscribe(Consumer { responseBean: ResponseBean<String?> ->
            if (responseBean.code == 0) {
                // A new list is built instead of changing the current one, so observers receive a
                // new value. remove matches the deleted fence by GeofenceBean equality.
                val arrayList = ArrayList<GeofenceBean>()
                arrayList.addAll(geofenceListLiveData.value!!)
                arrayList.remove(geofenceBean)
                geofenceListLiveData.postValue(arrayList)
            }
            KLog.info(responseBean.toString())
        }, Consumer { throwable: Throwable ->
            KLog.info(ApiErrorHandler.handleError(throwable).toString())
            KLog.error(throwable.localizedMessage)
        })
    }

    /**
     * Returns the first fence, in list order, whose centre is within min(50, radius) metres of the
     * point, or null if there is none. For example, a radius of 200 gives a 50 m limit and a
     * radius of 30 gives a 30 m limit.
     */
    fun findFenceContaining(lat: Double, lng: Double): GeofenceBean? {
        if (getGeofences().value != null) {
            for (bean in getGeofences().value!!) {
                if (bean?.place != null) {
                    val dst = Location("")
                    dst.latitude = lat
                    dst.longitude = lng
                    val src = Location("")
                    src.latitude = bean.place.latitude
                    src.longitude = bean.place.longitude
                    //在电子围栏范围内
                    if (dst.distanceTo(src) <= Math.min(50, bean.radius)) {
                        return bean
                    }
                }
            }
        }
        return null
    }

    fun requestGeofenceList(callBack: GeofenceCallback?) {
        val apiServer = GeofenceApiService.Builder.getApiServer()
        val map = mutableMapOf<String, String>()
        // The list is requested for whichever circle is current when this is called.
        map["circle_id"] = CircleCacheManager.instance.curCircleId.toString()
        val observable = apiServer.getGeofenceList(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(Consumer<ResponseBean<List<GeofenceBean>>> { responseBean: ResponseBean<List<GeofenceBean>> ->
            if (responseBean.code == 0) {
                if (responseBean.data == null) {
                    // A null payload still publishes an empty list, so observers drop fences they
                    // already show.
                    geofenceListLiveData.postValue(emptyList())
                } else {
                    val fenceChipCompariable = ArrayList<GeofenceBean>()
                    val fenceHomeWorkCompariable = ArrayList<GeofenceBean>()
                    for (fenceBean in responseBean.data!!) {
                        // fence_data is decrypted with the current circle's key and parsed as JSON
                        // into the place that findFenceContaining uses.
                        val fenceDataJson = CipherHelper.decryptWithCircleKey(fenceBean.fence_data, CircleCacheManager.instance.curCircleId)
                        fenceBean.place = Gson().fromJson(fenceDataJson, GeofencePlace::class.java)
                        if (fenceBean.fence_type == 1) {
                            fenceHomeWorkCompariable.add(fenceBean)
                        } else {
                            fenceChipCompariable.add(fenceBean)
                        }
                    }
                    // Type 1 fences come first, then all others, and each group keeps server
                    // order. For example, types [0,1,0,1] become [1,1,0,0].
                    fenceHomeWorkCompariable.addAll(fenceChipCompariable)
                    geofenceListLiveData.postValue(fenceHomeWorkCompariable)
                }
            }
            KLog.info("notification", responseBean.toString())
        }, Consumer { throwable: Throwable ->
            KLog.info("notification", ApiErrorHandler.handleError(throwable).toString())
            KLog.error(throwable.localizedMessage)
        })
    }

     interface GeofenceCallback {
    }
}

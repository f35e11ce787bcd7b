/*
 * Queues geofence transitions that differ from the last one stored for the same fence, persists
 * the queue as JSON in shared preferences and posts it to the server with a debounce.
 * uploadGeoFenceInfo compares each event with the stored state per fence id, records analytics for
 * changes and passes changed events to uploadPostGeoFenceBlock, which appends them, caps the queue
 * and saves it. Both end branches lead to tryUploadLocationList, which loads the saved queue once
 * and reposts a delayed upload on the main looper. uploadLocationList then sends a snapshot and
 * removes those items only after a success code.
 */
package com.cydalin.geo.core.geofence

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.location.Geofence
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.log.AppEnvironment
import app.log.KLog
import app.util.PrefsStore
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.GeofenceEventBean
import com.cydalin.geo.core.network.bean.ResponseBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList

/**
 * 行为触发围栏触发后，上报Geofence触发的动作（进，出）
 */
object GeoFenceInfoUploader {
    /**
     * Pending events, oldest first; guarded by synchronized blocks on itself and saved to
     * preferences after each change.
     */
    private val mList: MutableList<GeofenceEventBean> = LinkedList()
    /**
     * Set by whichever of uploadPostGeoFenceBlock or tryUploadLocationList runs first, so the
     * saved queue is loaded once and ahead of new events.
     */
    private var isInit = false
    private const val TAG = "geo_event_upload"

    /**
     * Set and cleared on the main thread, where the runnable and both subscribers run.
     */
    private var uploading = false
    private const val MAX_COUNT = 100
    private const val KEY = "cache_list"
    private val mHandler = Handler(Looper.getMainLooper())

    private const val KEY_SHARE_NAME = "geofence_event_cache"
    private var tinyDB: PrefsStore? = null
    private const val KEY_LAST_TIME = "KEY_LAST_TIME"

    /**
     * Returns null for a null context, nothing stored or JSON that fails to parse; creates tinyDB
     * on first use.
     */
    private fun getCacheList(context: Context?): List<GeofenceEventBean>? {
        if (context == null) return null
        if (tinyDB == null) {
            tinyDB = PrefsStore(context, KEY_SHARE_NAME)
        }
        val json = tinyDB!!.getString(KEY)
        return try {
            if (!TextUtils.isEmpty(json)) {
                Gson().fromJson(
                    json,
                    object : TypeToken<List<GeofenceEventBean>>() {}.type
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Taken under the lock, so the request body and the later removeAll refer to the same items
     * even if events are appended meanwhile.
     */
    private val cloneList: List<GeofenceEventBean>
        get() {
            synchronized(mList) {
                val list: MutableList<GeofenceEventBean> = LinkedList()
                list.addAll(mList)
                return list
            }
        }

    /**
     * Needs tinyDB to exist already; getCacheList or uploadGeoFenceInfo create it.
     */
    private fun saveList(entity: List<GeofenceEventBean>) {
        val json = toJson(entity)
        tinyDB!!.putString2(KEY, json)
    }

    private fun toJson(entity: List<GeofenceEventBean>?): String {
        return Gson().toJson(entity)
    }

    private val mUploadRunnable = Runnable {
        uploadLocationList()
    }

    private fun uploadLocationList() {
        if (!AccountManager.getInstanceHolder().isLoggedIn) {
            KLog.error("is not login")
            return
        }
        if (mList.isEmpty()) {
            KLog.info(TAG, "upload geofence history list is empty")
            return
        }
        // Posts a retry 30 s later instead of sending a second request while one is in flight.
        if (uploading) {
            mHandler.removeCallbacks(mUploadRunnable)
            mHandler.postDelayed(mUploadRunnable, 30000)
            KLog.error(TAG, " 30s later try again")
            return
        }
        uploading = true
        val list = cloneList
        KLog.info(TAG, "====GeoFence postGeoFenceList $list")
        val requestBody = HttpParamUtils.getInstance().getPostBody(toJson(list))
        val call = GeofenceApiService.Builder.getApiServer().postGeofenceEvent(requestBody)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // Code 0 removes exactly the sent items, keeping any added during the request, and saves
        // the rest; another code or an error only clears the flag, so items stay queued until the
        // next tryUploadLocationList.
        call.subscribe({ responseBean: ResponseBean<String> ->
            uploading = false
            if (responseBean.code == 0) {
                synchronized(mList) {
                    mList.removeAll(list)
                    saveList(mList)
                }
            }
            KLog.info(responseBean.toString())
        }) { error: Throwable ->
            uploading = false
            KLog.info(ApiErrorHandler.handleErrorWithBody(error, false).toString())
            KLog.error(error.toString())
        }
    }

    private fun uploadPostGeoFenceBlock(context: Context, list: List<GeofenceEventBean>) {
        if (!isInit) {
            isInit = true
            val cacheList = getCacheList(context)
            if (cacheList != null) {
                synchronized(mList) { mList.addAll(cacheList) }
            }
        }
        synchronized(mList) {
            // Drops the oldest to stay at MAX_COUNT: with 100 queued and 3 new events, the three
            // oldest go.
            for (bean in list) {
                mList.add(bean)
                if (mList.size > MAX_COUNT) {
                    KLog.info(TAG, "====GeoFence MAX_COUNT remove")
                    mList.removeAt(0)
                }
            }
            saveList(mList)
        }
        tryUploadLocationList()
    }

    fun tryUploadLocationList() {
        if (!isInit) {
            isInit = true
            val cacheList = getCacheList(AppEnvironment.getContext())
            if (cacheList != null) {
                synchronized(mList) { mList.addAll(cacheList) }
            }
        }

        // Debounce: restart the pending upload
        mHandler.removeCallbacks(mUploadRunnable)
        // The upload then starts on the main thread.
        mHandler.postDelayed(mUploadRunnable, 1000)
    }

    /**
     * 上传触发围栏的触发的动作（进/出）
     *
     * @param context
     * @param list  触发围栏的位置信息（经纬度，半径，触发动作）
     * @param listDistance 当前位置和关注位置的距离(item对item)
     */
    fun uploadGeoFenceInfo(
        context: Context,
        list: List<GeofenceEventBean>,
        listDistance: List<Int>
    ) {
        if (tinyDB == null) {
            tinyDB = PrefsStore(context, KEY_SHARE_NAME)
        }

        // Holds the time of the previous call, whatever its events, and is overwritten before the
        // loop, so the interval below is between calls, not between changes of one fence.
        val lastTime = tinyDB!!.getLong(KEY_LAST_TIME, 0L)
        val thisTime = System.currentTimeMillis()
        tinyDB!!.putLong2(KEY_LAST_TIME, thisTime)
        val changedList: MutableList<GeofenceEventBean> = ArrayList()
        for (i in list.indices) {
            val geoFenceInfo = list[i]
            val ruleId = geoFenceInfo.fence_id.toString()
            val geoFenceTransition: Int = geoFenceInfo.event_type
            KLog.debug(
                TAG,
                "GeoFenceInfo ruleId=$ruleId geoFenceTransition=$geoFenceTransition"
            )
            // An empty id ends the whole call: later events are not examined and no upload is
            // attempted.
            if (TextUtils.isEmpty(ruleId)) {
                return
            }
            // -1 means nothing stored and fails the > 0 test, so a fence's first event is only
            // recorded; stored 1 (enter) then 2 (exit) is reported, 1 then 1 is not.
            val cacheOldState = tinyDB!!.getInt(ruleId, -1)
            tinyDB?.putInt2(ruleId, geoFenceTransition)
            // Any transition other than ENTER, dwell included, is labelled leave.
            if (cacheOldState > 0 && cacheOldState != geoFenceTransition) {
                //缓存的状态存在且变化
                val triggerType =
                    if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) "enter" else "leave"
                AnalyticsTracker.getInstance()
                    .trackEventParams("TriggerPlace", "trigger_type", triggerType)
                changedList.add(geoFenceInfo)

                // Skipped on the very first call, when no previous time is stored.
                if (lastTime > 0) {
                    try {
                        // Read by the same index as list, so listDistance must hold one entry per
                        // event.
                        val distance: Int = listDistance[i]
                        // 触发两次间隔 与触发时候的距离
                        val interval = thisTime - lastTime
                        val geoJson = JSONObject()
                        // Sent in whole seconds: 95,400 ms between calls gives 95.
                        geoJson.put("geo_interval", interval / 1000)
                        geoJson.put("geo_distance", distance)
                        geoJson.put("trigger_type", triggerType)
                        AnalyticsTracker.getInstance().trackEvent("TriggerGeoFence", geoJson)
                        KLog.debug(
                            TAG,
                            "TriggerGeoFence distance=$distance interval=${interval / 1000}"
                        )

                    } catch (e: JSONException) {
                        KLog.error(e.localizedMessage)
                    }
                }
            }
        }
        // Without changes, an already queued backlog can still be sent.
        if (!changedList.isEmpty()) {
            uploadPostGeoFenceBlock(context, changedList)
        } else tryUploadLocationList()
    }
}

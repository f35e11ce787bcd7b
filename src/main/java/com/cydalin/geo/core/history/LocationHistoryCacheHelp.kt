/*
 * Caches location points whose upload failed, persists them in a preferences store, and re-uploads
 * them in batches. onHistoryFailAdd appends a failed point with the circle ids it was meant for.
 * tryUpdateHistoryCache uploads the oldest batch in the background, and each successful response
 * removes that batch and starts the next, until the cache is empty or a request fails. Access to
 * the in-memory list locks on the list itself, while mUploading stops overlapping uploads.
 */
package com.cydalin.geo.core.history

import android.content.Context
import android.location.Location
import android.text.TextUtils
import app.log.AppEnvironment
import app.log.KLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.HistoryCacheBean
import com.cydalin.geo.core.network.bean.RealtimeBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.UploadGpsBean
import app.json.AesUtils
import app.json.CipherManager
import io.reactivex.schedulers.Schedulers
import app.util.BackgroundExecutor
import app.util.PrefsStore

/**
 * 历史位置 上传失败 缓存处理
 */
class LocationHistoryCacheHelp private constructor() {

    companion object {
        const val KEY_HISTORY_LIST = "KEY_HISTORY_LIST"

        val instance: LocationHistoryCacheHelp by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationHistoryCacheHelp()
        }
    }

    private val mContext: Context = AppEnvironment.getContext()

    private val mTinyDB: PrefsStore = PrefsStore(mContext, "history_location_cache")

    private var mUploading = false
    /**
     * The oldest entries sit at the front: new entries go to the end, and both trimming and
     * batching take from the front.
     */
    private val mHistoryList: MutableList<HistoryCacheBean> = ArrayList()


    /**
     * Caps the number of cached entries and is also divided among circles to size each upload
     * batch.
     */
    private val mMaxHistory = 200

    /**
     * Restores entries persisted by earlier runs; an empty stored string leaves the list empty.
     */
    init {
        val itemStr: String = mTinyDB.getString(KEY_HISTORY_LIST)
        if (itemStr.isNotEmpty()) {
            val dataBeanList: List<HistoryCacheBean> = Gson().fromJson(
                itemStr,
                object : TypeToken<List<HistoryCacheBean>>() {}.type
            )
            mHistoryList.addAll(dataBeanList)
        }
    }

    private fun saveHistoryList() {
        // A copy is serialized so the lock is not held during JSON encoding and the write.
        val historyList = getCloneHistoryList()
        val itemStr: String = Gson().toJson(historyList)
        mTinyDB.putString2(KEY_HISTORY_LIST, itemStr)
        KLog.info("saveHistoryList size= ${historyList.size}")
    }

    /**
     * 上传缓存的历史位置
     */
    @Synchronized
    private fun uploadHistoryLocation(circleSize: Int) {
        // The flag is cleared only in the response callbacks or when the batch is empty, so a call
        // made while a request is in flight returns without sending.
        if (mUploading) {
            KLog.info("isUploading return")
            return
        }
        mUploading = true

        val uploadList = getUploadHistoryList(circleSize)
        KLog.info("uploadHistoryLocation size= ${uploadList.size} circleSize= $circleSize")
        if (uploadList.isEmpty()) {
            mUploading = false
            return
        }

        // Groups points by circle id so each circle gets one UploadGpsBean holding all its points.
        // A point cached for circles 3 and 7 appears in both beans, each encrypted with that
        // circle's key.
        val finalUploadMap: MutableMap<Int, UploadGpsBean> = mutableMapOf()
        uploadList.forEach { item ->
            if (item.place.address.isNullOrEmpty()) {
                val location = Location("").apply {
                    latitude = item.place.latitude
                    longitude = item.place.longitude
                    accuracy = item.place.accuracy
                    time = item.time
                }
                item.place.address = LocationUploader.instance.getFullAddress(item.place.longitude, item.place.latitude)
            }

            val clearText = Gson().toJson(item.place)
            item.idList?.forEach { circleId ->
                var uploadBean = finalUploadMap[circleId]
                if (null == uploadBean) {
                    uploadBean = UploadGpsBean()
                    uploadBean.circle_id = circleId
                    uploadBean.gps = ArrayList()
                    finalUploadMap[circleId] = uploadBean
                }

                val gpsInfo = UploadGpsBean.GpsInfo()
                gpsInfo.time = item.time

                val circleKeyBytes = CipherManager.getInstance().getCircleKey(circleId)
                // A point is left out of a circle's list when that circle's key is empty or
                // encryption gives an empty string.
                if (circleKeyBytes.isNotEmpty()) {
                    val encryptData = AesUtils.encryptAes(clearText, circleKeyBytes)
                    if (!TextUtils.isEmpty(encryptData)) {
                        gpsInfo.data = encryptData
                        uploadBean.gps.add(gpsInfo)
                    }
                }
            }
        }

        val uploadList2: MutableList<UploadGpsBean> = ArrayList()
        if (finalUploadMap.isNotEmpty()) {
            for (id in finalUploadMap.keys) {
                val uploadBean = finalUploadMap[id]
                if (uploadBean!!.gps.isNotEmpty()) {
                    uploadList2.add(uploadBean)
                }
            }
        }

        val itemStr: String = Gson().toJson(uploadList2)
        val bodyParam = HttpParamUtils.getInstance().getPostBody(itemStr)

        val header: MutableMap<String, String> = HashMap()
        header["upload_mode"] = 1.toString()
        val observable =
            ApiService.Builder.getApiServer().postCircleData(header, bodyParam)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())

        observable.subscribe({ responseBean: ResponseBean<RealtimeBean> ->
            KLog.debug(responseBean.toString())
            mUploading = false
            if (responseBean.code == 0) {
                // The whole batch is removed from the cache, including points left out for lack of
                // a key, and the next batch is started. A non-zero code leaves the cache
                // unchanged.
                onHistorySuccess(uploadList)
                tryUpdateHistoryCache(circleSize)
            }
        },
            { t: Throwable ->
                mUploading = false
                val errorBean: ResponseBean<*> = ApiErrorHandler.handleErrorWithBody(t, false)
                KLog.info(errorBean.toString())
                KLog.error(t.localizedMessage)
            })
    }

    /**
     * 获取内存中的历史位置数据
     */
    fun getCloneHistoryList(): MutableList<HistoryCacheBean> {
        val historyList: MutableList<HistoryCacheBean> = ArrayList()
        synchronized(mHistoryList) {
            historyList.addAll(mHistoryList)
        }
        return historyList
    }

    /**
     * 获取每次上传的历史位置数据
     */
    fun getUploadHistoryList(circleSize: Int): MutableList<HistoryCacheBean> {
        // circleSize must be positive; zero throws ArithmeticException. With 4 circles the batch
        // is the 200/4 = 50 oldest entries. With more than 200 circles itemSize is 0, but because
        // the size check comes after adding, one entry is still taken.
        val itemSize = mMaxHistory / circleSize
        return synchronized(mHistoryList) { if (mHistoryList.size > itemSize) {
            val historyList: MutableList<HistoryCacheBean> = ArrayList()
            for (bean in mHistoryList) {
                historyList.add(bean)
                if (historyList.size >= itemSize) {
                    break
                }
            }
            // synchronized is inline, so this returns straight from getUploadHistoryList.
            return historyList
        } else {
            getCloneHistoryList()
        } }
    }

    fun onHistoryFailAdd(lastList: List<UploadGpsBean>, place: Place) {
        if (lastList.isEmpty()) {
            return
        }
        val cacheBean = HistoryCacheBean()
        cacheBean.place = place
        // The time comes from the first bean's first GPS entry, so that bean's gps list must not
        // be empty.
        cacheBean.time = lastList.first().gps.first().time
        cacheBean.idList = mutableSetOf()
        for (bean in lastList) {
            cacheBean.idList.add(bean.circle_id)
        }
        synchronized(mHistoryList) {
            mHistoryList.add(cacheBean)
            // On overflow, one oldest entry is dropped for each bean in lastList. With 200 cached
            // and a 3-circle failure, the list reaches 201 and 3 are removed, leaving 198.
            if (mHistoryList.size > mMaxHistory) {
                KLog.info("historyList " + mHistoryList.size + " overflow " + mMaxHistory)
                for (i in lastList.indices) {
                    if (!mHistoryList.isEmpty()) {
                        mHistoryList.removeAt(0)
                    }
                }
                KLog.info("historyList " + mHistoryList.size)
            }
        }
        saveHistoryList()
    }

    /**
     * 上传成功后删除该缓存信息
     */
    fun onHistorySuccess(list: List<HistoryCacheBean>) {
        KLog.info("onHistorySuccess size= " + list.size)
        // removeAll matches entries by equals against the uploaded batch, so entries added while
        // the request was running remain.
        synchronized(mHistoryList) { mHistoryList.removeAll(list) }
        saveHistoryList()
    }


    fun tryUpdateHistoryCache(circleSize: Int) {
        KLog.info("tryUpdateHistoryCache circleSize= $circleSize")
        // Runs off the caller's thread. uploadHistoryLocation is @Synchronized, so concurrent
        // triggers enter one at a time and then hit the mUploading check.
        BackgroundExecutor.runInBackground {
            uploadHistoryLocation(circleSize)
        }
    }
}

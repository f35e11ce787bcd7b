/*
 * Takes incoming location fixes and, on a single-thread executor, turns each one into a Place with
 * its address, battery level, charging state and activity guess. The Place is serialised to JSON,
 * encrypted separately with each circle's key, and posted as one list to the server. Each fix is
 * also compared with the last saved history point; a qualifying fix is sent with upload_mode 3
 * instead of 2 and is persisted under KEY_HISTORY_LAST so the comparison survives restarts. The
 * volatile uploading flag allows one request in flight at a time. While a request is pending, new
 * fixes are not sent, and only history fixes are handed to LocationHistoryCacheHelp.
 */
package com.cydalin.geo.core

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.text.TextUtils
import app.json.AesUtils
import app.json.CipherManager
import app.log.AppEnvironment
import app.log.KLog
import analytics.BatteryTracker as BatteryUtils
import app.util.DateUtils2
import app.util.PrefsStore
import app.util.ThreadPools
import analytics.RecordCounter
import recognition.ActivityRecognitionManager
import location.ForegroundLocationHelper
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.address.AddressHelp
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.common.network.NetUtils
import com.cydalin.geo.core.drive.recognition.ActivityMode
import com.cydalin.geo.core.history.LocationHistoryCacheHelp
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.CircleLocationStateBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.core.network.bean.UploadGpsBean
import com.cydalin.geo.ui.set.LocationType
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

class LocationUploader private constructor() {

    private val context: Context = AppEnvironment.getContext()
    private val addressHelp: AddressHelp = AddressHelp.getInstance(context)
    private val cache: PrefsStore = PrefsStore(context, "location_cache")
    /**
     * Last fix accepted by upload(), set only after the login and circle checks pass. It starts as
     * an empty Location with time 0, so the first uploadIfMoved call always passes its 2-minute
     * check.
     */
    private var lastLocation: Location = Location("")

    private var lastAddress: String = ""

    /**
     * 上一个历史位置
     */
    private var lastHistoryLocation: Location = Location("")

    /**
     * Written on the executor thread and cleared in the callbacks on the io scheduler, so it must
     * be volatile for both threads to see the change.
     */
    @Volatile
    private var uploading = false

    /**
     * Time of the last fix judged to be moving. A value of 0 means unknown and disables the
     * isMoveStill rule; it is reset to 0 after every history point.
     */
    private var lastMoveTime: Long = 0

    /**
     * Fix time of the last upload the server answered with code 0. uploadLastLocation only resends
     * when lastLocation is newer than this.
     */
    private var lastUploadTime: Long = System.currentTimeMillis()

    /**
     * Wall-clock time of the last upload() call, used by the 30-second throttle in uploadIfDue.
     */
    private var lastSendTime: Long = System.currentTimeMillis()

    /**
     * This block reads cache, so it must stay below the cache declaration; property initialisers
     * and init blocks run in source order.
     */
    init {
        restoreLastLocation("KEY_HISTORY_LAST", lastHistoryLocation)
    }

    /**
     * A single worker serialises saveAndUpload runs and background address lookups, so they never
     * overlap and run in submission order.
     */
    private val executor = ThreadPools.newFixedPool(1,"location_history")

    companion object {
        // getInstance and getInstanceLazy both return this one lazily created, synchronised
        // instance.
        @get:JvmName("instanceValue")
        val instance: LocationUploader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationUploader()
        }
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun getInstanceLazy() = instance
    }


    /**
     * 恢复上次缓存的位置
     */
    private fun restoreLastLocation(key: String, target: Location) {
        val raw = cache.getString(key)
        // An empty string means nothing was cached, and target then keeps its defaults. Otherwise
        // the fields are copied into target in place, so the object passed by init is filled
        // rather than replaced.
        if (raw.isNotEmpty()) {
            val gson = Gson()
            val timePlace = gson.fromJson(raw, TimePlace::class.java)
            target.accuracy = timePlace.accuracy
            target.latitude = timePlace.latitude
            target.longitude = timePlace.longitude
            target.time = timePlace.time
        }
    }

    private fun buildAndUpload(location: Location, circleList: List<CircleBean>) {
        val place = Place()
        place.latitude = location.latitude
        place.longitude = location.longitude
        val address = getFullAddress(location.longitude, location.latitude)
        place.address = address
        place.accuracy = location.accuracy
        val level = BatteryUtils.getBatteryLevel(context)
        place.electricity = level
        place.activity = ActivityEnum.UNKNOWN.value

        // Speed is read only from providers whose name contains "gps"; for other providers
        // place.speed keeps the value Place starts with.
        if (location.provider.contains("gps")) {
            var mode: ActivityMode? = null
            place.speed = location.speed
            // 8.3 m/s is about 30 km/h (8.3 × 3.6 ≈ 29.9). Anything faster is reported as
            // in-vehicle without asking activity recognition.
            if (place.speed > 8.3) {
                place.activity = ActivityEnum.IN_VEHICLE.value
            } else {
                val manager = ActivityRecognitionManager.getInstance()
                mode = manager.driver?.currentActivity
                if (mode != null) {
                    place.activity = mode.value
                    // Only a recognised activity other than STILL or UNKNOWN counts as movement
                    // and refreshes lastMoveTime.
                    if (mode != ActivityMode.STILL && mode != ActivityMode.UNKNOWN) {
                        lastMoveTime = location.time
                    }
                }
            }
        }
        // Independent of the branch above: any speed over 2 m/s also marks this fix as moving.
        if (place.speed > 2.0f){
            lastMoveTime = location.time
        }

        place.charge = if (BatteryUtils.isCharging(context)) 1 else 0

        val gson = Gson()
        val locJson = gson.toJson(place)
        lastAddress = place.address
        if (place.address.isNullOrEmpty()) {
            AnalyticsTracker.getInstance().trackEventParams("LocationAddressUpdate", "address_result", "Fail")
        } else {
            AnalyticsTracker.getInstance().trackEventParams("LocationAddressUpdate", "address_result", "Success")
        }
        val uploadList: List<UploadGpsBean> = buildUploadList(circleList, location, locJson)
        //判断是否history点, 时间差
        val intervalTime = location.time - lastHistoryLocation.time
        val distance = lastHistoryLocation.distanceTo(location)
        //符合条件: 与上一个点的时间差大于一个阈值 与上一个点的距离大于一个阈值，速度小于0.2米/s，距上次移动超过60s
        val isMoveStill = (location.speed < 0.2f) && (lastMoveTime > 0 && location.time - lastMoveTime > 60000) && intervalTime > 60000 && distance > 20
        // 840000 ms is 14 minutes and 120000 ms is 2 minutes. For example, a fix 600 m away after
        // 3 minutes is history, while 600 m after 1 minute is not, unless isMoveStill holds.
        val history = abs(intervalTime) > 840000 || (distance > 500 && abs(intervalTime) > 120000) || isMoveStill
        val uploadHistoryList = ArrayList<UploadGpsBean>()
        var uploadMode = 2
        KLog.debug("Location_Help_Uploader", "history=$history" + " intervalTime=" + intervalTime / 1000 / 60 + "MIN distance=" + distance + " isMoveStill=" + isMoveStill)
        uploadHistoryList.addAll(uploadList)
        // The history point is advanced and saved before the request outcome is known. A failed
        // send is recovered only through onHistoryFailAdd.
        if (history) {
            uploadMode = 3
            lastMoveTime = 0
            lastHistoryLocation = location
            saveLocation(lastHistoryLocation, "KEY_HISTORY_LAST")
        }
        //实时点
        if (uploading) {
            if (history) {
                LocationHistoryCacheHelp.instance.onHistoryFailAdd(uploadList, place)
            }
            return
        }
        uploading = true

        val json = Gson().toJson(uploadHistoryList)
        val requestBody = HttpParamUtils.getInstance().getPostBody(json)
        KLog.debug("Location_Help_Uploader", "uploadJson = $json")
        KLog.debug("Location_Help_Uploader", "uploadLocation " + location.latitude
                + " uploadMode=" + uploadMode)
        val map = HashMap<String, String>()
        // Tells the server whether the batch is realtime-only (2) or also a history point (3).
        map["upload_mode"] = uploadMode.toString()
        val observable = ApiService.Builder.getApiServer().postCircleData(map, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
        observable.subscribe({ responseBean ->
            uploading = false
            KLog.debug("main_real " + responseBean.toString())
            // Only code 0 counts as success. It records the fix time for uploadLastLocation,
            // reports how many circle entries were sent, and passes the response data on.
            if (responseBean.code == 0) {
                //成功
                lastUploadTime = location.time
                trackEvent("LocationUploadSuccess")
                LocationHistoryCacheHelp.instance.tryUpdateHistoryCache(uploadList.size)
                ForegroundLocationHelper.getInstance().onRealtime(responseBean.data)
            } else {
                //失败加入
                if (history) {
                    LocationHistoryCacheHelp.instance.onHistoryFailAdd(uploadList, place)
                }
            }
        }
        ) { throwable ->
            if (history) {
                LocationHistoryCacheHelp.instance.onHistoryFailAdd(uploadList, place)
            }
            uploading = false
            KLog.info(ApiErrorHandler.handleErrorWithBody(throwable, false).toString())
            KLog.error(throwable.localizedMessage)
        }
    }

    /**
     * Sends the named event with the app's foreground state; a JSON error is only logged.
     */
    private fun trackEvent(key: String) {
        try {
            val jsonObject = JSONObject()
            val foreground = MainApplication.isInForeground()
            jsonObject.put("is_foreground", foreground)
            AnalyticsTracker.getInstance().trackEvent(key, jsonObject)
        } catch (e: JSONException) {
            KLog.error(e.localizedMessage)

        }
    }

    /**
     * Linear scan with no early exit; returns true if any cached state has this circle's id.
     */
    private fun containsCircle(circleList: List<CircleLocationStateBean>, circleBean: CircleBean): Boolean {
        var containsCircle = false
        for (circleLocationStateBean in circleList) {
            if (circleBean.id == circleLocationStateBean.circle_id) containsCircle = true
        }
        return containsCircle
    }

    //获取到圈子列表，构建最终上报的数据
    private fun buildUploadList(circleList: List<CircleBean>, location: Location, locJson: String): List<UploadGpsBean> {
        val result: MutableList<UploadGpsBean> = LinkedList()
        //处理已有的圈子位置状态
        val circleLocationStateList = CircleCacheManager.instance.circleLocationStateList
        val needUploadCircleList: MutableList<CircleLocationStateBean> = ArrayList()
        needUploadCircleList.addAll(circleLocationStateList)

        CircleKeyHandle.checkCircleKeys(circleList)

        //检测是否有新增圈子,如果有新的圈子默认为精准定位,并加入上报列表
        //遍历圈子
        for (circleBean in circleList) {
            val containsCircle = containsCircle(circleLocationStateList, circleBean)
            if (!containsCircle) {
                val stateBean = CircleLocationStateBean()
                stateBean.circle_id = circleBean.id
                stateBean.gps_status = LocationType.PRECISE.value
                needUploadCircleList.add(stateBean)
            }
        }
        //构建上报数据
        KLog.verbose("Location_Help_Uploader", "circleList = $needUploadCircleList")
        for (state in needUploadCircleList) {
            val uploadGpsBean = UploadGpsBean()
            uploadGpsBean.circle_id = state.circle_id
            uploadGpsBean.gps = LinkedList()
            val gpsInfo = UploadGpsBean.GpsInfo()
            gpsInfo.time = location.time
            //如果设置为隐藏定位到某个圈子,则不上传
            if (state.gps_status != LocationType.HIDE.value) {
                val key = CipherManager.getInstance().getCircleKey(state.circle_id)
                if (key.isNotEmpty()) {
                    // The same plaintext is encrypted once per circle, so each circle's entry can
                    // be read only with that circle's key.
                    val encodeInfo = AesUtils.encryptAes(locJson, key)
                    gpsInfo.data = encodeInfo
                    if (!TextUtils.isEmpty(gpsInfo.data)) {
                        uploadGpsBean.gps.add(gpsInfo)
                        result.add(uploadGpsBean)
                    }
                }
            }
        }
        return result
    }

    /**
     * Stores the coordinates under location_last, which lastLatLng reads, before building and
     * sending the upload.
     */
    private fun saveAndUpload(location: Location, circleList: List<CircleBean>) {
        //保存上一次位置
        val saveLastLocation = LatLng(location.latitude, location.longitude)
        val stringify = Gson().toJson(saveLastLocation)

        cache.putString2("location_last", stringify)

        buildAndUpload(location, circleList)
    }

    /**
     * 缓存之前的一个历史点
     */
    private fun saveLocation(location: Location, key: String) {
        val timePlace = TimePlace()
        timePlace.accuracy = location.accuracy
        timePlace.latitude = location.latitude
        timePlace.longitude = location.longitude
        timePlace.time = location.time
        val gson = Gson()
        cache.putString2(key, gson.toJson(timePlace))
    }

    /**
     * 根据经纬度获取缓存的地址，没有时在后台刷新地址
     */
    fun getAddress(longitude: Double, latitude: Double): String {
        var addr = lookupAddress(longitude, latitude)
        if(TextUtils.isEmpty(addr)){
            executor.submit {
                getFullAddress(longitude, latitude)
            }
        }
        return addr
    }

    fun lookupAddress(longitude: Double, latitude: Double): String {
        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude
        return addressHelp.getCachedAddressWithOffset(location)
    }

    /**
     * 缓存上一个， 复用
     */
    fun getLastAddress():String{
        return lastAddress
    }

    /**
     * Falls back to LatLng(0.0, 0.0) when nothing is stored or the stored JSON cannot be parsed.
     */
    val lastLatLng: LatLng
        get() {
            val stringify = cache.getString("location_last")
            if (!stringify.isNullOrEmpty()) {
                try {
                    return Gson().fromJson(stringify, LatLng::class.java)
                } catch (e: Exception) {
                    KLog.error(e.localizedMessage)
                }
            }
            return LatLng(0.0, 0.0)
        }

    /**
     * @return 获取上一次缓存的位置
     */
    fun getLastLocation(): Location {
        // Returns the stored object itself, so changes made by the caller affect later
        // uploadIfMoved and uploadLastLocation checks.
        return lastLocation
    }
    /**
     * 获取缩略地址
     */
    fun getShortAddress(longitude: Double, latitude: Double): String {
        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude

        return addressHelp.getAddress(location)
    }



    /**
     * Runs the lookup on the calling thread; buildAndUpload calls it from the executor.
     */
    fun getFullAddress(longitude: Double, latitude: Double): String {
        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude
        return addressHelp.getAddressWithOffset(location)
    }


    fun uploadIfDue(newLocation: Location) {
        //超过上传间隔则上传
        val pass: Long = abs(System.currentTimeMillis() - lastSendTime)
        if (pass > 30000L) {
            upload(newLocation)
        }
    }

    fun uploadIfMoved(newLocation: Location) {
        // Compares fix timestamps only, with no distance check: the new fix must be more than
        // 120000 ms (2 minutes) newer than lastLocation.
        val model = newLocation.time - lastLocation.time
        if (model > 120000) {
            upload(newLocation)
        }
    }

    @SuppressLint("CheckResult")
    fun upload(newLocation: Location) {
        // Set before the login and circle checks, so an early return still restarts the 30-second
        // uploadIfDue window.
        lastSendTime = System.currentTimeMillis()
        RecordCounter.countLocation(newLocation)
        KLog.info("Location_Help_Uploader", "main_real time=" + DateUtils2.formatFullTime(newLocation.time) + " net=" + NetUtils.isNetworkAvailable(AppEnvironment.getContext()) + " " + newLocation.toString())

        //准备要上传的数据
        val circleList = CircleCacheManager.instance.circleList
        KLog.debug("Location_Help_Uploader", "circleList = " + circleList.size)
        if (!AccountManager.getInstanceHolder().isLoggedIn) {
            KLog.error("is not login")
            return
        }
        if (circleList.isEmpty()) {
            KLog.error("circleList.isNullOrEmpty()")
            return
        }
        lastLocation = newLocation
        // The circle list is read on the caller's thread. Building, encrypting and sending happen
        // later on the single executor thread.
        executor.execute {
            saveAndUpload(newLocation, circleList)
        }
    }

    fun uploadLastLocation() {
        val xLogTag = "Location_Help_Uploader"
        val time = lastLocation.time
        // Resends only when the last accepted fix is newer than the last successful upload; with
        // no fix yet, time 0 never passes.
        if (time <= lastUploadTime) {
            return
        }
        KLog.info(xLogTag, "tryUploadLastLocation")
        upload(lastLocation)
    }
}

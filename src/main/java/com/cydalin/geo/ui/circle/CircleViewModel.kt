/*
 * Keeps the user's circle list, the selected circle, a refresh banner state and new-notice counts
 * as LiveData, and mirrors each change into CircleCacheManager. On creation it seeds its LiveData
 * from that cache. ApiService calls run on the io scheduler and deliver on the main thread. A full
 * list goes through refreshCircleList and a single circle through mergeCircleIntoList; both end in
 * switchCurCircle or applyCircle and publishCircleList. requestCircleDataRefresh is the polling
 * call: it merges the current circle, reloads the whole list when the server's last-update stamp
 * changes, and counts failures toward a disconnect state.
 */
package com.cydalin.geo.ui.circle

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.json.CipherHelper
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.CircleDateRefreshBean
import com.cydalin.geo.core.network.bean.CircleLocationStateBean
import com.cydalin.geo.core.network.bean.NewNoticeBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.set.LocationType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * 数据通过CircleCacheManager来管理
 */
class CircleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * -1 means no circle is selected; init only posts a current circle when the id is above zero,
     * and only this class can write it.
     */
    var curCircleId = -1
        private set

    /**
     * These mutable holders are public alongside the read-only LiveData getters below, so outside
     * code can post to them directly.
     */
    val circleListLive = MutableLiveData<List<CircleBean>>()
    @JvmField val curCircleLive = MutableLiveData<CircleBean>()
    fun getCurCircleLive() = curCircleLive
    val curCircleId2: Int get() = curCircleId
    val refreshStateLive = MutableLiveData<RefreshState2>()
    val newNoticeLive = MutableLiveData<List<NewNoticeBean>>()

    val circleListData: LiveData<List<CircleBean>>
        get() = circleListLive
    val curCircleData: LiveData<CircleBean>
        get() = curCircleLive
    val refreshStateData: LiveData<RefreshState2>
        get() = refreshStateLive
    val newNoticeData: LiveData<List<NewNoticeBean>>
        get() = newNoticeLive

    /**
     * Last circle_last_update seen from the server; starting at 0 means the first poll with a
     * non-zero stamp triggers a full list reload.
     */
    private var lastUpdate: Long = 0
    /**
     * Counts consecutive failed polls; successful list or poll responses reset it, and so does a
     * requestAllCircle error whose code is not 4000.
     */
    private var retryCount = 0
    private val maxRetry = 6
    /**
     * postValue delivers asynchronously on the main thread; an empty cached list leaves
     * circleListLive null until the first server response.
     */
    init {
        val userInfo = AccountManager.instanceHolder.getUserInfo()
        KLog.info("CircleViewModel init ${userInfo?.uid}")
        curCircleId = CircleCacheManager.getInstance().curCircleId
        val circleList = CircleCacheManager.getInstance().circleList
        if (circleList.isNotEmpty()) {
            circleListLive.postValue(circleList)
        }
        if (curCircleId > 0) {
            curCircleLive.postValue(CircleCacheManager.getInstance().curCircle)
        }
    }

    /**
     * Mutates the given circle in place: the member whose uid is the signed-in account gets the
     * device's last known location, unless this circle's cached location state is HIDE. A latitude
     * of exactly 0 counts as no fix and leaves the member unchanged. last_gps time is copied only
     * when last_gps already exists.
     */
    private fun updateMemberLocations(circle: CircleBean) {
        circle.member?.apply {
            for (item in this) {
                if (AccountManager.instanceHolder.isUid(item.uid)) {
                    val locationType = CircleCacheManager.getInstance().getCircleLocationState(circle.id)
                    if (locationType != LocationType.HIDE.value) {
                        val location = LocationUploader.instance.getLastLocation()
                        if (Math.abs(location.latitude) > 0) {
                            if (item.place == null) {
                                item.place = Place()
                            }

                            item.place?.apply {
                                latitude = location.latitude
                                longitude = location.longitude
                                address = LocationUploader.instance.getLastAddress()
                                item.last_gps?.apply {
                                    this.time = location.time
                                }
                                accuracy = location.accuracy
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses which circle to show after a full list arrives. Example: cache holds [1,2], server
     * returns [1,2,3], changeId -1, so 3 is new, updateCircleId becomes 3 and circle 3 is
     * selected. With changeId 2, circle 2 stays selected and 3 is still registered via
     * addNewCircle.
     */
    private fun refreshCircleList(circleList: List<CircleBean>?, changeId: Int) {
        CircleCacheManager.getInstance().checkAddCircle(circleList)
        var updateCircleId = -1
        if (circleList?.isNotEmpty() == true) {
            CircleKeyHandle.checkCircleKeys(circleList)
            updateCircleId = changeId
            circleList.forEach {
                if (it.id != changeId) {
                    val circleId = it.id
                    // isNewCircle returns false while the cache is empty, so on a first load no
                    // circle is treated as new.
                    if (isNewCircle(circleId, CircleCacheManager.getInstance().circleList)) {
                        CircleCacheManager.getInstance().addNewCircle(it.id)
                        if (changeId <= 0) {
                            updateCircleId = it.id
                        }
                    }
                }
                // Every circle's member places are decrypted here from last_gps data keyed by the
                // circle id, including the changeId circle.
                it.member?.forEach { member ->
                    member.place = CipherHelper.decryptJsonAddress(member.last_gps?.data, it.id, Place::class.java)
                }
            }

            // With no explicit or new circle, the previous selection is kept; if that id is no
            // longer in the list, the first circle is used.
            if (updateCircleId <= 0) {
                updateCircleId = curCircleId
            }

            var curCircle: CircleBean? = null
            circleList.forEach { item ->
                if (item.id == updateCircleId) {
                    curCircle = item
                }
            }
            curCircle = curCircle ?: circleList[0]
            // switchCurCircle posts the cached copy and then fetches a fresh copy through
            // requestCurCircle.
            switchCurCircle(curCircle!!)
        } else {
            // An empty or null list clears the selection without posting to curCircleLive, then
            // still publishes an empty list.
            curCircleId = -1
        }

        publishCircleList(circleList ?: emptyList())
    }

    private fun isNewCircle(circleId: Int, circleList: List<CircleBean>?): Boolean {
        if (circleList.isNullOrEmpty()) {
            return false
        } else {
            circleList.forEach{
                if (it.id == circleId) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Decrypts member places, copies member_count and name into the matching list entry and
     * re-posts the same list object so observers are notified, then makes the circle current
     * through applyCircle.
     */
    private fun mergeCircleIntoList(circle: CircleBean) {
        circle.member?.forEach {
            it.place = CipherHelper.decryptJsonAddress(it.last_gps?.data, circle.id, Place::class.java)
        }

        val list = circleListLive.value
        list?.forEach {
            if (it.id == circle.id) {
                if (it.member_count != circle.member_count) {
                    it.member_count = circle.member_count
                    circleListLive.postValue(circleListLive.value)
                }
            }

            if (it.id == circle.id) {
                if (it.name != circle.name) {
                    it.name = circle.name
                    circleListLive.postValue(circleListLive.value)
                }
            }
        }

        applyCircle(circle)
    }

    /**
     * The filtered list is passed with changeId -1, so selection falls back to the current circle
     * or the first remaining one; the removed circle's location state is also dropped from the
     * cache.
     */
    fun removeCircle(circleId: Int) {
        val newCircleList = circleListLive.value?.filter { it.id != circleId } ?: ArrayList()
        refreshCircleList(newCircleList, -1)

        val removeCircleStateList = CircleCacheManager.getInstance().circleLocationStateList.filter { it.circle_id != circleId }
        CircleCacheManager.getInstance().onUpdateLocationState(removeCircleStateList)
    }

    /**
     * 删除圈成员信息
     *
     * @param uid
     */
    fun removeMember(uid: Int) {
        // Works only on the current circle: members are rebuilt without the uid, the count is
        // updated, the circle is re-applied, and the matching list entry gets the same count
        // before the list is republished.
        val circle = curCircleLive.value
        if (circle != null) {
            val members = ArrayList<CircleBean.Member>()
            circle.member?.forEach {
                if (it.uid != uid)
                    members.add(it)
            }
            circle.member = members
            circle.member_count = members.size
            applyCircle(circle)
            circleListLive.value?.forEach {
                if (it.id == circle.id) {
                    it.member_count = members.size
                    publishCircleList(circleListLive.value!!)
                }
            }
        }
    }

    /**
     * A changeId of 0 or more is sent as circle_id; -1 sends no parameters. On a response, the
     * callback receives true whatever the code, but the list is only applied when code is 0.
     */
    fun requestAllCircle(changeId: Int, callBack: SuccessCallback?) {
        val params = LinkedHashMap<String, String>()
        if (changeId >= 0) {
            params.put("circle_id", changeId.toString())
        }
        KLog.info("requestAllCircle $params")
        ApiService.Builder.getApiServer()
            .requestAllCircle(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<ResponseBean<List<CircleBean>>> {
                    if (it.code == 0)
                        refreshCircleList(it.data, changeId)
                    callBack?.onSuccess(true)
                    KLog.info(it.toString())
                    retryCount = 0
                    // RefreshState2(0, false) clears any banner.
                    refreshStateLive.postValue(RefreshState2(0, false))
                },
                Consumer<Throwable> {
                    val res = ApiErrorHandler.handleErrorWithBody(it, false)
                    // An error whose handled code is 4000 gets no callback and no state change.
                    // Other errors show the disconnect banner only when a callback was passed.
                    if (res.code != 4000) {
                        if (callBack != null) {
                            refreshStateLive.postValue(RefreshState2(R.string.network_disconnect_server, true))
                        }
                        retryCount = 0
                        callBack?.onSuccess(false)
                        KLog.info(res.toString())
                        KLog.error(it.localizedMessage)
                    }
                }
            )
    }

    /**
     * Same call as requestAllCircle.
     */
    fun requestAllCircle2(changeId: Int, callBack: SuccessCallback?) = requestAllCircle(changeId, callBack)

    /**
     * Stores each circle's location-sharing state in the cache, which updateMemberLocations reads
     * to decide on HIDE.
     */
    fun requestAllCircleGpsState(callBack: SuccessCallback?) {
        ApiService.Builder.getApiServer()
            .requestAllCircleGpsState()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<ResponseBean<List<CircleLocationStateBean>>> {
                    if (it.code == 0) {
                        CircleCacheManager.getInstance().onUpdateLocationState(it.data)
                        callBack?.onSuccess(true)
                    } else
                        callBack?.onSuccess(false)
                    KLog.info(it.toString())
                },
                Consumer<Throwable> {
                    val res = ApiErrorHandler.handleErrorWithBody(it, false)
                    KLog.info(res.toString())
                    KLog.error(it.localizedMessage)
                    callBack?.onSuccess(false)
                }
            )
    }

    /**
     * Poll for the current circle; with no circle selected it answers (false, false) without a
     * request. is_viewing is sent only while the app is in the foreground.
     */
    fun requestCircleDataRefresh(callBack: ResultCallback? = null) {
        val params = HashMap<String, String>()
        if (curCircleId <= 0) {
            callBack?.onResult(false, false)
            return
        }
        params["circle_id"] = curCircleId.toString()
        if (MainApplication.isInForeground()) {
            params["is_viewing"] = "1"
        }
        ApiService.Builder.getApiServer()
            .requestCircleDataRefresh(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<ResponseBean<CircleDateRefreshBean>> {
                    if (null != it.data) {
                        var hasVipMember = false
                        val circle = it.data.circle_info
                        if (circle != null) {
                            hasVipMember = circle.has_vip_member
                            // The circle is merged only if it is still the selected one, since the
                            // user may have switched while the request was in flight; location
                            // collection runs either way.
                            if (circle.id == curCircleId) {
                                mergeCircleIntoList(circle)
                            }
                            CircleInfoCollector.collectLocation(circle)
                        }
                        CircleKeyHandle.handleJoinRequests(it.data.circle_join_request, it.data.circle_recover_request)

                        // A changed circle_last_update stamp means the list changed on the server,
                        // so the full list is reloaded without a callback.
                        if (lastUpdate != it.data.circle_last_update) {
                            lastUpdate = it.data.circle_last_update
                            requestAllCircle(-1, null)
                        }
                        val noticeList = ArrayList<NewNoticeBean>()
                        it.data.circle_new_notice?.apply {
                            noticeList.addAll(this)
                        }

                        noticeList.forEach {
                            isVipCircle(it.circle_id)
                        }
                        // The notice list is replaced on every successful poll, resetting any
                        // counts cleared locally.
                        newNoticeLive.postValue(noticeList)
                        callBack?.onResult(true, hasVipMember)
                    } else {
                        callBack?.onResult(false, false)
                    }
                    retryCount = 0
                    // Only a non-visible state is cleared, so a poll does not hide a banner raised
                    // by a user-initiated list request; a null state stays null.
                    refreshStateLive.value?.apply {
                        if (!this.visible)
                            refreshStateLive.postValue(RefreshState2(0, false))
                    }
                },
                Consumer<Throwable> {
                    callBack?.onResult(false, false)
                    val res = ApiErrorHandler.handleErrorWithBody(it, false)
                    // Error code 30102 triggers a full list reload.
                    if (res.code == 30102) {
                        requestAllCircle(-1, null)
                    }
                    retryCount++
                    refreshStateLive.value?.apply {
                        // Example: the sixth consecutive failure makes retryCount 6, equal to
                        // maxRetry, so a non-visible disconnect state is posted; nothing is posted
                        // while the current state is visible or null.
                        if (!this.visible && retryCount >= maxRetry)
                            refreshStateLive.postValue(RefreshState2(R.string.network_disconnect_server, false))
                    }
                    KLog.info(res.toString())
                    KLog.error(it.localizedMessage)
                }
            )
    }

    /**
     * Fetches the selected circle by id; the response is dropped if the selection changed
     * meanwhile, and errors are only logged.
     */
    fun requestCurCircle(callBack: SuccessCallback?) {
        if (curCircleId < 0) {
            return
        }

        ApiService.Builder.getApiServer()
            .requestGetCircle(curCircleId.toString(), HashMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<ResponseBean<CircleBean>> {
                    it.data?.also { circle ->
                        if (circle.id == curCircleId) {
                            mergeCircleIntoList(circle)
                        }
                    }
                    KLog.info(it.toString())
                },
                Consumer<Throwable> {
                    val res = ApiErrorHandler.handleErrorWithBody(it, false)
                    KLog.info(res.toString())
                    KLog.error(it.localizedMessage)
                }
            )
    }

    /**
     * Order matters: the id is removed from the added-circle set, stored here and in the cache,
     * the cached copy is shown at once, and a fresh copy is then requested.
     */
    fun switchCurCircle(circleBean: CircleBean) {
        val cache = CircleCacheManager.getInstance()
        cache.removeAddCircle(circleBean.id)
        curCircleId = circleBean.id
        cache.updateCircleId(curCircleId)
        curCircleLive.postValue(cache.getCircle(circleBean))
        requestCurCircle(null)
    }

    /**
     * Sets the current id without calling cache.updateCircleId, then stores the circle in the
     * cache and posts the same instance.
     */
    fun applyCircle(circleBean: CircleBean) {
        curCircleId = circleBean.id
        updateMemberLocations(circleBean)
        CircleCacheManager.getInstance().updateCircle(circleBean)
        curCircleLive.postValue(circleBean)
    }

    /**
     * The cache is updated first so readers of CircleCacheManager see the list before observers
     * are notified.
     */
    fun publishCircleList(circleList: List<CircleBean>) {
        CircleCacheManager.getInstance().onUpdate(circleList)
        circleListLive.postValue(circleList)
    }

    /**
     * The entry in curCircleLive overrides the list entry for the same id; a member account makes
     * every circle count as VIP.
     */
    fun isVipCircle(circleId: Int): Boolean {
        var vip = false
        circleListLive.value?.forEach {
            if (circleId == it.id) {
                vip = it.has_vip_member
            }
        }

        curCircleLive.value?.let {
            if (it.id == circleId)
                vip = it.has_vip_member
        }

        return vip || AccountManager.instanceHolder.isMember()
    }

    /**
     * Type 1 clears count, 2 check_in_count and 3 sos_count; other types change nothing. Example:
     * type 3 with sos_count 2 sets it to 0 and re-posts the same list; if it was already 0,
     * nothing is posted.
     */
    fun clearNoticeCount(circleId: Int, type: Int) {
        newNoticeLive.value?.let { list ->
            var changed = false
            list.filter { it.circle_id == circleId }
                .forEach {
                    if (type == 1) {
                        if (it.count > 0) {
                            it.count = 0
                        } else
                            return@forEach
                    } else if (type == 2) {
                        if (it.check_in_count > 0) {
                            it.check_in_count = 0
                        } else
                            return@forEach
                    } else if (type == 3) {
                        if (it.sos_count > 0) {
                            it.sos_count = 0
                        } else
                            return@forEach
                    } else
                        return@forEach
                    changed = true
                }
            if (changed) {
                newNoticeLive.postValue(list)
            }
        }
    }

    /**
     * Reports only whether the request succeeded.
     */
    interface SuccessCallback {
        fun onSuccess(success: Boolean)
    }

    /**
     * vip carries has_vip_member from the polled circle and is false on any failure.
     */
    interface ResultCallback {
        fun onResult(success: Boolean, vip: Boolean)
    }

    /**
     * code is a string resource id for the banner text, or 0 for none; visible marks a state
     * raised by a user-initiated request.
     */
    class RefreshState2(val code: Int = 0, val visible: Boolean = true) {

    }
}

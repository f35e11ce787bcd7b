/*
 * Keeps an account-scoped cache of circle data in memory and mirrors each part to preferences as
 * Gson JSON. The single instance loads everything from the "circle_cache" and "remark_name" stores
 * when it is created. onLogin checks that the stored account matches the logged-in user and wipes
 * the circle cache if it does not. The onUpdate* and update* methods replace or merge memory first
 * and then rewrite the matching JSON key, and the getters read from memory. The exception is the
 * current circle id, which is read from the store on each access.
 */
package com.cydalin.geo.core

import app.log.AppEnvironment
import app.log.KLog
import app.util.PrefsStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.CircleLocationStateBean
import com.cydalin.geo.ui.set.LocationType
import kotlin.LazyThreadSafetyMode

class CircleCacheManager private constructor() {

    companion object {
        /**
         * Created on first access under a lock, so init() and its store reads run at most once per
         * process through this path.
         */
        val instance: CircleCacheManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CircleCacheManager()
        }
        /**
         * Renamed for the JVM because a plain getInstance() would clash with the getter generated
         * for instance.
         */
        @JvmName("lazyGet") fun getInstance() = instance
    }

    private var mContext = AppEnvironment.getContext()
    private val mTinyDB = PrefsStore(mContext, "circle_cache")
    private val keyAccount = "keyAccount"
    /**
     * Holds -1 until an account id is read or set, and it prefixes every remark-name key.
     */
    private var mAccountId = -1


    private val mNameTinyDB = PrefsStore(mContext, "remark_name")

    //备注名缓存 key:圈子id,value:map(key:uid，value:备注名)
    private val mRemarkNameMap = mutableMapOf<Int, Map<Int, String>>()

    /**
     * Keys in the remark store look like "accountId_circleId". With mAccountId 7, the key "7_12"
     * fills circle 12, while "17_12" fails the "7_" prefix test. Entries whose value is not a
     * String are skipped.
     */
    private fun initRemarkName() {
        mRemarkNameMap.clear()
        val allMap = mNameTinyDB.getAll()
        val gson = Gson()
        allMap.forEach { item ->
            if (item.key.startsWith("${mAccountId}_") && item.value is String) {
                val split = item.key.split("_")
                val nameMap =
                    gson.fromJson<Map<Int, String>>(item.value as String,
                        object : TypeToken<Map<Int, String>>() {}.type)
                mRemarkNameMap[split[1].toInt()] = nameMap
            }
        }
    }


    /**
     * The key uses whatever mAccountId holds at call time, so a call before any account is known
     * writes under "-1_circleId".
     */
    fun updateCircleRemarkName(circleId: Int, map: Map<Int, String>) {
        mRemarkNameMap[circleId] = map
        mNameTinyDB.putString2("${mAccountId}_${circleId}", Gson().toJson(map))
    }

    /**
     * An unknown circle gets a new empty map that is not stored, so edits to it are not kept.
     */
    fun getCircleRemarkNameMap(circleId: Int): Map<Int, String> {
        return if (mRemarkNameMap.containsKey(circleId)) {
            mRemarkNameMap[circleId]!!
        } else {
            mutableMapOf<Int, String>()
        }
    }

    private val keyCircle = "keyCircle"
    private val keyAddCircle = "keyAddCircle"
    private val keyCircleId = "keyCircleId"
    private val keyLocationState = "keyCircleLocationState"

    private var mAllList = mutableListOf<CircleBean>()
    private var mAllLocationStateList = mutableListOf<CircleLocationStateBean>()
    private val mAddCircleList = mutableListOf<Int>()


    private val keyCircleAvatar = "keyCircleAvatar"
    private val mAvatarCache = mutableMapOf<Int, String>()

    private val keyCircleName = "keyCircleName"
    private val mNameCache = mutableMapOf<Int, String>()

    //key:circle id,value:list of uid
    private val keyCircleMember = "keyCircleMember"
    private val mCircleMemberCache = mutableMapOf<Int, List<Int>>()


    /**
     * Property initializers and this block run in source order. init() therefore runs before
     * mCircleDetailMap below exists, and it must not touch that map.
     */
    init {
        init()
    }

    private val mCircleDetailMap = hashMapOf<Int, CircleBean>()

    /**
     * If there is no user, or the uid differs from the stored account, the circle store and every
     * in-memory cache are cleared. The remark store is never cleared here, because initRemarkName
     * filters it by the account prefix and rebuilds mRemarkNameMap.
     */
    fun onLogin() {
        KLog.info("CircleCacheManager onLogin")
        mAccountId = mTinyDB.getInt(keyAccount, -1)
        val userInfo = AccountManager.instance.userInfo
        if (userInfo == null || userInfo.uid != mAccountId) {
            //切换帐号清空数据
            KLog.info("CircleCacheManager onLogin clear")

            mTinyDB.clear2()
            mCircleDetailMap.clear()
            mAllList.clear()
            mAddCircleList.clear()
            mAvatarCache.clear()
            mNameCache.clear()
            mCircleMemberCache.clear()
            mAllLocationStateList.clear()
        }
        if (userInfo != null) {
            mAccountId = userInfo.uid
            // Stores the new owner id so that the next onLogin or init can tell whether the
            // account changed.
            mTinyDB.putInt2(keyAccount, mAccountId)
        }
        initRemarkName()
    }

    fun onUpdate(list: List<CircleBean>?) {
        mAllList.clear()
        if (list != null && list.isNotEmpty()) {
            mAllList.addAll(list)
        }
        // A null list is still written, as the JSON text "null". Reading it back yields null,
        // which init skips.
        val str = Gson().toJson(list)
        mTinyDB.putString2(keyCircle, str)
        KLog.info("CircleCacheManager onUpdate all circle = $str")
    }

    fun onUpdateLocationState(list: List<CircleLocationStateBean>?) {
        mAllLocationStateList.clear()
        if (list != null && list.isNotEmpty()) {
            mAllLocationStateList.addAll(list)
        }
        val str = Gson().toJson(list)
        mTinyDB.putString2(keyLocationState, str)
    }

    /**
     * Returns the first matching entry's gps_status, and PRECISE when the circle has no entry.
     */
    fun getCircleLocationState(circleId: Int): Int {
        mAllLocationStateList.forEach {
            if (circleId == it.circle_id) {
                return it.gps_status
            }
        }
        return LocationType.PRECISE.value
    }

    /**
     * Returns a new empty CircleBean when the stored id, including -1, matches no circle in
     * mAllList.
     */
    val curCircle: CircleBean get() {
        val circleId = curCircleId
        mAllList.forEach {
            if (it.id == circleId) {
                return it
            }
        }

        return CircleBean()
    }

    val curCircleId: Int get() {
        return mTinyDB.getInt(keyCircleId, -1)
    }

    fun updateCircleId(id: Int) {
        mTinyDB.putInt2(keyCircleId, id)
    }

    /**
     * Hands out the internal list itself, so a later onUpdate clears and refills what callers
     * already hold.
     */
    val circleList: List<CircleBean> get() {
        return mAllList
    }

    val circleLocationStateList: List<CircleLocationStateBean> get() {
        return mAllLocationStateList
    }

    /**
     * 是否有除自己外在其他圈子
     */
    fun hasOtherCircle(): Boolean {
        mAllList.forEach {
            if (it.member_count >= 2) {
                return true
            }
        }
        return false
    }

    /**
     * Adds to the existing collections without clearing them, so calling this again duplicates
     * list entries. Keys that are absent, or that decode to null or empty, leave their cache as it
     * is.
     */
    fun init() {
        mAccountId = mTinyDB.getInt(keyAccount, -1)
        initRemarkName()
        val str = mTinyDB.getString(keyCircle)
        KLog.info("CircleCacheManager init $str")
        if (str != null) {
            val list =
                Gson().fromJson<List<CircleBean>>(str, object : TypeToken<List<CircleBean>>() {}.type)
            if (list != null && list.isNotEmpty()) {
                mAllList.addAll(list)
            }
        }

        KLog.info("CircleCacheManager init $mAllList")

        val strState = mTinyDB.getString(keyLocationState)
        if (strState != null) {
            val list =
                Gson().fromJson<List<CircleLocationStateBean>>(strState,
                    object : TypeToken<List<CircleLocationStateBean>>() {}.type)
            if (list != null && list.isNotEmpty()) {
                mAllLocationStateList.addAll(list)
            }
        }

        val addCircle = mTinyDB.getString(keyAddCircle)
        if (addCircle != null) {
            val list =
                Gson().fromJson<List<Int>>(addCircle, object : TypeToken<List<Int>>() {}.type)
            if (list != null && list.isNotEmpty()) {
                mAddCircleList.addAll(list)
            }
        }

        val strAvatar = mTinyDB.getString(keyCircleAvatar)
        if (strAvatar != null) {
            val map = Gson().fromJson<Map<Int, String>>(
                strAvatar,
                object : TypeToken<Map<Int, String>>() {}.type)
            if (map != null && map.isNotEmpty()) {
                mAvatarCache.putAll(map)
            }
        }

        val strName = mTinyDB.getString(keyCircleName)
        if (strName != null) {
            val map = Gson().fromJson<Map<Int, String>>(strName,
                object : TypeToken<Map<Int, String>>() {}.type)
            if (map != null && map.isNotEmpty()) {
                mNameCache.putAll(map)
            }
        }

        val strMember = mTinyDB.getString(keyCircleMember)
        if (strMember != null) {
            val map = Gson().fromJson<Map<Int, List<Int>>>(strMember,
                object : TypeToken<Map<Int, List<Int>>>() {}.type)
            if (map != null && map.isNotEmpty()) {
                mCircleMemberCache.putAll(map)
            }
        }
    }

    /**
     * Avatars and names are keyed by uid across all circles, so the latest updateCircle for a user
     * wins.
     */
    fun getAvatar(uid: Int): String? {
        return mAvatarCache[uid]
    }

    fun getUserName(uid: Int): String? {
        return mNameCache[uid]
    }


    /**
     * The full bean is kept only in memory, while avatar, name and member maps are merged and then
     * rewritten whole. A null member list stores an empty member list for the circle.
     */
    fun updateCircle(circleBean: CircleBean) {
        mCircleDetailMap[circleBean.id] = circleBean
        val list = circleBean.member
        val memberList = mutableListOf<Int>()
        list?.forEach {
            mAvatarCache[it.uid] = it.avatar
            memberList.add(it.uid)
            mNameCache[it.uid] = it.username
        }
        val avatar = Gson().toJson(mAvatarCache)
        mTinyDB.putString2(keyCircleAvatar, avatar)
        val name = Gson().toJson(mNameCache)
        mTinyDB.putString2(keyCircleName, name)

        mCircleMemberCache[circleBean.id] = memberList
        val member = Gson().toJson(mCircleMemberCache)
        mTinyDB.putString2(keyCircleMember, member)
    }

    /**
     * Changes the passed bean in place, giving it a copy of the cached members only when the cache
     * has a non-empty list, and returns the same object.
     */
    fun getCircle(circleBean: CircleBean): CircleBean {
        if (mCircleDetailMap.containsKey(circleBean.id)) {
            if (!mCircleDetailMap[circleBean.id]?.member.isNullOrEmpty()) {
                val list = mutableListOf<CircleBean.Member>()
                list.addAll(mCircleDetailMap[circleBean.id]?.member!!)
                circleBean.member = list
            }
        }
        return circleBean
    }


    fun getCircleMemberList(id: Int): List<Int>? {
        return mCircleMemberCache[id]
    }

    /**
     * Does not check for an existing id, so the same id can appear twice.
     */
    fun addNewCircle(id: Int) {
        mAddCircleList.add(id)
        saveAddCircleList(mAddCircleList)
    }

    val addCircleList: List<Int> get() {
        return mAddCircleList
    }

    /**
     * Keeps only added ids that still appear in circleList. With added [3, 5] and circles [5, 8],
     * 3 is removed and [5] is saved. A null circleList removes all ids, and the store is written
     * only when something was removed.
     */
    fun checkAddCircle(circleList: List<CircleBean>?) {
        val idList = mutableListOf<Int>()
        circleList?.forEach {
            idList.add(it.id)
        }

        val noExistList = mutableListOf<Int>()
        mAddCircleList.forEach {
            if (!idList.contains(it)) {
                noExistList.add(it)
            }
        }
        if (noExistList.isNotEmpty()) {
            mAddCircleList.removeAll(noExistList)
            saveAddCircleList(mAddCircleList)
        }
    }

    private fun saveAddCircleList(list: List<Int>) {
        val str = Gson().toJson(list)
        mTinyDB.putString2(keyAddCircle, str)
    }

    /**
     * Removes only the first occurrence of id, and saves even when nothing was removed.
     */
    fun removeAddCircle(id: Int) {
        mAddCircleList.remove(id)
        saveAddCircleList(mAddCircleList)
    }
}

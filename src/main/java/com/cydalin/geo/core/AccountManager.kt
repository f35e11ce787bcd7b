/*
 * Keeps the signed-in user's tokens (UserBean) and profile (UserInfoBean) in memory and mirrors
 * each as Gson JSON in the "account_info" preference store. load() must run to fill memory from
 * the store; before that, and after logout, the getters return null or their fallback values. Both
 * save methods write the store and then memory. The single instance is created lazily under a
 * lock.
 */
package com.cydalin.geo.core

import app.log.AppEnvironment
import app.log.KLog
import app.util.PrefsStore
import com.google.gson.Gson
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.UserBean
import com.cydalin.geo.core.network.bean.UserInfoBean

class AccountManager private constructor() {
    private val userDataKey = "user_data"
    private val userInfoDataKey = "user_info_data"
    private var userBean: UserBean? = null
    private var userInfoBean: UserInfoBean? = null
    /**
     * Built with AppEnvironment's context at construction, so that context must be set before the
     * instance is first used.
     */
    private val store: PrefsStore =
        PrefsStore(AppEnvironment.getContext(), "account_info")
    var isEnabled: Boolean = true

    val user: UserBean?
        get() = userBean


    /**
     * The JVM name keeps this getter from clashing with getUserInfo() below; loggedIn and member
     * do the same.
     */
    val userInfo: UserInfoBean?
        @JvmName("userInfo") get() = userInfoBean

    fun getUserInfo() = userInfo

    val expire: Long
        get() {
            val userInfoBean1 = userInfoBean
            return userInfoBean1?.expire ?: 0
        }

    fun getMemberId(): Int {
        return userBean?.member_id ?: -1
    }


    fun isAuthor(uid: Int, circleBean: CircleBean): Boolean {
        return uid == circleBean.author_uid
    }

    fun isOwnCircle(circleBean: CircleBean): Boolean {
        return userInfoBean != null && circleBean.author_uid == userInfoBean!!.uid
    }

    val userType: Int
        get() {
            val userInfoBean1 = userInfoBean
            return if (userInfoBean1 == null) {
                0
            } else userInfoBean1.user_type
        }

    fun hasNoWsUid(): Boolean =
        userInfoBean != null && (userInfoBean!!.ws_uid == 0)

    /**
     * Only the token record counts: a null or blank access_token means logged out even when
     * profile info is loaded.
     */
    val isLoggedIn: Boolean
        @JvmName("loggedIn") get() {
            val userBean1 = this.userBean
            return !(userBean1 == null || userBean1.access_token.isNullOrBlank())
        }

    fun isUid(uid: Int): Boolean {
        return userInfoBean != null && userInfoBean!!.uid == uid
    }

    fun isLoggedIn() = isLoggedIn

    /**
     * Needs user_type 1 and an expire in epoch milliseconds still in the future; expire 0 or any
     * past time gives false.
     */
    val isMember: Boolean
        @JvmName("member") get() {
            return if (userInfoBean == null || userInfoBean!!.user_type != 1) {
                false
            } else userInfoBean!!.expire > 0 && System.currentTimeMillis() < userInfoBean!!.expire
        }

    fun isMember() = isMember

    /**
     * Gson returns null for null or empty JSON, which leaves no user; malformed JSON throws out of
     * load().
     */
    private fun loadUser() {
        val jsonData = store.getString( userDataKey)
        val gson = Gson()
        userBean = gson.fromJson(jsonData, UserBean::class.java)
    }

    private fun loadUserInfo() {
        val userInfoJson = store.getString(userInfoDataKey)
        val gson = Gson()
        userInfoBean = gson.fromJson(userInfoJson, UserInfoBean::class.java)
        KLog.info("UserInfoBean=$userInfoBean")
    }

    fun load() {
        loadUser()
        loadUserInfo()
        val bean = this.userBean
        if (bean != null) {
            val accessToken = bean.access_token
            // When the token is null, AuthHeaderProvider is not called and keeps whatever it held.
            if (accessToken != null) {
                AuthHeaderProvider.setAccessToken(accessToken)
            }
        }
    }

    fun saveUser(data: UserBean) {
        val gson = Gson()
        val userJson = gson.toJson(data)
        store.putString(userDataKey, userJson)
        userBean = data
    }

    fun logout() {
        userBean = null
        // The email is read before the profile is dropped. clear() then wipes every key, and only
        // last_logout_email is written back, empty when no profile was held.
        val email = this.userInfoBean?.email ?: ""
        this.userInfoBean = null
        store.clear()
        store.putString("last_logout_email", email)
    }

    fun getLastLogoutEmail(): String {
        return store.getString("last_logout_email")
    }

    fun saveUserInfo(userInfoBean: UserInfoBean) {
        // The purchase report runs before anything is stored, so an exception there leaves both
        // store and memory unchanged.
        OrderTracker.reportPurchase(userInfoBean)
        val gson = Gson()
        val userJson = gson.toJson(userInfoBean)
        store.putString(userInfoDataKey, userJson)
        this.userInfoBean = userInfoBean
    }

    companion object {
        @get:JvmName("lazyInstance")
        val instance: AccountManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AccountManager()
        }
        val instanceHolder @JvmName("holder") get() = instance
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun getInstanceHolder() = instance
    }
}

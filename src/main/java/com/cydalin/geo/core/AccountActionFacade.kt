/*
 * Groups the cross-module side effects of login, auto-login token refresh, logout and account
 * deletion behind single calls. Each method reaches into the account store, location scheduling,
 * push-token upload, key management and caches in a fixed order. Only deleteAccount goes through
 * an Rx request; the other methods call each helper in sequence.
 */
package com.cydalin.geo.core

import app.json.CipherManager
import app.log.AppEnvironment
import app.log.KLog
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.AutoLoginBean
import com.cydalin.geo.core.network.bean.UserBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import location.AlarmLocationHelper
import location.ForegroundLocationHelper

/**
 * 集中处理“账号生命周期”相关的跨域动作。
 */
object AccountActionFacade {
    /**
     * 登录成功后的统一后处理入口：
     * 1) 持久化用户信息
     * 2) 重启定位任务并通知相关模块
     * 3) 刷新密钥并清理权限缓存
     */
    fun onLoginSuccess(userBean: UserBean) {
        // Saving first means the new user is already in AccountManager's memory and store when the
        // following calls run.
        AccountManager.instance.saveUser(userBean)
        // Cancel followed by start restarts the scheduled location work for the new session.
        AlarmLocationHelper.getInstance(MainApplication.getInstance()).cancelWork()
        AlarmLocationHelper.getInstance(MainApplication.getInstance()).startAlarm()

        //noinspection CheckResult
        CircleCacheManager.instance.onLogin()
        FirebaseTokenUploader.getLazyInstance().tryUploadToken(AppEnvironment.getContext(), true)
        CipherManager.getInstance().updateRsaKey()
        PermissionCheck.clearPermissionCache(AppEnvironment.getContext())
    }

    /**
     * 登出时的统一收敛入口：停止后台任务并清理登录态与页面缓存。
     */
    fun logout() {
        // Pending pushes and location work are stopped before AccountManager clears the stored
        // user, and view models are cleared only after that.
        PushMessageCenter.getInstance().clearPendingMessages()
        AlarmLocationHelper.getInstance(MainApplication.getInstance()).cancelWork()
        FirebaseTokenUploader.getLazyInstance().clearUploadToken()
        AccountManager.instance.logout()
        MainApplication.getInstance().viewModelStore.clear()
        ForegroundLocationHelper.getInstance().closeMap()
    }


    fun updateUserFromAutoLogin(autoLoginBean: AutoLoginBean) {
        val userBean = AccountManager.instance.user
        // With no user in memory the auto-login result is dropped and nothing is saved. Otherwise
        // only the six token fields are overwritten on the held object, and the rest of the user
        // record is kept.
        if (userBean != null) {
            userBean.access_token = autoLoginBean.access_token
            userBean.expires_in = autoLoginBean.expires_in
            userBean.refresh_token = autoLoginBean.refresh_token
            userBean.token_type = autoLoginBean.token_type
            userBean.auto_login_token = autoLoginBean.auto_login_token
            userBean.scope = autoLoginBean.scope
            AccountManager.instance.saveUser(userBean)
        }
    }

    /**
     * 删除账号
     */
    fun deleteAccount() {
        // The request runs on the io scheduler, and both outcomes are only logged on the main
        // thread. No local account data is cleared here.
        ApiService.Builder.getApiServer().requestDeleteUserInfo(
            AccountManager.instance.userInfo?.uid.toString(),
            HashMap()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ responseBean ->
                KLog.info(responseBean.toString())
            }, { throwable: Throwable ->
                KLog.info(
                    ApiErrorHandler.handleErrorWithBody(
                        throwable,
                        false
                    ).toString()
                )
                KLog.error(throwable.getLocalizedMessage())
            })
    }
}

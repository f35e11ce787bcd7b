/*
 * Runs the app's account flows: guest login, binding a guest to an email account, password and
 * third-party login, registration, auto-login and token requests. Each flow is an RxJava request
 * that runs on the io scheduler and delivers its result on the main thread. The flows chain
 * through shared state: fetchClientToken stores a client-credentials token in AuthHeaderProvider
 * and then runs the real request. Each login then replaces that access token with the user's and
 * calls submitUserInfo, which sends the AppsFlyer and Adjust IDs, saves the returned user info in
 * AccountManager and publishes it through userInfoLiveData. The public flows report through a
 * (Boolean, ResponseBean) callback, and on errors the bean comes from ApiErrorHandler.
 */
package com.cydalin.geo.ui.login

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.log.AppEnvironment
import app.log.KLog
import app.util.DateUtils2
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountActionFacade
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.AuthHeaderProvider
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.GuestApiService
import com.cydalin.geo.core.network.HostChecker
import com.cydalin.geo.core.network.bean.AutoLoginBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.UserBean
import com.cydalin.geo.core.network.bean.UserInfoBean
import com.cydalin.geo.core.network.bean.UserInfoResponseBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.Locale
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Same shape as each callback parameter below: a success flag plus either the server's response
 * bean or the bean that ApiErrorHandler builds from the error.
 */
typealias LoginListener = (Boolean, ResponseBean<*>) -> Unit

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the latest user info for observers; init, guestRegister, submitUserInfo and
     * updateUserInfo write it, and the last three save the same bean to AccountManager first.
     */
    private val userInfoLiveData = MutableLiveData<UserInfoBean>()

    init {
        KLog.info("LoginViewModel init")
        // Seeds the LiveData with the stored user info so observers see it without a request; when
        // nothing is stored the LiveData stays unset. postValue delivers on the main thread later,
        // not during construction.
        val userInfoBean = AccountManager.getInstanceHolder().getUserInfo()
        if (userInfoBean != null) {
            userInfoLiveData.postValue(userInfoBean)
        }
    }

    /**
     * Signs in as a guest without credentials, then swaps in the returned access token and submits
     * device IDs through submitUserInfo. The caller gets submitUserInfo's result, so a guest login
     * whose first request succeeded still reports false if that second request fails, and
     * onLoginSuccess is then skipped.
     */
    fun guestLogin(callback: (Boolean, ResponseBean<*>) -> Unit) {
        val json = JSONObject()
        json.put("grant_type", "password")
        json.put("app_secret", "YOUR_APP_SECRET")
        // Logs a copy with app_secret removed; copying through toString keeps the key in the json
        // that is sent.
        KLog.info(JSONObject(json.toString()).apply { remove("app_secret") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody =
            HttpParamUtils.getInstance().getPostBody(json.toString())
        val disposable: Disposable = GuestApiService.Builder.getApiServer()
            .guestLogin(params, requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBean: ResponseBean<UserBean> ->
                KLog.info(responseBean.toString())
                // Replaces any access token held in AuthHeaderProvider with the guest's before the
                // follow-up request starts.
                AuthHeaderProvider.setAccessToken(responseBean.data.access_token)
                submitUserInfo(
                    responseBean.data.uid.toString(),
                    true
                ) { isSuccess: Boolean, obj: ResponseBean<*> ->
                    if (isSuccess) {
                        AccountActionFacade.onLoginSuccess(responseBean.data)
                    }
                    // Invoked for both outcomes of submitUserInfo; onLoginSuccess runs only on
                    // success and gets the UserBean from this login, not the user-info bean.
                    callback.invoke(isSuccess, obj)
                }
            }, { throwable: Throwable ->
                val response =
                    ApiErrorHandler.handleErrorWithCallback(throwable) { tResponseBean: ResponseBean<*>?->
                       tResponseBean != null && tResponseBean.code == 20108
                    }
                // The predicate above is true only for a response bean with code 20108; the caller
                // receives the bean that handleErrorWithCallback returns.
                callback(false, response)
                KLog.info(response.toString())
                KLog.error(throwable.localizedMessage)
            })
    }

    // 游客绑定账号，成功后用该账号登录
    fun guestRegister(username: String, password: String, callback: (Boolean, ResponseBean<*>) -> Unit) {
        // Binds the current guest to an email account. On success the caller is told first, then
        // the returned user info is saved and published, and guestBindLogin logs in again with the
        // same credentials. That later login's result never reaches this callback.
        val json = JSONObject()
        json.put("email", username)
        json.put("password", password)
        json.put("account_type", 2)
        json.put("country", Locale.getDefault().country)
        json.put("lang", Locale.getDefault().language)
        json.put("region_type", 1)
        json.put("register_type", 2)
        json.put("grant_type", "password")
        json.put("app_secret", "YOUR_APP_SECRET")
        // Only these two keys are removed from the logged copy; email, country and lang are still
        // logged.
        KLog.info(JSONObject(json.toString()).apply { remove("password"); remove("app_secret") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody =
            HttpParamUtils.getInstance().getPostBody(json.toString())
        val result: Disposable = GuestApiService.Builder.getApiServer()
            .guestBindAccount(params, requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBean: ResponseBean<UserInfoBean> ->
                KLog.info(responseBean.toString())
                // Runs before saveUserInfo and postValue below, so the callback executes before
                // the new user info is saved or published.
                callback.invoke(true, responseBean)
                AccountManager.getInstanceHolder().saveUserInfo(responseBean.data)
                KLog.info("${this.hashCode()} mUserInfoBean ${userInfoLiveData.hashCode()}")
                userInfoLiveData.postValue(responseBean.data)
                // Logs in with the credentials just bound, using a fresh short-term token first.
                guestBindLogin(username, password)
            }, { throwable: Throwable ->
                val response = ApiErrorHandler.handleError(throwable)
                callback.invoke(false, response)
                KLog.info(response.toString())
                KLog.error(throwable.localizedMessage)
            })
    }


    /**
     * Two requests in sequence: a client-credentials token, then the password login, which runs
     * only if the token request succeeded. A token failure reaches callback directly from
     * fetchClientToken.
     */
    fun login(username: String, password: String, callback: (Boolean, ResponseBean<*>) -> Unit) {
        fetchClientToken(callback) {
            loginWithPassword(username, password, this@LoginViewModel, callback)
        }
    }

    fun loginThird(
        oauthId: String,
        idToken: String,
        accountType: Int,
        callback: (Boolean, ResponseBean<*>) -> Unit
    ) {
        // Arguments are reordered here because loginThirdWithToken takes accountType before
        // idToken.
        fetchClientToken(callback) {
            loginThirdWithToken(oauthId, accountType, idToken, this@LoginViewModel, callback)
        }
    }


    /**
     * Reports to no caller: a failed short-token request skips the login, and the outcome of
     * either request only reaches the log.
     */
    fun guestBindLogin(username: String, password: String) {
        // requestShortAccessToken stores its token as the cloud token, not the access token; both
        // branches below reset the cloud token to an empty string once the login request finishes.
        requestShortAccessToken { isSuccess, _ ->
            if (isSuccess) {
                val json = JSONObject()
                json.put("grant_type", "password")
                json.put("username", username)
                json.put("password", password)
                json.put("app_secret", "YOUR_APP_SECRET")

                KLog.info(JSONObject(json.toString()).apply { remove("password"); remove("app_secret") }.toString())
                val params: HashMap<String, Any> = HashMap()
                val requestBody: RequestBody =
                    HttpParamUtils.getInstance().getPostBody(json.toString())
                val disposable: Disposable =
                    HostChecker.getAccountService(getApplication())
                        .userClientToken(params, requestBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ responseBean: ResponseBean<UserBean> ->
                            KLog.info(responseBean.toString())
                            // Unlike the other logins, this saves the UserBean with saveUser and
                            // calls neither submitUserInfo nor onLoginSuccess.
                            AuthHeaderProvider.setAccessToken(responseBean.data.access_token)
                            AccountManager.getInstanceHolder()
                                .saveUser(responseBean.data)
                            AuthHeaderProvider.setCloudToken("")
                        }
                        )
                        { throwable: Throwable ->
                            val response =
                                ApiErrorHandler.handleErrorWithBody(throwable, false)
                            KLog.info(response.toString())
                            KLog.error(throwable.localizedMessage)
                            AuthHeaderProvider.setCloudToken("")
                        }
            }
        }
    }

    /**
     * Used by login: model is the calling view model and supplies the Application and
     * submitUserInfo. On success the user's token replaces the client token that fetchClientToken
     * set.
     */
    private fun loginWithPassword(
        userName: String,
        passwd: String, model: LoginViewModel,
        callback: (Boolean, ResponseBean<*>) -> Unit
    ) {
        val json = JSONObject()
        json.put("grant_type", "password")
        json.put("username", userName)
        json.put("password", passwd)
        json.put("app_secret", "YOUR_APP_SECRET")
        KLog.info(JSONObject(json.toString()).apply { remove("password"); remove("app_secret") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody =
            HttpParamUtils.getInstance().getPostBody(json.toString())

        val disposable: Disposable =
            HostChecker.getAccountService(model.getApplication())
                .userClientToken(params, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBean: ResponseBean<UserBean> ->
                    KLog.info(responseBean.toString())
                    AuthHeaderProvider.setAccessToken(responseBean.data.access_token)
                    model.submitUserInfo(
                        responseBean.data.uid.toString(),
                        true
                    ) { isSuccess: Boolean, obj: ResponseBean<*> ->
                        if (isSuccess) {
                            AccountActionFacade.onLoginSuccess(responseBean.data)
                        }
                        callback.invoke(isSuccess, obj)
                    }
                }
                )
                { throwable: Throwable ->
                    val response =
                        ApiErrorHandler.handleErrorWithCallback(throwable){tBean:ResponseBean<*>?->
                           (tBean != null && tBean.code == 231000)
                        }
                    // The error predicate is true only for code 231000; the caller gets the bean
                    // that handleErrorWithCallback returns.
                    callback.invoke(false, response)
                    KLog.info(response.toString())
                    KLog.error(throwable.localizedMessage)
                }
    }

    /**
     * Registers or logs in with a third-party identity in one request, sending accountType as
     * platform_id. Success follows the same path as a password login: store the token, call
     * submitUserInfo, then call back.
     */
    private fun loginThirdWithToken(
        oauthId: String,
        accountType: Int,
        idToken: String,
        model: LoginViewModel,
        callback: (Boolean, ResponseBean<*>) -> Unit
    ) {
        val json = JSONObject()
        json.put("oauth_id", oauthId)
        json.put("platform_id", accountType)
        json.put("id_token", idToken)
        json.put("country", Locale.getDefault().country)
        json.put("lang", Locale.getDefault().language)
        json.put("region_type", 1)
        json.put("register_type", 2)
        // Only id_token is removed from the logged copy; oauth_id is still logged.
        KLog.info(JSONObject(json.toString()).apply { remove("id_token") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody = HttpParamUtils.getInstance().getPostBody(json.toString())
        val disposable: Disposable =
            HostChecker.getAccountService(model.getApplication())
                .thirdRegisterLogin(params, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBean: ResponseBean<UserBean> ->
                    KLog.info(responseBean.toString())
                    AuthHeaderProvider.setAccessToken(responseBean.data.access_token)
                    model.submitUserInfo(
                        responseBean.data.uid.toString(),
                        true
                    ) { isSuccess: Boolean, obj: ResponseBean<*> ->
                        if (isSuccess) {
                            AccountActionFacade.onLoginSuccess(responseBean.data)
                        }
                        callback.invoke(isSuccess, obj)
                    }
                }
                )
                { throwable: Throwable ->
                    val response =
                        ApiErrorHandler.handleErrorWithCallback(throwable){tResponseBean: ResponseBean<*>?->
                          tResponseBean!=null&&tResponseBean.code == 231208
                        }
                    // The error predicate is true only for code 231208.
                    callback.invoke(false, response)
                    KLog.info(response.toString())
                    KLog.error(throwable.localizedMessage)
                }
    }

    /**
     * Creates an email account, then logs in with the same credentials through login, which
     * fetches another client token. A successful register is therefore five requests in a row:
     * token, account creation, token again, password login and submitUserInfo. The caller gets the
     * login's result; a failed account creation reports the error bean, with the predicate
     * matching only code 231100.
     */
    private fun registerRequest(
        userName: String,
        passwd: String, model: LoginViewModel, callback: (Boolean, ResponseBean<*>) -> Unit
    ) {
        val democratic = JSONObject()
        democratic.put("account_type", 2)
        democratic.put("email", userName)
        democratic.put("password", passwd)
        democratic.put("country", Locale.getDefault().country)
        democratic.put("lang", Locale.getDefault().language)
        democratic.put("region_type", 1)
        democratic.put("register_type", 2)
        KLog.info(JSONObject(democratic.toString()).apply { remove("password") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val disposable: Disposable = HostChecker.getAccountService(model.getApplication())
            .userAccount(
                params, HttpParamUtils.getInstance().getPostBody(democratic.toString())
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ registerInfo: ResponseBean<UserBean> ->
                val jsonObject = JSONObject()
                // Records registerTime on the analytics user profile through setUserProfileOnce
                // before the login starts.
                jsonObject.put("registerTime", DateUtils2.formatDate(System.currentTimeMillis()))
                AnalyticsTracker.getInstance().setUserProfileOnce(jsonObject)
                KLog.info(registerInfo.toString())
                // From here on, the callback's result describes the login, not the registration.
                model.login(userName, passwd, callback)
            }
            )
            { throwable: Throwable ->
                val response =
                    ApiErrorHandler.handleErrorWithCallback(throwable) { tResponseBean: ResponseBean<*>? ->
                        tResponseBean != null && tResponseBean.code == 231100
                    }
                throwable.printStackTrace()
                callback.invoke(false, response)
                KLog.info(response.toString())
                KLog.error(throwable.localizedMessage)
            }
    }

    /**
     * Account creation runs only after this client token arrives; a token failure reports through
     * callback and no account request is made.
     */
    fun register(username: String, password: String, callback: (Boolean, ResponseBean<*>) -> Unit) {
        fetchClientToken(callback) {
            registerRequest(
                username, password, this@LoginViewModel, callback
            )
        }
    }


    /* * 自动登录
             */
    fun requestAutoLogin(callback: (Boolean, ResponseBean<*>) -> Unit) {
        // Sends the stored auto_login_token and uid. With no stored user both values are null, and
        // JSONObject.put with a null value removes the key, so the body then carries only
        // app_secret.
        val json = JSONObject()
        json.put("app_secret", "YOUR_APP_SECRET")
        val user = AccountManager.getInstanceHolder().user
        json.put("auto_login_token", user?.auto_login_token)
        json.put("uid", user?.uid)
        KLog.info(JSONObject(json.toString()).apply { remove("app_secret"); remove("auto_login_token") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody =
            HttpParamUtils.getInstance().getPostBody(json.toString())
        val disposable: Disposable =
            HostChecker.getAccountService(getApplication())
                .requestAutoLogin(params, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { responseBean: ResponseBean<AutoLoginBean> ->
                        KLog.info(responseBean.toString())
                        AuthHeaderProvider.setAccessToken(responseBean!!.data.access_token)
                        AccountActionFacade.updateUserFromAutoLogin(responseBean.data)
                        // Both branches call back with an empty ResponseBean<String>, so callers
                        // get only the flag; the new token and user fields are applied here
                        // through AuthHeaderProvider and updateUserFromAutoLogin.
                        callback.invoke(true, ResponseBean<String>())
                    }
                ) { throwable: Throwable ->
                    callback.invoke(false, ResponseBean<String>())
                    // The failure callback has already run, so the logout and LoginActivity launch
                    // below happen after the caller has seen false.
                    ApiErrorHandler.handleErrorWithCallback(throwable) { tResponseBean: ResponseBean<*>? ->
                        // 登录失效时退出登录并打开登录页
                        if (tResponseBean != null && tResponseBean.code == 231000) {
                            AccountActionFacade.logout()
                            val intent = Intent(AppEnvironment.getContext(), LoginActivity::class.java)
                            intent.putExtra("LOGIN_ERROR", true)
                            // Starting an activity from a context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK; LOGIN_ERROR=true travels to LoginActivity as
                            // an extra.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            AppEnvironment.getContext().startActivity(intent)
                            true
                        } else {
                            false
                        }
                    }
                    KLog.error(throwable.localizedMessage)
                }
    }


    /**
     * 申请临时的accesstoken(短期)
     */
    fun requestShortAccessToken(callback: (Boolean, ResponseBean<*>) -> Unit) {
        // Makes the same client-credentials request as fetchClientToken, but stores the token as
        // the cloud token and leaves the access token unchanged. On success the callback receives
        // the response bean itself.
        val json = JSONObject()
        json.put("grant_type", "client_credentials")
        json.put("app_secret", "YOUR_APP_SECRET")
        KLog.info(JSONObject(json.toString()).apply { remove("app_secret") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody = HttpParamUtils.getInstance().getPostBody(json.toString())
        val disposable: Disposable = HostChecker.getAccountService(getApplication())
            .userClientToken(params, requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBean: ResponseBean<UserBean> ->
                KLog.info(responseBean.toString())
                KLog.info("setFeedbackToken")
                AuthHeaderProvider.setCloudToken(responseBean.data.access_token)
                callback.invoke(true, responseBean)
            } )
            { throwable: Throwable ->
                val response = ApiErrorHandler.handleError(throwable)
                callback.invoke(false, response)
                KLog.info(response.toString())
                KLog.error(throwable.localizedMessage)
            }
    }

    /**
     * 将AppsFlyer和Adjust的ID上传到云端，获取云端服务器的用户信息
     */
    fun requestUserInfo(callback: (Boolean, ResponseBean<*>) -> Unit) {
        val mUserInfo: UserInfoBean? = AccountManager.getInstanceHolder().getUserInfo()
        // With no stored user info, uid is null and toString() turns it into the text "null",
        // which is then used as the uid. showToast is false here, unlike the login paths.
        submitUserInfo(mUserInfo?.uid.toString(), false, callback)
    }

    /**
     * 申请临时的accesstoken(短期)
     *
     * @param callback: 回调接口
     */
    private fun fetchClientToken(
        callback: (Boolean, ResponseBean<*>) -> Unit,
        nextOperation: Runnable
    ) {
        // Gates every login and registration. On success it stores the client token as the access
        // token and then runs nextOperation. On failure nextOperation never runs and callback gets
        // the error bean; on success callback is not called here, so reporting is left to
        // nextOperation.
        val json = JSONObject()
        json.put("grant_type", "client_credentials")
        json.put("app_secret", "YOUR_APP_SECRET")
        KLog.info(JSONObject(json.toString()).apply { remove("app_secret") }.toString())
        val params: HashMap<String, Any> = HashMap()
        val requestBody: RequestBody = HttpParamUtils.getInstance().getPostBody(json.toString())
        val disposable: Disposable = HostChecker.getAccountService(getApplication())
            .userClientToken(params, requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBean: ResponseBean<UserBean> ->
                KLog.info(responseBean.toString())
                AuthHeaderProvider.setAccessToken(responseBean.data.access_token)
                nextOperation.run()
            }
            )
            { throwable: Throwable ->
                val response = ApiErrorHandler.handleError(throwable)

                callback.invoke(false, response)
                KLog.info(response.toString())
                KLog.error(throwable.localizedMessage)
            }
    }

    /**
     * Exposes the mutable holder as read-only LiveData so only this view model posts values.
     */
    fun getUserInfoLiveData(): LiveData<UserInfoBean> {
        return userInfoLiveData
    }


    /**
     * 将AppsFlyer和Adjust的ID上传到云端，获取云端服务器的用户信息
     *
     * @param mUid:uid
     * @param showToast:请求失败时是否显示提示
     */
    private fun submitUserInfo(
        mUid: String,
        showToast: Boolean,
        callback: (Boolean, ResponseBean<*>) -> Unit
    ) {
        // Both IDs are read from the SDKs when the call is made; if either returns null, put
        // removes that key, so the body may lack appsflyer_id or adjust_id.
        val json = JSONObject()
        json.put(
            "appsflyer_id",
            AppsFlyerLib.getInstance().getAppsFlyerUID(getApplication())
        )
        json.put("adjust_id", Adjust.getAdid())
        val requestBody: RequestBody =
            HttpParamUtils.getInstance().getPostBody(json.toString())
        KLog.info("json = $json")
        val disposable: Disposable =
            ApiService.Builder.getApiServer().postSetUserInfo(mUid, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBean: ResponseBean<UserInfoResponseBean> ->
                    KLog.info(responseBean.toString())
                    // A delivered response is not enough: only code 0 with non-null data saves,
                    // publishes and reports true, and any other code reaches the callback as false
                    // with the server's bean.
                    if (responseBean.code == 0 && responseBean.data != null) {
                        AccountManager.getInstanceHolder() .saveUserInfo(responseBean.data.user_info)
                        KLog.info("${this.hashCode()} mUserInfoBean ${userInfoLiveData.hashCode()}")
                        userInfoLiveData.postValue(responseBean.data.user_info)
                        callback.invoke(true, responseBean)
                    } else {
                        callback.invoke(false, responseBean)
                    }
                }
                )
                { throwable: Throwable ->
                    val response = ApiErrorHandler.handleErrorWithBody(throwable, showToast)
                    // showToast is passed to handleErrorWithBody, and the caller gets the bean it
                    // builds.
                    callback.invoke(false, response)
                    KLog.info(response.toString())
                    KLog.error(throwable.localizedMessage)
                }
    }

    /**
     * Saves and then publishes a user-info bean supplied by the caller, without any request;
     * observers of getUserInfoLiveData receive it on the main thread.
     */
    fun updateUserInfo(mUserInfo: UserInfoBean) {
        //保存当前用户信息并发布
        AccountManager.getInstanceHolder().saveUserInfo(
            mUserInfo
        )
        KLog.info("${this.hashCode()} mUserInfoBean ${userInfoLiveData.hashCode()}")
        // postValue keeps only the latest value until the main thread runs, so two quick posts
        // deliver only the second.
        userInfoLiveData.postValue(mUserInfo)
    }


}

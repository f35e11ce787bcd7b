/*
 * Turns failed Retrofit calls into ResponseBean results and user-facing toasts.
 * handleErrorWithBody and handleErrorWithCallback read an HttpException's error body as JSON into
 * a ResponseBean. They hand it to handleLoginRedirect, which logs a signed-in user out for two
 * server codes and marks the result with code 4000. Anything that cannot be read that way falls
 * back to buildUnknownError, which returns code 4001. Every toast is posted through a main-looper
 * Handler, so these methods can be called from any thread, and the ErrorCallback overrides reuse
 * the same toast path.
 */
package com.cydalin.geo.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.log.AppEnvironment
import app.log.KLog
import app.ui.dialog.ToastUtil
import function.OneArgFunction
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.NetUtils
import com.cydalin.geo.common.network.RetrofitManager
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.login.LoginActivity
import com.cydalin.geo.ui.login.NewLoginActivity
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

object ApiErrorHandler : RetrofitManager.ErrorCallback {
    /**
     * Bound to the main looper; toasts are posted here because callers may run on a network
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sends an EventLogoutError analytics event with the server message, the code, the request
     * path and whether the stored access token is empty; it is only reached right before a forced
     * logout.
     */
    private fun reportLogoutError(response: Response<*>, responseBean: ResponseBean<*>) {
        val urlPath = response.raw().request().url().encodedPath()
        KLog.info("urlPath=$urlPath tokenEmpty=${AuthHeaderProvider.accessToken.isEmpty()}")
        val eventObj = JSONObject()
        eventObj.put("error_msg", responseBean.msg)
        eventObj.put("error_code", responseBean.code)
        eventObj.put("error_path", urlPath)
        eventObj.put("error_token_empty", AuthHeaderProvider.accessToken.isEmpty())
        AnalyticsTracker.getInstance().trackEvent("EventLogoutError", eventObj)
    }
    /**
     * Returns true only for a signed-in user with code 140013 (opens NewLoginActivity) or 10109
     * (opens LoginActivity). In both cases it logs out first, then starts the screen with
     * FLAG_ACTIVITY_NEW_TASK so a non-Activity context can launch it, then closes every other
     * activity except that screen. A false result tells the caller to toast the message instead.
     */
    private fun handleLoginRedirect(responseBean: ResponseBean<*>, response: Response<*>): Boolean {
        val context = AppEnvironment.getContext()
        if (AccountManager.getInstanceHolder().isLoggedIn) {
            when (responseBean.code) {
                140013 -> {
                    reportLogoutError(response, responseBean)
                    AccountActionFacade.logout()
                    val intent = Intent(context, NewLoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    MainApplication.getInstance().finishActivitiesExcept(NewLoginActivity::class.java.name)
                    return true
                }
                10109 -> {
                    reportLogoutError(response, responseBean)
                    AccountActionFacade.logout()
                    val intent = Intent(AppEnvironment.getContext(), LoginActivity::class.java)
                    intent.putExtra("OTHER_LOGIN", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    MainApplication.getInstance().finishActivitiesExcept(LoginActivity::class.java.name)
                    return true
                }
            }
        }
        return false
    }

    /**
     * The message depends on connectivity: while online it is the throwable's own localized
     * message, while offline it is the disconnect string. The code is 4001 either way.
     */
    private fun buildUnknownError(throwable: Throwable, showToast: Boolean): ResponseBean<*> {
        val responseBean = ResponseBean<Any>()
        val context = AppEnvironment.getContext()
        if (NetUtils.isNetworkAvailable(context)) {
            responseBean.msg = throwable.localizedMessage
        } else {
            responseBean.msg = context.getString(R.string.network_disconnect_server)
        }
        responseBean.code = 4001
        // A failed connection (IOException) was already toasted by onException, so it is not again.
        if (showToast && throwable !is IOException) {
            KLog.debug(responseBean.msg)
            postToast(responseBean.msg)
        }
        return responseBean
    }

    private fun postToastRes(resId: Int) {
        mainHandler.post { showToastRes(resId) }
    }

    private fun postToast(msg: String) {
        mainHandler.post { showToastText(msg) }
    }

    private fun showToastText(msg: String) {
        ToastUtil.showToast(AppEnvironment.getContext(), msg, Toast.LENGTH_LONG)
    }

    private fun showToastRes(resId: Int) {
        ToastUtil.showResToast(AppEnvironment.getContext(), resId, Toast.LENGTH_LONG)
    }

    /**
     * Same as handleErrorWithBody with toasts on.
     */
    fun handleError(throwable: Throwable): ResponseBean<*> {
        return handleErrorWithBody(throwable, true)
    }

    /**
     * The generic overloads get distinct JvmNames because their erased JVM signatures match the
     * untyped ones. The cast is unchecked, so the bean's data type is not verified at runtime.
     */
    @JvmName("handleErrorOf") @Suppress("UNCHECKED_CAST")
    fun <T> handleError(throwable: Throwable) = handleError(throwable) as ResponseBean<T>

    /** Same as the untyped one, for callers that name the bean's data type. */
    @JvmName("handleErrorWithBodyOf") @Suppress("UNCHECKED_CAST")
    fun <T> handleErrorWithBody(throwable: Throwable, showToast: Boolean) = handleErrorWithBody(throwable, showToast) as ResponseBean<T>

    /**
     * Order matters: a 404 returns a bare bean with code 404, with no toast and without reading
     * the body. Otherwise the body is parsed, and a login redirect replaces the code with 4000 and
     * suppresses the toast. A null response or body, or any exception while reading or parsing,
     * falls through to buildUnknownError.
     */
    fun handleErrorWithBody(throwable: Throwable, showToast: Boolean): ResponseBean<*> {
        if (throwable is HttpException) {
            try {
                // let is inline, so the returns inside it leave handleErrorWithBody directly.
                throwable.response()?.let { response ->
                    if (response.code() == 404) {
                        return ResponseBean<Any>().apply { code = 404 }
                    }
                    response.errorBody()?.let {
                        // string() consumes the error body, so it can be read only once per
                        // response.
                        val responseBean = Gson().fromJson(it.string(), ResponseBean::class.java)
                        if (handleLoginRedirect(responseBean, response)) {
                            responseBean.code = 4000
                        } else if (showToast) {
                            postToast(responseBean.msg)
                        }
                        return responseBean
                    }
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }
        KLog.info(throwable.localizedMessage)
        return buildUnknownError(throwable, showToast)
    }

    /**
     * Like handleErrorWithBody, but the caller sees the parsed bean first. If the callback returns
     * true, neither the redirect nor the toast runs. A 404 gets no special case here, and the
     * fallback always toasts.
     */
    fun handleErrorWithCallback(throwable: Throwable,callback: OneArgFunction): ResponseBean<*> {
        if (throwable is HttpException) {
            try {
                throwable.response()?.let { response ->
                    response.errorBody()?.let {
                        val responseBean = Gson().fromJson(it.string(), ResponseBean::class.java)
                        if(!(callback.invoke(responseBean) as Boolean)) {
                            if (handleLoginRedirect(responseBean, response)) {
                                responseBean.code = 4000
                            } else {
                                postToast(responseBean.msg)
                            }
                        }
                        return responseBean
                    }
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }
        return buildUnknownError(throwable, true)
    }

    /**
     * While online it toasts the exception's message, or nothing if that is null. While offline it
     * toasts the disconnect string resource.
     */
    override fun onException(e: Exception) {
        if (NetUtils.isNetworkAvailable(AppEnvironment.getContext())) {
            e.localizedMessage?.let { postToast(it) }
        } else {
            postToastRes(R.string.network_disconnect_server)
        }
    }

    /**
     * For codes of 300 and above, a msg that parses as a ResponseBean produces no toast here. Only
     * text that is not valid JSON is toasted raw.
     */
    override fun onResponse(code: Int, msg: String) {
        if (code >= 300) {
            try {
                val responseBean = Gson().fromJson(msg, ResponseBean::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                postToast(msg)
            }
        }
    }
}

/*
 * Keeps the device's push token in private shared preferences and sends it, with platform and
 * device details, to the server through requestSystemClient. updateToken and saveToken store a
 * token and force an upload, while tryUploadToken sends only when the user is logged in, a token
 * is stored and the needUpload flag is set. clearUploadToken sends the same payload with an empty
 * token. Responses and errors are logged on the main thread.
 */
package com.cydalin.geo.core

import android.content.Context
import android.os.Build
import android.text.TextUtils
import app.log.KLog
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.network.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class FirebaseTokenUploader  {
    companion object{
        /**
         * A synchronized lazy creates one shared instance even when first reached from several
         * threads; getInstance and getLazyInstance both return it.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FirebaseTokenUploader() }
        fun getInstance() = lazyInstance.value
        fun getLazyInstance() = lazyInstance.value
    }

    fun clearUploadToken(){
        // Builds the normal upload payload with an empty token; unlike tryUploadToken there is no
        // login check, and the stored token and needUpload flag are left as they are.
        val pushToken = JSONObject().apply {
            put("google","")
        }
        val json = JSONObject().apply {
            put("push_token", pushToken.toString())
            put("platform",1)
            put("device_brand", Build.BRAND)
            put("device_model", Build.MODEL)
            put("device_version", Build.VERSION.RELEASE)
        }
        KLog.info("json = $json")
        val body = HttpParamUtils.getInstance().getPostBody(json.toString())
        ApiService.Builder.getApiServer().requestSystemClient(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                KLog.info(it.toString())
            }
                , {
                    KLog.info(ApiErrorHandler.handleErrorWithBody(it,false).toString())
                    KLog.error(it.localizedMessage)
            })
    }

    fun updateToken(context: Context, token: String){
        KLog.info("token = $token")
        val sharedPreferences = context.getSharedPreferences("FirebaseTokenUploader", Context.MODE_PRIVATE)
        val lastToken = sharedPreferences.getString("token","")
        // A token equal to the stored one returns without uploading; the stored default is "", so
        // any non-empty first token is saved and sent.
        if(!lastToken.equals(token)){
            sharedPreferences.edit().apply {
                putString("token",token)
            }.apply()
            tryUploadToken(context,true)
        }
    }

    fun tryUploadToken(context: Context, forceUpload:Boolean){
        // Returning here happens before forceUpload is written, so a forced call made while logged
        // out leaves the needUpload flag unchanged.
        if(!AccountManager.instance.isLoggedIn()){
            KLog.error("is not login")
            return
        }
        val sharedPreferences = context.getSharedPreferences("FirebaseTokenUploader", Context.MODE_PRIVATE)
        if(forceUpload){
            sharedPreferences.edit().apply {
                putBoolean("needUpload",true)
            }.apply()
        }
        val token = sharedPreferences.getString("token","")
        // Defaults to true, so a stored token that has never been uploaded is sent even when
        // forceUpload is false.
        val needUpload = sharedPreferences.getBoolean("needUpload",true)
        if(needUpload && !TextUtils.isEmpty(token)){
            KLog.info("upload token $token")
            val pushToken = JSONObject().apply {
                put("google",token)
            }
            val json = JSONObject().apply {
                put("push_token", pushToken.toString())
                put("platform",1)
                put("device_brand", Build.BRAND)
                put("device_model", Build.MODEL)
                put("device_version", Build.VERSION.RELEASE)
            }
            KLog.info("json = $json")
            val body = HttpParamUtils.getInstance().getPostBody(json.toString())
            ApiService.Builder.getApiServer().requestSystemClient(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only code 0 clears the flag; any other code or an error leaves it true, so
                    // the next call resends the token.
                    if(it.code == 0){
                        sharedPreferences.edit().apply {
                            putBoolean("needUpload",false)
                        }.apply()
                    }
                     KLog.info(it.toString())
                }
                    , {
                        KLog.info(ApiErrorHandler.handleErrorWithBody(it,false).toString())
                        KLog.error(it.localizedMessage)
                })
        }
    }

    /**
     * Unlike updateToken, this stores the token and forces an upload even when the token has not
     * changed.
     */
    fun saveToken(context: Context, token: String){
        context.getSharedPreferences("FirebaseTokenUploader", Context.MODE_PRIVATE).edit().apply {
            putString("token",token)
        }.apply()
        tryUploadToken(context,true)
    }
}

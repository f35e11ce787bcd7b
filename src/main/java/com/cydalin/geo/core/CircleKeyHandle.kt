/*
 * Manages the per-circle message keys held by CipherManager: creating them, fetching them from the
 * server and handing them to other members. checkCircleKeys finds circles with no stored key. The
 * owner of a single-member or no_msg_key circle creates one locally and uploads it through
 * uploadCircleCode. Every other missing key is requested in one batch, and decryptAndStoreKey
 * unwraps each result with the own RSA private key. refreshCircleData pulls pending join and
 * recovery requests, and handleJoinRequests answers them by RSA-encrypting the stored key for each
 * requester. Network calls run on the io scheduler and report on the main thread, and errors go to
 * ApiErrorHandler and the log.
 */
package com.cydalin.geo.core

import android.content.Context
import app.json.AesUtils
import app.json.Base64Utils
import app.json.CipherManager
import app.json.RandomStrings
import app.json.RsaUtils
import app.log.AppEnvironment
import app.log.KLog
import com.google.gson.Gson
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.JoinRequestBean
import com.cydalin.geo.core.network.bean.JoinResponseBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Holds no fields of its own; all key state lives in CipherManager and the join id in
 * SharedPreferences.
 */
object CircleKeyHandle {

    
    /**
     * Sends an empty parameter map. When the response has data, its join and recover lists go to
     * handleJoinRequests; a null data field is silently ignored.
     */
    fun refreshCircleData() {
        val map: MutableMap<String, String> = HashMap()
        val requestCircleDataRefresh = ApiService.Builder.getApiServer()
            .requestCircleDataRefresh(map)
        val observable = requestCircleDataRefresh
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(
            {
                val data = it.data
                data?.let { item ->
                    handleJoinRequests(item.circle_join_request, item.circle_recover_request)
                }
            },
            {
                val errorBody = ApiErrorHandler.handleErrorWithBody(it, false)
                KLog.info(errorBody.toString())

                KLog.error(it.localizedMessage)
            }
        )
    }

    
    /**
     * Circles that already have a stored key are skipped entirely, so calling this repeatedly only
     * acts on circles still missing one.
     */
    fun checkCircleKeys(circleList: List<CircleBean>) {
        val map: MutableMap<String, String> = HashMap()
        val circleId = ArrayList<String>()
        for (circleBean in circleList) {
            val circleKey = CipherManager.getInstance().getCircleKey(circleBean.id)
            if (circleKey.isEmpty()) {
                // True if either condition holds; for example, member_count 1 with no_msg_key
                // false still counts.
                val noMsgKey = circleBean.member_count == 1 || circleBean.no_msg_key
                // Only the owner of such a circle creates the key locally; in any other case the
                // circle id is queued for a server request instead.
                if (AccountManager.getInstanceHolder().isOwnCircle(circleBean) && noMsgKey) {
                    // The 32 random letters are stored as the string's bytes, so the key is 32
                    // bytes long.
                    val randomStr = RandomStrings.randomLetters(32)
                    KLog.info("#main1 create a new msg key")
                    CipherManager.getInstance().saveCircleKey(circleBean.id, randomStr.toByteArray())
                    uploadCircleCode(circleBean.id)
                } else {
                    KLog.info("#main4 key is empty,request key ${circleBean.id}")
                    circleId.add(circleBean.id.toString())
                }
            }
        }
        // A single request covers every queued circle; no request is made when every circle
        // already had a key or was handled locally.
        if (circleId.isNotEmpty()) {

            // Ids 5 and 9 become the parameter value "5,9".
            val circleIdsStr = java.lang.String.join(",", circleId)
            map["circle_id"] = circleIdsStr
            KLog.info("hashMap =  $map")
            val requestCircleKey = ApiService.Builder.getApiServer().requestCircleKey(map)
            val observable = requestCircleKey
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            observable.subscribe(
                {
                    val circleKeys = it.data
                    circleKeys?.let { list ->
                        for (key in list) {
                            // Entries with a null or empty msg_key are skipped, so those circles
                            // stay keyless until a later check.
                            if (!key.msg_key.isNullOrEmpty()) {
                                decryptAndStoreKey(key.circle_id, key.msg_key)
                            }
                        }
                    }
                },
                {
                    val errorBody = ApiErrorHandler.handleErrorWithBody(it, false)
                    KLog.info(errorBody.toString())
                    KLog.error(it.localizedMessage)
                }
            )
        }
    }

    /**
     * Encrypts the circle key with AES, keyed by the first 32 characters of the own public key.
     */
    fun encodeCircleCode(msgKey: ByteArray): String {

        val publicKey = CipherManager.getInstance().publicKey

        // Throws if the public key is shorter than 32 characters.
        val key = publicKey.substring(0, 32)

        val encodeText = AesUtils.encryptAesBytes(msgKey, key.toByteArray(AesUtils.ASCII))

        return encodeText
    }

    /**
     * Encrypts the circle key with each requester's RSA public key; mode 0 is a join, 1 a recovery.
     */
    private fun buildJoinResponses(
        joinRequests: List<JoinRequestBean>?,
        mode: Int
    ): List<JoinResponseBean> {
        val responses: MutableList<JoinResponseBean> = ArrayList()
        if (joinRequests != null) {
            for (joinRequestBean in joinRequests) {
                // Requests whose uid is the current account are skipped, so the user never answers
                // their own request.
                if (!AccountManager.getInstanceHolder().isUid(joinRequestBean.uid)) {
                    val msgKey = CipherManager.getInstance().getCircleKey(joinRequestBean.circle_id)
                    // A circle with no key on this device cannot be answered here, so the request
                    // is skipped.
                    if (msgKey.isEmpty()) {
                        KLog.warn("main3 msgKey is empty circle=" + joinRequestBean.circle_id)
                        continue
                    }
                    if (joinRequestBean.public_key.isEmpty()) {
                        KLog.warn("${joinRequestBean.uid} joinRequestBean public_key is empty=")
                        continue
                    }
                    KLog.info("main3 msgKey =$msgKey")
                    // The result is Base64-encoded below because the response travels as a JSON
                    // string.
                    val encrypt = RsaUtils.rsaEncrypt(msgKey, joinRequestBean.public_key)
                    val encryptKey = Base64Utils.encodeBase64(encrypt)
                    KLog.info("#main3 encryptKey=$encryptKey")
                    KLog.info("#main3 publicKey=${joinRequestBean.public_key}")
                    val bean = JoinResponseBean()
                    bean.circle_id = joinRequestBean.circle_id
                    bean.uid = joinRequestBean.uid
                    bean.msg_key = encryptKey
                    bean.public_key = joinRequestBean.public_key
                    bean.mode = mode
                    responses.add(bean)
                }
            }
        }
        return responses
    }

    /**
     * Receives one server entry per circle from checkCircleKeys.
     */
    private fun decryptAndStoreKey(circleId: Int, encryptKey: String) {
        // A reply of exactly "#" skips decryption; a key is created locally if none exists yet and
        // is then uploaded.
        if ("#" == encryptKey) {
            createMsgKeyIfMissing(circleId)
        } else {
            KLog.info("#main4 encryptKey=$encryptKey")
            KLog.info("#main4 publicKey=${CipherManager.getInstance().publicKey}")
            // Failures are caught and logged per entry, so one undecryptable key does not stop the
            // loop in checkCircleKeys from handling the rest.
            try {
                val msgKey = RsaUtils.rsaDecrypt(
                    Base64Utils.decodeBase64(encryptKey),
                    CipherManager.getInstance().privateKey
                )
                KLog.info("#main4 get msg size=${msgKey.size}")
                CipherManager.getInstance().saveCircleKey(circleId, msgKey)
                // Join tracking is settled only after the key is stored.
                completeJoinRequest(circleId)
            } catch (exception: Exception) {
                KLog.error(exception.message)
            }
        }
    }

    
    /**
     * Settles the join id that markJoinStarted recorded, so the success event fires at most once
     * per started join.
     */
    private fun completeJoinRequest(circleId: Int) {
        val prefs =
            AppEnvironment.getContext().getSharedPreferences("NAME_JOIN_TIME", Context.MODE_PRIVATE)
        val joinId = prefs.getInt("KEY_JOIN_ID", -1)
        // The entry is removed even when the ids differ. For example, with 7 stored and the key
        // for circle 3 arriving, the entry is cleared and no event is sent.
        prefs.edit().remove("KEY_JOIN_ID").apply()
        if (joinId == circleId) {
            AnalyticsTracker.getInstance().trackEventParams("CircleKeyGetSuccess")
            KLog.info("CircleKeyGetSuccess")
        }
    }


    /**
     * Reads the stored key, encrypts it with encodeCircleCode and posts it as the JSON object
     * {"circle_code": ...} under the circle's id.
     */
    private fun uploadCircleCode( circleId: Int) {
        val circleKey = CipherManager.getInstance().getCircleKey(circleId)
        // An empty stored key is encrypted as-is; the callers check for a key before calling this.
        val circleCode = encodeCircleCode(circleKey)

        KLog.debug("circleId=$circleId EncodeKey=$circleCode  publicKey=${CipherManager.getInstance().publicKey.substring(0,32)}")

        // Insertion order is kept, which fixes the order of fields in the JSON body.
        val jsonHashParams: MutableMap<String, String> = LinkedHashMap()
        jsonHashParams["circle_code"] = circleCode
        KLog.debug("putCircleCode " + Gson().toJson(jsonHashParams))
        val body =
            HttpParamUtils.getInstance().getPostBody(Gson().toJson(jsonHashParams))

        val postCircleCode = ApiService.Builder.getApiServer().postCircleCode(circleId.toString(), body)
        val observable = postCircleCode
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(
            {
                KLog.info(it.toString())
            },
            {
                val errorBody = ApiErrorHandler.handleErrorWithBody(it, false)
                KLog.info(errorBody.toString())

                KLog.error(it.localizedMessage)
                it.printStackTrace()
            }
        )
    }

    
    /**
     * Lets outside callers re-upload a key without creating one when it is missing.
     */
    fun uploadCircleCodeIfPresent(circleId: Int) {
        val circleKey = CipherManager.getInstance().getCircleKey(circleId)
        if (circleKey.isNotEmpty()) {
            uploadCircleCode(circleId)
        }
    }

    
    /**
     * Uses the same creation path as the owner branch of checkCircleKeys. It is also reached when
     * the server replies with "#", and it does nothing if a key already exists.
     */
    fun createMsgKeyIfMissing(circleId: Int) {
        val circleKey = CipherManager.getInstance().getCircleKey(circleId)
        if (circleKey.isEmpty()) {
            val randomStr = RandomStrings.randomLetters(32)
            KLog.info("#main1 create a new msg key")
            CipherManager.getInstance().saveCircleKey(circleId, randomStr.toByteArray())
            uploadCircleCode(circleId)
        }
    }

    
    /**
     * The default of -1 means no join is pending. While one is pending, further calls neither
     * overwrite the stored id nor send the start event again.
     */
    fun markJoinStarted(context: Context, circleId: Int) {
        val prefs = context.getSharedPreferences("NAME_JOIN_TIME", Context.MODE_PRIVATE)
        val joinId = prefs.getInt("KEY_JOIN_ID", -1)
        if (joinId < 0) {
            prefs.edit().putInt("KEY_JOIN_ID", circleId).apply()
            AnalyticsTracker.getInstance().trackEventParams("CircleKeyGetStart")
        }
    }

    
    /**
     * Join requests are tagged mode 0 and recovery requests mode 1, and both are sent together in
     * one POST.
     */
    fun handleJoinRequests(
        joinRequests: List<JoinRequestBean>?,
       recoverRequests: List<JoinRequestBean>?
    ) {
        KLog.info("#main2 requestCircleDataRefresh=$joinRequests  $recoverRequests")

        if (!joinRequests.isNullOrEmpty() || !recoverRequests.isNullOrEmpty()) {
            val jsonList: MutableList<JoinResponseBean> = ArrayList()
            jsonList.addAll(buildJoinResponses(joinRequests, 0))
            jsonList.addAll(buildJoinResponses(recoverRequests, 1))
            // Nothing is posted when every request was skipped, for example because all came from
            // the current user or this device holds no key.
            if (jsonList.isEmpty()) {
                return
            }
            val json = Gson().toJson(jsonList)
            KLog.info(json)
            val body = HttpParamUtils.getInstance().getPostBody(json)
            val requestCircleKey = ApiService.Builder.getApiServer().postCircleJoinResponse(body)
            val observable = requestCircleKey
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            observable.subscribe(
                {
                    it.code
                    KLog.info(it.toString())
                },
                {
                    val errorBody = ApiErrorHandler.handleErrorWithBody(it, false)
                    KLog.info(errorBody.toString())
                    KLog.error(it.localizedMessage)
                }
            )
        }
    }
    /**
     * Clears every stored circle key, so the next checkCircleKeys treats all circles as missing.
     */
    fun resetKeys() {
        CipherManager.getInstance().clearCircleKeys()
    }
}

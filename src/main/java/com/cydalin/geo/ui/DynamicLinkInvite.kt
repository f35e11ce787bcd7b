/*
 * Turns invite deep-link parameters into a circle join, either right away for a logged-in user
 * with a username or later from a code parked in the LINK_INVITE_NAME preferences.
 * handleInviteLink chooses the path, and resumePendingInvite replays a parked code. Both lead into
 * tryJoinInviteCircle, which posts the code on an IO thread and handles the reply on the main
 * thread. A successful join stores the circle id, may open the map, and asks the
 * application-scoped CircleViewModel to reload circles. One specific error code may open billing
 * instead.
 */
package com.cydalin.geo.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.MainMapActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class DynamicLinkInvite(private val context: Context) {

    companion object {
        private const val KEY_INVITE_CODE = "INVITE_CODE"
        private const val KEY_JOIN_CIRCLE_ID = "JOIN_CIRCLE_ID"
    }

    private val preferences: SharedPreferences = context.getSharedPreferences("LINK_INVITE_NAME", Context.MODE_PRIVATE)

    /**
     * Returns -1 when no joined circle id has been stored, or after clearJoinCircleId.
     */
    fun getJoinCircleId(): Int = preferences.getInt(KEY_JOIN_CIRCLE_ID, -1)

    fun clearJoinCircleId() {
        preferences.edit().remove(KEY_JOIN_CIRCLE_ID).apply()
    }

    fun saveJoinedCircleId(circleId: Int) {
        preferences.edit().putInt(KEY_JOIN_CIRCLE_ID, circleId).apply()
        CircleKeyHandle.markJoinStarted(context, circleId)
    }

    /**
     * Returns false and changes nothing unless utm_source is exactly "Invite". Otherwise it sets
     * the KEY_GUIDE flag and returns true, whether the join starts now or the code is parked.
     */
    fun handleInviteLink(params: Map<String, String?>): Boolean {
        val source = params["utm_source"]
        val linkName = params["name"]
        val code = params["code"]
        if (source != "Invite") return false

        context.getSharedPreferences("KEY_GUIDE", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("KEY_GUIDE", true)
            .apply()

        val userInfo = AccountManager.getInstance().getUserInfo()
        // Both a login and a non-empty username are needed to join now; otherwise the code waits
        // in preferences for resumePendingInvite.
        val isReadyToJoin = AccountManager.getInstance().isLoggedIn() && !userInfo?.username.isNullOrEmpty()
        if (isReadyToJoin) {
            tryJoinInviteCircle(code, true)
        } else {
            preferences.edit().putString(KEY_INVITE_CODE, code).apply()
        }
        return true
    }

    /**
     * Passes false as the join flag, so a successful join from here also starts MainMapActivity.
     */
    fun resumePendingInvite() {
        val pendingCode = preferences.getString(KEY_INVITE_CODE, "")
        if (!pendingCode.isNullOrEmpty()) {
            tryJoinInviteCircle(pendingCode, false)
        }
    }

    private fun openBillingIfNeeded() {
        if (!AccountManager.getInstance().isMember()) {
            val intent = Intent(context, BillingActivity::class.java)
            intent.putExtra("KEY_FROM", "joincircle")
            context.startActivity(intent)
        }
    }

    /**
     * The id is saved before any navigation. The ViewModel uses the application as its store
     * owner, so every caller that does the same shares one instance.
     */
    private fun onCircleJoined(circleId: Int, isHomePage: Boolean) {
        saveJoinedCircleId(circleId)
        if (!isHomePage) {
            context.startActivity(Intent(context, MainMapActivity::class.java))
        }
        ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(MainApplication.getInstance())
        ).get(CircleViewModel::class.java)
            .requestAllCircle(circleId, null)
    }

    private fun tryJoinInviteCircle(code: String?, isLogin: Boolean) {
        // The parked code is removed before the request, so a failed join is not retried by a
        // later resumePendingInvite.
        preferences.edit().remove(KEY_INVITE_CODE).apply()
        val json = JSONObject()
        json.put("match_code", code)
        val body = HttpParamUtils.getInstance().getPostBody(json.toString())
        KLog.info("json = $json")
        ApiService.Builder.getApiServer().postJoinCircle(HashMap(), body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                KLog.debug(it.toString())
                if (it.code == 0) {
                    AnalyticsTracker.getInstance().trackEventParams("CircleJoined", "join_type", "link")
                    onCircleJoined(it.data.id, isLogin)
                }
                // Logged for every reply that arrives without an error, including replies whose
                // code is not 0.
                AnalyticsTracker.getInstance().trackEventParams("JoinSubmitSuccess")
            }, {
                val bean = ApiErrorHandler.handleErrorWithBody<CircleBean>(it, true)
                KLog.error(it.localizedMessage)
                // Only this error code leads to billing, and openBillingIfNeeded still skips
                // members.
                if (bean.code == 40102) {
                    openBillingIfNeeded()
                }
            })
    }
}

/*
 * Runs startup work for the launcher screen and then leaves it. onCreate sets up views, analytics,
 * event configuration, an FCM token upload and a dynamic-link lookup, and creates a
 * BillingManager. It ends by calling navigateAfterSplash, which starts the login or post-login
 * screen and finishes this activity. A dynamic link whose referrer carries utm_source=Invite is
 * handed to DynamicLinkInvite. The subscribe button on the guide pages also calls
 * navigateAfterSplash, then records in preferences that the first launch is over.
 */
package com.cydalin.geo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.cydalin.geo.R
import app.location.AndroidLocationHelper
import app.log.KLog
import app.log.LogCleaner
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.FirebaseTokenUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.billing.BillingManager
import com.cydalin.geo.core.billing.FreeBillingCollector
import com.cydalin.geo.core.network.HostChecker
import com.cydalin.geo.ui.event.EventManager
import com.cydalin.geo.ui.login.LoginViewModel
import com.cydalin.geo.ui.login.NewLoginActivity
import com.cydalin.geo.ui.upgrade.UpgradeHelper

class SplashActivity : BaseBackActivity() {

    companion object {
        private const val TAG = "SplashActivity"
        /**
         * Held in the companion, so it outlives any one activity instance. onCreate reloads it
         * from preferences, where it stays true until the subscribe button is pressed.
         */
        private var firstLaunch = true

        val isFirstLaunch: Boolean
            get() = firstLaunch
    }

    lateinit var loginViewModel: LoginViewModel
    private var linkHandled = false
    val viewCache = mutableMapOf<Int, View>()
    /**
     * Entries here and in imgsTxt pair by index, so both lists must keep the same order and
     * length.
     */
    private val imgs = ArrayList<Int>()
    private val imgsTxt = ArrayList<Int>()
    private var billingManager: BillingManager? = null

    /**
     * A nested, not inner, class, so it holds no reference to the activity.
     */
    class SplashBillingListener : BillingManager.BillingListener {
        override fun onBillingReady() {
        }

        override fun onPurchasesUpdated(purchases: MutableList<Purchase>) {
            KLog.debug("purchases = ${purchases?.toString()}")
            // isEnabled becomes true only when the update lists no purchases; any purchase sets it
            // to false.
            AccountManager.getInstance().isEnabled = purchases.isNullOrEmpty()
        }

        override fun onBuyFailed(responseCode: Int) {
            KLog.debug(TAG, "onBuyFailed responseCode = $responseCode")
        }
    }

    init {
        imgs.add(R.drawable.guide1)
        imgs.add(R.drawable.guide3)
        imgs.add(R.drawable.guide2)
        imgs.add(R.drawable.guide0)
        imgsTxt.add(R.string.guide_tip1)
        imgsTxt.add(R.string.guide_tip3)
        imgsTxt.add(R.string.guide_tip2)
        imgsTxt.add(R.string.guide_tip0)
    }

    override fun getLayoutResId(): Int = R.layout.activity_splash

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        initData()
        initListeners()

        adapterNavigationBarHeight(getViewCached(R.id.navigation_view_holder2))

        HostChecker.checkHost(this)
        FreeBillingCollector.recordAppStart()

        loginViewModel = ViewModelProvider(
            MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )
            .get(LoginViewModel::class.java)

        UpgradeHelper.resetCheck()
        val eventManager = EventManager.getOrCreate(this)
        eventManager.updateConfig(this)
        eventManager.systemInit()
        val sharePref = getSharedPreferences(TAG, Context.MODE_PRIVATE)
        // The default of true means a device with no stored value counts as a first launch.
        firstLaunch = sharePref.getBoolean(TAG, true)

        (getViewCached(R.id.button_subscribe) as TextView).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("WelcomeStart")
            navigateAfterSplash()
            // The flag is cleared only from this click, never by the automatic navigation at the
            // end of onCreate.
            sharePref.edit().putBoolean(TAG, false).apply()
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                KLog.warn("firebase", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            FirebaseTokenUploader.getLazyInstance().updateToken(this, token)
        }

        AndroidLocationHelper.isLocationEnabled(this)

        LogCleaner.cleanOldLogs()

        val appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        KLog.info("appsFlyerUID=$appsFlyerUid")

        Firebase.dynamicLinks.getDynamicLink(intent).addOnSuccessListener(this) { pendingDynamicLinkData ->
            if (pendingDynamicLinkData != null) {
                val deepLink: Uri? = pendingDynamicLinkData.link
                Log.i("DynamicLink", "link=$deepLink")
                val utms = parseReferrerParams(deepLink)
                val code = utms["code"]
                val source = utms["utm_source"]
                val name = utms["name"]
                Log.i("DynamicLink", "code=$code utm_source=$source name=$name")

                val dynamicLinkInvite = DynamicLinkInvite(this)
                // True only for an invite link. DynamicLinkInvite then either joins right away or
                // parks the code.
                linkHandled = dynamicLinkInvite.handleInviteLink(utms)
            }
        }.addOnFailureListener(this) { e -> Log.w("DynamicLink", "getDynamicLink:onFailure", e) }

        KLog.info("DynamicLink", "getDynamicLink data=${intent?.data?.toString()} ${intent?.extras}")

        billingManager = BillingManager(this, SplashBillingListener())
        // Runs on every launch right after setup, so the activity finishes within onCreate even
        // while the guide pages exist.
        navigateAfterSplash()
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager?.release()
    }

    /**
     * Reads only the referrer query parameter and splits it into key=value pairs separated by &.
     * For example, referrer "code=ab12&utm_source=Invite&x" yields code=ab12 and
     * utm_source=Invite, and drops x because it has no "=". A piece with two "=" is also dropped,
     * "k=" gives an empty value, and a repeated key keeps its last value. A null URI or a missing
     * referrer gives an empty map.
     */
    private fun parseReferrerParams(linkDataUri: Uri?): Map<String, String> {
        val params = mutableMapOf<String, String>()

        val referrerString = linkDataUri?.getQueryParameter("referrer")
        if (!TextUtils.isEmpty(referrerString)) {
            val referrerParts = referrerString!!.split("&")
            for (part in referrerParts) {
                val keyValue = part.split("=")
                if (keyValue.size == 2) {
                    val key = keyValue[0]
                    val value = keyValue[1]
                    params[key] = value
                }
            }
        }
        return params
    }

    /**
     * Memoizes findViewById. A null result is not cached, so a missing view is looked up again on
     * each call.
     */
    fun getViewCached(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * Every path, including a thrown error, ends in finish. Logged-in users go through
     * StartupNavigator with an empty source; everyone else gets NewLoginActivity.
     */
    private fun navigateAfterSplash() {
        try {
            val accountManager = AccountManager.getInstance()
            if (accountManager.isLoggedIn()) {
                AnalyticsTracker.getInstance().trackEventParams("Open", "open_type", "open_logged")
                StartupNavigator.navigateAfterLogin(this, accountManager.getUserInfo(), "")
            } else {
                AnalyticsTracker.getInstance().trackEventParams("Open", "open_type", "open_unlogged")
                startActivity(Intent(this, NewLoginActivity::class.java))
            }
        } catch (e: Throwable) {
            KLog.error(e)
        } finally {
            finish()
        }
    }
}

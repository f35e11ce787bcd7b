/*
 * Decides whether to show a consent layer, drives one display of it, reports the outcome to a
 * caller and mirrors consent into Firebase Analytics. shouldShowCmp combines a default-locale
 * country check with a stored flag that defaults to true. showIfNeeded builds a fresh CmpManager,
 * registers callbacks and asks the manager to check and open the layer. The callbacks log a bucket
 * of the time since that start. They clear the stored flag when the layer was not opened or a
 * button was clicked, and forward to the single current CmpCallback.
 */
package com.cydalin.geo.cmp

import android.content.Context

import app.log.KLog
import app.util.PrefsStore

import com.google.firebase.analytics.FirebaseAnalytics
import com.cydalin.geo.common.AnalyticsTracker

import java.util.Locale

import kotlin.LazyThreadSafetyMode

import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback
import net.consentmanager.sdk.common.callbacks.OnCloseCallback
import net.consentmanager.sdk.common.callbacks.OnErrorCallback
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback
import net.consentmanager.sdk.common.callbacks.OnOpenCallback
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

class CmpHelper(private val context: Context) : CmpGoogleAnalyticsInterface {
    interface CmpCallback {
        fun onOpen()
        fun onFailed()
        fun onDismissed()
    }

    /**
     * Built lazily with no locking, so every access must come from one thread; it is keyed by TAG
     * and bound to the application context.
     */
    private val prefsStore by lazy(LazyThreadSafetyMode.NONE) {
        PrefsStore(context.applicationContext, TAG)
    }
    /**
     * Replaced on each showIfNeeded call; the button callback reads it to summarise purposes and
     * vendors.
     */
    private var cmpManager: CmpManager? = null

    /**
     * Only the latest caller receives events; a second showIfNeeded overwrites it.
     */
    private var callback: CmpCallback? = null

    /**
     * Set just before the open request; until showIfNeeded runs it stays 0, so any bucket measured
     * then falls in 10s+.
     */
    private var startTimeMillis: Long = 0L

    private fun reportNoDisplayTime() {
        val bucket = elapsedTimeBucket()
        AnalyticsTracker.logAction("CMP_NoDisplay_Time", bucket)
    }

    /**
     * E.g. 3,200 ms elapsed gives "0-5s", exactly 5,000 ms gives "5-10s", 12,000 ms gives "10s+".
     */
    private fun elapsedTimeBucket(): String {
        val elapsedMs = System.currentTimeMillis() - startTimeMillis
        val result = when {
            elapsedMs < 5_000L -> "0-5s"
            elapsedMs < 10_000L -> "5-10s"
            else -> "10s+"
        }
        return result
    }

    @JvmName("readPrefsStore") private fun getPrefsStore(): PrefsStore {
        return prefsStore
    }

    private fun isEeaArea(): Boolean {
        try {
            // EEA countries plus Switzerland and the United Kingdom
            val eeaCountries = arrayListOf(
                "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR",
                "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI",
                "ES", "SE", "CH", "GB"
            )
            // Uses the default locale's region, not the device location; a locale with no country
            // gives an empty code, which is not in the list.
            val country = Locale.getDefault().country
            val countryCode = country.uppercase(Locale.ENGLISH)
            KLog.error(TAG, "isEeaArea country: $countryCode")
            return eeaCountries.contains(countryCode)
        } catch (t: Exception) {
            KLog.error(TAG, "isEeaArea error: $t")
            return false
        }
    }

    private fun initCmpManager() {
        // Sets fields on CmpConfig and hands it to createInstance; the language follows the
        // default locale at call time.
        val config = CmpConfig.also { it ->
            it.id = "YOUR_CMP_ID"
            it.language = Locale.getDefault().language
            it.domain = "delivery.consentmanager.net"
            it.appName = "Geonection_Android"
            it.isDebugMode = false
            it.timeout = 3000
        }

        KLog.debug(TAG, "init: $config")

        cmpManager = CmpManager.createInstance(context, config)
    }

    fun shouldShowCmp(): Boolean {
        // Both must hold: a DE locale with no stored flag shows the layer, while a US locale never
        // does, whatever the flag.
        return isEeaArea() && readNeedShowFlag()
    }

    /**
     * Creates a new manager on every call. cmpCallback gets onOpen when the layer shows,
     * onDismissed on a button click or when the layer is not opened, and onFailed on error.
     */
    fun showIfNeeded(cmpCallback: CmpCallback) {
        initCmpManager()
        KLog.debug(TAG, "checkShow ${cmpManager != null} ${cmpManager?.needsAcceptance()}")
        KLog.debug(TAG, "checkShow ${cmpManager?.enabledPurposeList?.joinToString(",")}")
        // If no manager was created, the caller gets onFailed and no callbacks or start time are
        // set.
        if (cmpManager == null) {
            cmpCallback.onFailed()
            return
        }

        cmpManager?.let { manager ->
            callback = cmpCallback

            // Routes consent changes from the manager into updateGoogleConsent.
            manager.setGoogleAnalyticsCallback(this)

            manager.setCallbacks(
                createOpenCallback(),
                createCloseCallback(),
                createNotOpenedCallback(),
                createErrorCallback(),
                createButtonClickCallback()
            )

            // Taken after setup and right before the open request, so the buckets measure only the
            // check-and-open time.
            startTimeMillis = System.currentTimeMillis()

            // This listener only logs; outcomes reach the caller through the callbacks set above.
            manager.checkAndOpenConsentLayer(context, CmpLayerListener())
        }
    }

    override fun updateGoogleConsent(consentMap: Map<ConsentType, ConsentStatus>) {
        KLog.debug(TAG, "updateGoogleConsent $consentMap")
        // Only ad and analytics storage are mapped; any other consent type returns null from the
        // lambda and is dropped, so Firebase gets at most these two entries.
        val consentStatusMap = consentMap.entries.mapNotNull { entry ->
            val consentType = when (entry.key) {
                ConsentType.AD_STORAGE -> FirebaseAnalytics.ConsentType.AD_STORAGE
                ConsentType.ANALYTICS_STORAGE -> FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE
                else -> return@mapNotNull null
            }
            // Used as an expression without else, this when compiles only because GRANTED and
            // DENIED cover every ConsentStatus value.
            val consentStatus = when (entry.value) {
                ConsentStatus.GRANTED -> FirebaseAnalytics.ConsentStatus.GRANTED
                ConsentStatus.DENIED -> FirebaseAnalytics.ConsentStatus.DENIED
            }
            consentType to consentStatus
        }.toMap()
        FirebaseAnalytics.getInstance(context.applicationContext).setConsent(consentStatusMap)
    }

    private fun createOpenCallback(): OnOpenCallback {
        return object : OnOpenCallback {
            override fun onConsentLayerOpened() {
                // Logs the display latency before notifying; e.g. opening 7 s after the start is
                // logged as "5-10s".
                val bucket = elapsedTimeBucket()
                AnalyticsTracker.logAction("CMP_Display_Time", bucket)

                KLog.debug(TAG, "onConsentLayerOpened")
                callback?.onOpen()
            }
        }
    }

    private fun createCloseCallback(): OnCloseCallback {
        return ConsentCloseCallback()
    }

    private fun createNotOpenedCallback(): OnNotOpenedCallback {
        return object : OnNotOpenedCallback {
            override fun onConsentLayerNotOpened() {
                reportNoDisplayTime()
                // Not opened counts as handled: the flag is cleared, so shouldShowCmp returns
                // false from then on, even inside the area.
                storeNeedShowFlag(needShow = false)
                KLog.debug(TAG, "onConsentLayerNotOpened")
                callback?.onDismissed()
            }
        }
    }

    private fun createErrorCallback(): OnErrorCallback {
        return object : OnErrorCallback {
            override fun onErrorOccurred(type: CmpError, message: String) {
                // Errors log a no-display bucket but leave the stored flag as it is, so the layer
                // is offered again on a later call.
                reportNoDisplayTime()
                KLog.debug(TAG, "onErrorOccurred $type msg:$message")
                callback?.onFailed()
            }
        }
    }

    private fun createButtonClickCallback(): OnButtonClickedCallback {
        return object : OnButtonClickedCallback {
            private fun summarizeConsentState(): String {
                // Reads the current cmpManager, which may be a newer instance if showIfNeeded ran
                // again.
                val manager = cmpManager ?: return "cmpManager is null"
                val enabledPurposes = manager.enabledPurposeList
                val allPurposes = manager.allPurposeList
                val enabledVendors = manager.enabledVendorList
                val allVendors = manager.allVendorsList
                return "enablePurpose=$enabledPurposes allPurpose=$allPurposes enableVendor=$enabledVendors allVendor=$allVendors"
            }

            override fun onButtonClicked(event: CmpButtonEvent) {
                // Every button event clears the flag, whatever choice it carries, so the layer is
                // not offered again.
                storeNeedShowFlag(needShow = false)
                KLog.debug(
                    TAG,
                    "onButtonClicked $event and resultInfo=${summarizeConsentState()}"
                )
                callback?.onDismissed()
            }
        }
    }

    private fun readNeedShowFlag(): Boolean {
        return try {
            val storeInfo = getPrefsStore()
            // A missing key defaults to true, so a fresh install shows the layer once the area
            // check passes; a read error yields false.
            storeInfo?.getBooleanOrDefault("keyNeedShowCmp", true) ?: false
        } catch (t: Throwable) {
            KLog.error(TAG, "getShowCmpFlag error: $t")
            false
        }
    }

    private fun storeNeedShowFlag(needShow: Boolean) {
        try {
            val storeInfo = getPrefsStore()
            // Write failures are ignored; the stored flag then keeps its old value.
            storeInfo?.putBoolean2("keyNeedShowCmp", needShow)
        } catch (_: Throwable) {
        }
    }

    /**
     * Only logs layer requests and errors; none of these reach the outer CmpCallback.
     */
    class CmpLayerListener internal constructor() : CmpLayerAppEventListenerInterface {
        override fun onOpenRequest() {
            KLog.debug(TAG, "onOpenRequest")
        }

        override fun onCloseRequest() {
            KLog.debug(TAG, "onCloseRequest")
        }

        override fun onError(error: CmpError) {
            KLog.debug(TAG, "onError: $error")
        }
    }

    class ConsentCloseCallback internal constructor() : OnCloseCallback {
        /**
         * Closing only logs; the caller is notified from the button or not-opened callbacks
         * instead.
         */
        override fun onConsentLayerClosed() {
            KLog.debug(TAG, "onConsentLayerClosed")
        }
    }

    companion object {
        private const val TAG = "CmpHelper"
    }
}

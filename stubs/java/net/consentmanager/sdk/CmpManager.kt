// Stand-in for the consentmanager SDK (net.consentmanager.sdk.*). There is no web consent layer
// here: when consent is still needed, "opening" the layer answers at once with the choice in the
// system property geo.consent ("accept", anything else rejects), stores it, reports it to the
// Google consent callback and closes the layer, so a caller always hears back.
package net.consentmanager.sdk

import android.content.Context
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.*
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType
import net.consentmanager.sdk.consentmode.CmpGoogleAnalyticsInterface

class CmpManager private constructor(context: Context, val config: CmpConfig) {
    private val prefs = context.applicationContext.getSharedPreferences("cmp_" + config.id, Context.MODE_PRIVATE)
    private var analytics: CmpGoogleAnalyticsInterface? = null
    private var onOpen: OnOpenCallback? = null
    private var onClose: OnCloseCallback? = null
    private var onNotOpened: OnNotOpenedCallback? = null
    private var onButton: OnButtonClickedCallback? = null

    private val granted get() = prefs.getBoolean("accepted", false)

    /**
     * Always empty here; the SDK lists the purposes and vendors configured for the layer.
     */
    val allPurposeList: List<String> get() = emptyList()
    val allVendorsList: List<String> get() = emptyList()
    val enabledPurposeList: List<String> get() = if (granted) allPurposeList else emptyList()
    val enabledVendorList: List<String> get() = if (granted) allVendorsList else emptyList()

    fun needsAcceptance(): Boolean = !prefs.contains("accepted")

    fun setGoogleAnalyticsCallback(callback: CmpGoogleAnalyticsInterface) {
        analytics = callback
    }

    fun setCallbacks(open: OnOpenCallback?, close: OnCloseCallback?, notOpened: OnNotOpenedCallback?,
                     error: OnErrorCallback?, button: OnButtonClickedCallback?) {
        // The error callback is dropped; the SDK calls it when something fails.
        onOpen = open; onClose = close; onNotOpened = notOpened; onButton = button
    }

    fun checkAndOpenConsentLayer(context: Context, listener: CmpLayerAppEventListenerInterface) {
        if (!needsAcceptance()) {
            onNotOpened?.onConsentLayerNotOpened()
            return
        }
        listener.onOpenRequest()
        onOpen?.onConsentLayerOpened()
        val accept = System.getProperty("geo.consent") == "accept"
        prefs.edit().putBoolean("accepted", accept).apply()
        val status = if (accept) ConsentStatus.GRANTED else ConsentStatus.DENIED
        // All consent types get one shared status; the SDK sets each from the purposes the user
        // accepted.
        analytics?.updateGoogleConsent(ConsentType.values().associateWith { status })
        onButton?.onButtonClicked(if (accept) CmpButtonEvent.AcceptAll else CmpButtonEvent.RejectAll)
        onClose?.onConsentLayerClosed()
        listener.onCloseRequest()
    }

    companion object {
        @JvmStatic
        fun createInstance(context: Context, config: CmpConfig) = CmpManager(context, config)
    }
}

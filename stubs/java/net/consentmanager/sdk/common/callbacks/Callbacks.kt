// Stand-ins for the consentmanager SDK's callback interfaces.
package net.consentmanager.sdk.common.callbacks

import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent

interface OnOpenCallback { fun onConsentLayerOpened() }

interface OnCloseCallback { fun onConsentLayerClosed() }

interface OnNotOpenedCallback { fun onConsentLayerNotOpened() }

interface OnErrorCallback { fun onErrorOccurred(type: CmpError, message: String) }

interface OnButtonClickedCallback { fun onButtonClicked(event: CmpButtonEvent) }

interface CmpLayerAppEventListenerInterface {
    fun onOpenRequest()
    fun onCloseRequest()
    fun onError(error: CmpError)
}

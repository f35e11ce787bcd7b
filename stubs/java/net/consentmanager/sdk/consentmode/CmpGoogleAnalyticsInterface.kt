// Stand-in for the consentmanager SDK's Google consent-mode callback.
package net.consentmanager.sdk.consentmode

import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentStatus
import net.consentmanager.sdk.consentlayer.model.valueObjects.ConsentType

interface CmpGoogleAnalyticsInterface {
    fun updateGoogleConsent(consentMap: Map<ConsentType, ConsentStatus>)
}

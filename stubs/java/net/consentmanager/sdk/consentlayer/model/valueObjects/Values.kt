// Stand-ins for the consentmanager SDK's value types.
package net.consentmanager.sdk.consentlayer.model.valueObjects

enum class CmpButtonEvent { AcceptAll, RejectAll }

enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

enum class ConsentStatus { GRANTED, DENIED }

// Stand-in for the consentmanager SDK's error kinds.
package net.consentmanager.sdk.common

enum class CmpError { NetworkError, TimeoutError, ConsentLayerError }

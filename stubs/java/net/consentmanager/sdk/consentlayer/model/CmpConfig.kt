// Stand-in for the consentmanager SDK's configuration object.
package net.consentmanager.sdk.consentlayer.model

object CmpConfig {
    var id: String = ""
    var domain: String = ""
    var appName: String = ""
    var language: String = ""
    var isDebugMode: Boolean = false
    var timeout: Int = 0

    override fun toString() = "CmpConfig(id=$id, domain=$domain, appName=$appName, language=$language)"
}

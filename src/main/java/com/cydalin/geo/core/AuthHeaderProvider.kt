/*
 * Holds the bearer tokens and supplies the Authorization header for each request.
 */
package com.cydalin.geo.core

import com.cydalin.geo.common.network.RetrofitManager
import okhttp3.Request

object AuthHeaderProvider : RetrofitManager.HeaderProvider {
    var accessToken: String = ""
        /**
         * Setting an access token clears cloudToken, so a cloud token must be set after its access
         * token.
         */
        @JvmName("putAccessToken") set(value) {
            field = value
            cloudToken = ""
        }
    var cloudToken: String = ""
        @JvmName("putCloudToken") set

    fun setAccessToken(token: String) { accessToken = token }
    fun setCloudToken(token: String) { cloudToken = token }

    /**
     * The access token goes first. For hosts ending in ".cloudservice.example", a non-blank
     * cloudToken overwrites it under the same key.
     */
    override fun getHeaderMap(request: Request): HashMap<String, String> {
        val headsMap = HashMap<String, String>(1)
        if (!accessToken.isNullOrBlank()) {
            headsMap["Authorization"] = "Bearer $accessToken"
        }
        if(!cloudToken.isNullOrBlank()) {
            if(request.url().host().endsWith(".cloudservice.example")) {
                headsMap["Authorization"] = "Bearer $cloudToken"
            }
        }
        return headsMap
    }
}

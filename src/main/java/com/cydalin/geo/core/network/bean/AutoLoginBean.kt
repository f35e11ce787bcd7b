/*
 * Holds six mutable token fields with data-class equals, hashCode and copy.
 */
package com.cydalin.geo.core.network.bean

data class AutoLoginBean constructor(
    var access_token: String,
    var expires_in: Int,
    var refresh_token: String,
    var token_type: String,
    var auto_login_token: String,
    var scope: String
)

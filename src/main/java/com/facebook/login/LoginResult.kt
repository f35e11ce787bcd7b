package com.facebook.login

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

/**
 * Contains information about the new state of the Access Token after a login attempt.
 */
data class LoginResult
/**
 * authenticationToken has a default but sits before required parameters, so positional callers
 * cannot skip it without naming arguments.
 */
@Suppress("KDocMissingDocumentation") constructor(
    /** Access Token for the current user after the login attempt. */
    val accessToken: AccessToken,

    /**
     * Any Authentication Tokens received, or null if none was received with this
     * result.
     */
    val authenticationToken: AuthenticationToken? = null,

    /** Recently granted permissions for the current user after the login attempt. */
    val recentlyGrantedPermissions: Set<String>,

    /** Recently denied permissions for the current user after the login attempt. */
    val recentlyDeniedPermissions: Set<String>
) {
    // For callers with no authentication token; passes null positionally.
    @Suppress("KDocMissingDocumentation")
    constructor(
        accessToken: AccessToken,
        recentlyGrantedPermissions: Set<String>,
        recentlyDeniedPermissions: Set<String>
    ) : this(
        accessToken,
        null,
        recentlyGrantedPermissions,
        recentlyDeniedPermissions
    )
}

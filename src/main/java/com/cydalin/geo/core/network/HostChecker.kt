package com.cydalin.geo.core.network

import android.content.Context
import com.cydalin.geo.core.api.AccountApi

/**
 * Hands out the account service. checkHost, run at splash, builds it ahead of the first login.
 */
object HostChecker {

    fun checkHost(context: Context) {
        getAccountService(context)
    }

    fun getAccountService(context: Context): AccountApi = AccountApi.getInstance()
}

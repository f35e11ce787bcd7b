/*
 * Requests the map token in the background and hands it to AddressHelp once the server answers
 * with a usable value.
 */
package com.cydalin.geo.core.network

import android.content.Context
import app.log.KLog
import com.cydalin.geo.common.address.AddressHelp
import io.reactivex.schedulers.Schedulers

/**
 * Fetches the Mapbox token once at start-up for AddressHelp's reverse-geocoding fallback.
 */
object MapboxTokenHelp {

    fun onInit(context: Context) {
        // subscribeOn puts the request on the io scheduler; with no observeOn, both callbacks also
        // run there.
        MapboxTokenApiService.Builder.getApiServer().requestToken()
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Only code 0 with a non-empty token is stored; any other reply leaves AddressHelp
                // untouched.
                if (it.code == 0 && !it.data.isNullOrEmpty()) AddressHelp.setMapboxToken(it.data)
            }, { KLog.error("mapbox token: " + it.localizedMessage) })
    }
}

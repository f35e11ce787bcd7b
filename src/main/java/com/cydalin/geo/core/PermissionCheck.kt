package com.cydalin.geo.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import app.log.KLog
import app.util.PrefsStore
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.set.LocationError
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * Works out this device's location-sharing state as a LocationError value (0 = fine) and sends it
 * to the server (as the user's "error", which the other members see) when it changed. The last
 * state the server took is kept, so the same one is sent once.
 */
object PermissionCheck {
    private const val KEY = "location_state"

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun isLocationPermissionMissing(context: Context) =
        !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasLocationPermissions(context: Context) = !isLocationPermissionMissing(context)

    fun hasFineLocationPermission(context: Context) = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun isLocationServiceEnabled(context: Context) =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    fun isLocationFullyEnabled(context: Context) =
        isLocationServiceEnabled(context) && granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun currentState(context: Context) = when {
        !isLocationServiceEnabled(context) -> LocationError.LOCATION_CLOSE.value
        isLocationPermissionMissing(context) -> LocationError.PERMISSION_CLOSE.value
        !granted(context, Manifest.permission.ACCESS_FINE_LOCATION) -> LocationError.PRECISE_CLOSE.value
        else -> 0
    }

    private fun store(context: Context, state: Int) {
        val prefs = PrefsStore(context, "permission_check")
        if (prefs.getInt(KEY, -1) != state) {
            KLog.info("PermissionCheck", "location state ${prefs.getInt(KEY, -1)} -> $state")
            val body = HttpParamUtils.getInstance().getPostBody(JSONObject().put("error", state).toString())
            ApiService.Builder.getApiServer().requestSetUserInfo(AccountManager.getInstance().getUserInfo()?.uid.toString(), body)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Kept once the server has it, so a failed send is tried again at the next check.
                    if (it.code == 0) prefs.putInt2(KEY, state)
                }, {
                    KLog.info(ApiErrorHandler.handleErrorWithBody(it, false).toString())
                })
        }
    }

    /** Re-reads the state and sends it when it changed. */
    fun checkPermission(context: Context) = store(context, currentState(context))

    /** Sends the logged-out state. */
    fun uploadLogout(context: Context) = store(context, LocationError.LOGOUT.value)

    /** Forgets the last state, so the next check records it again. */
    fun clearPermissionCache(context: Context) = PrefsStore(context, "permission_check").clear()
}

/*
 * Runs check-in from the main map screen. A tap on the check-in button checks location permission
 * and how fresh the last fix is, then opens a dialog with a map marker at that fix. Confirming
 * posts the fix to the server, encrypted with the current circle's key, together with a looked-up
 * address. The outcome is reported through toasts and analytics. The lastLocation Place is shared:
 * the dialog and onMapReady write it on the main thread, and checkInRequest reads it on an IO
 * coroutine. The dialog's MapView lifecycle is driven by hand, started when the dialog opens and
 * torn down when it is dismissed.
 */
package com.cydalin.geo.ui.circle

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.json.AesUtils
import app.json.CipherManager
import app.log.KLog
import app.ui.dialog.DialogFactory
import app.ui.dialog.LoadingDialog
import app.ui.dialog.ToastUtil
import app.util.LocationConverter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.address.AddressHelp
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.permission.PermissionDeniedActivity
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wires the check-in button in init and serves as the map callback for each dialog's MapView.
 * Every dialog opened by one instance shares lastLocation and loadingHelper.
 */
class MapCheckInContainer(
        private val fragment: MainMapFragment,
        private val mView: View,
        private val mCircleViewModel: CircleViewModel
) : OnMapReadyCallback {

    /**
     * Shown when confirm is tapped and dismissed in the request callback on either outcome.
     */
    val loadingHelper = LoadingDialog(mView.context)
    private val zoomLevel = 17f
    /**
     * Main-dispatcher scope; checkInRequest moves its work to IO from here.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Raw coordinates that are encrypted and sent on confirm.
     */
    private val lastLocation = Place()
    private val mAddressHelp: AddressHelp = AddressHelp.getInstance(mView.context)

    init {
        mView.findViewById<ShadowLayout>(R.id.image_location_check).setOnClickListener {
            // Without location permission the user is sent to PermissionDeniedActivity with
            // KEY_CLOSE set, and no dialog opens.
            if (PermissionCheck.isLocationPermissionMissing(it.context)) {
                it.context.startActivity(Intent(it.context, PermissionDeniedActivity::class.java).apply { putExtra("KEY_CLOSE", true) })
            } else {
                AnalyticsTracker.getInstance().trackEventParams("CheckInClick")
                val location = LocationUploader.instance.getLastLocation()
                // Check-in needs a valid location fix from the last minute
                if (location.latitude == 0.0 || System.currentTimeMillis() - location.time >= 60 * 1000L) {
                    ToastUtil.showToastWithDuration(it.context, it.context.getString(R.string.check_location_fail), 0, false, true)
                } else {
                    // Requires the view's context to be an Activity, or the cast throws.
                    showCheckInDialog(mView.context as Activity)
                }
            }
        }
    }

    private fun showCheckInMarker(map: GoogleMap, lng: LatLng) {
        // Jumps without animation to the fix at zoom 17.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(lng).zoom(zoomLevel).build()))
        val marker = map.addMarker(MarkerOptions().position(lng).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_check_in)))
        // A centre anchor puts the icon's middle on the point instead of its bottom edge.
        marker?.setAnchor(0.5f, 0.5f)
    }

    private fun showCheckInDialog(activity: Activity) {
        val layoutView = LayoutInflater.from(activity).inflate(R.layout.dialog_map_check_in, null)
        // Seeds lastLocation with the fix checked at the click, so a confirm before the map is ready
        // still has coordinates from this dialog.
        LocationUploader.instance.getLastLocation().let {
            lastLocation.latitude = it.latitude
            lastLocation.longitude = it.longitude
        }
        val dialog = DialogFactory.getInstance().createCommonDialog(layoutView, activity)
        dialog?.window?.let {
            it.decorView.setPadding(0, 0, 0, 0)
            val lp = it.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes = lp
        }

        val cancel = layoutView.findViewById<TextView>(R.id.tv_cancel)
        val confirm = layoutView.findViewById<TextView>(R.id.tv_confirm)

        confirm.setOnClickListener {
            loadingHelper.show()
            // Both the empty-key path and the network path invoke this on the main thread, so
            // toasts and dismiss run on the UI thread.
            checkInRequest { isSuccess ->
                if (isSuccess) {
                    AnalyticsTracker.getInstance().trackEventParams("CheckInDone", "checkin_outcome", "Success")
                    ToastUtil.showToastWithDuration(it.context, it.context.getString(R.string.check_in_success), 0, true, false)
                    // Only success closes the dialog; after a failure it stays open so confirm can
                    // be tapped again.
                    dialog.dismiss()
                } else {
                    AnalyticsTracker.getInstance().trackEventParams("CheckInDone", "checkin_outcome", "Fail")
                    ToastUtil.showToastWithDuration(it.context, it.context.getString(R.string.check_in_fail), 0, false, true)
                }
                loadingHelper.dismiss()
            }
        }
        cancel.setOnClickListener { dialog.dismiss() }

        val googleMapView = layoutView.findViewById<MapView>(R.id.map_view)
        // The dialog's MapView follows no fragment lifecycle, so its create, start and resume
        // calls are made here in order, with no saved state.
        googleMapView.onCreate(null)
        googleMapView.onStart()
        googleMapView.onResume()
        // Leads to onMapReady below once the map is ready.
        googleMapView.getMapAsync(this)
        // Tears the MapView down in reverse order on any dismissal, whether by cancel or by a
        // successful confirm.
        dialog?.setOnDismissListener {
            googleMapView.onPause()
            googleMapView.onStop()
            googleMapView.onDestroy()
        }
    }

    /**
     * With the offset enabled, converts through LocationConverter.gcjCoordinates and reads index 0
     * as latitude and index 1 as longitude; otherwise it keeps the raw values. It is used only for
     * the marker, while the server gets the raw lastLocation.
     */
    private fun getCorrectedLatLng(location: Location): LatLng {
        val gcjLatLng: DoubleArray
        return if (LocationConverter.isOffsetEnabled) {
            gcjLatLng = LocationConverter.gcjCoordinates(location.latitude, location.longitude)
            LatLng(gcjLatLng[0], gcjLatLng[1])
        } else {
            LatLng(location.latitude, location.longitude)
        }
    }

    /**
     * Encrypts lastLocation as JSON with the circle key, adds an address and posts both. It
     * reports true only for response code 0, and false for any other code, a missing key or a
     * request error.
     */
    fun checkInRequest(callback: (Boolean) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val dataToHash = mutableMapOf<String, Any>()
            // Needs a current circle in curCircleLive; a null value throws inside the coroutine.
            val circleId = mCircleViewModel.curCircleLive.value!!.id

            // Sends the coordinates copied into lastLocation when the dialog opened and by onMapReady,
            // not a fresh fix. Confirming before the map is ready sends the fix copied at opening.
            val gsonString = Gson().toJson(lastLocation)
            val circleKey = CipherManager.getInstance().getCircleKey(circleId)
            // With no stored key for the circle, the request fails without any network call.
            if (circleKey.isEmpty()) {
                withContext(Dispatchers.Main) { callback(false) }
            } else {
                // The location is sent encrypted with the circle's key
                val encryptString = AesUtils.encryptAes(gsonString, circleKey)
                dataToHash["location"] = encryptString
                // The address lookup uses the same raw coordinates that were encrypted.
                val loc = Location("")
                loc.latitude = lastLocation.latitude
                loc.longitude = lastLocation.longitude
                val address = mAddressHelp.getAddressWithOffset(loc)
                dataToHash["address"] = address
                KLog.debug("address=" + dataToHash["address"])
                // The request subscribes on the IO scheduler and observes on the main thread,
                // where the callback runs.
                ApiService.Builder.getApiServer().postCheckIn(
                        circleId.toString(),
                        HttpParamUtils.getInstance().getPostBody(Gson().toJson(dataToHash))
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response.code == 0) callback.invoke(
                                    true
                            )
                            else callback.invoke(false)
                        }, {
                            // Request errors are logged and reported as a failed check-in.
                            val error = ApiErrorHandler.handleErrorWithBody(it, false)
                            KLog.info(error.toString())
                            KLog.error(it.localizedMessage)
                            it.printStackTrace()
                            callback(false)
                        })

            }

        }
    }

    /**
     * Copies the current last fix into lastLocation again, so a confirm after the map loads sends
     * this fix, and then places the marker at its corrected position.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        LocationUploader.instance.getLastLocation().apply {
            lastLocation.latitude = latitude
            lastLocation.longitude = longitude
            showCheckInMarker(googleMap, getCorrectedLatLng(this))

        }
        // Scroll and rotate are turned off so the view stays on the fix; zoom gestures keep their
        // defaults.
        googleMap.uiSettings.isScrollGesturesEnabled = false
        googleMap.uiSettings.isRotateGesturesEnabled = false
        val mapType = MapTypeDialog.getMapType(mView.context)
        // Applies the map type stored by MapTypeDialog only when it differs from the map's current
        // type.
        if (mapType != googleMap.mapType) {
            googleMap.mapType = mapType
        }
    }
}

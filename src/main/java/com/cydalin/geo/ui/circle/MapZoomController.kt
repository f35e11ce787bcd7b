/*
 * Base class for map screens that handles zoom: it converts coordinates to LatLng values and
 * stores a zoom level and a measured screen width in SharedPreferences. It also turns a distance
 * into a zoom level relative to the visible width, and tilts or flattens the camera when zoom
 * crosses a threshold. attachTo registers updateZoom as the map's camera-idle listener, and
 * updateZoom compares each idle zoom with the previous one held in lastZoom. Subclasses combine
 * measureScreenWidth, saveZoom/getSavedScreen and computeScaledDistance to pick a zoom that fits a
 * distance.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.location.Location
import android.view.View
import app.log.KLog
import app.util.LocationConverter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.drive.bean.DriveLocation

abstract class MapZoomController(private val view: View) {
    interface ZoomCallback {
        fun onZoom(level: Int, autoTrack: Boolean)
    }

    /**
     * App-private preferences file in which the zoom and the screen width are stored together
     * under the two keys below.
     */
    private val prefName = "map_zoom_screen"
    private val zoomKey = "zoom"
    private val screenKey = "screen"

    private val prefs: SharedPreferences = view.context.getSharedPreferences(
        prefName,
        Context.MODE_PRIVATE
    )

    private val defaultZoom = 15f

    private var callback: ZoomCallback? = null
    private val zoomThreshold = 17f
    private val tiltAngle = 20f
    // Upper bound for the computed zoom level.
    private val maxZoom = 15f

    /**
     * Zoom seen at the previous camera-idle event. It starts at 15, below the 17 threshold, so a
     * first idle event at 17 or above tilts the camera.
     */
    private var lastZoom: Float = 15f

    protected fun getZoomThreshold() = zoomThreshold

    protected fun getTiltAngle() = tiltAngle

    /**
     * When LocationConverter.offsetEnabled is set, coordinates pass through gcjCoordinates, whose
     * result is read as [latitude, longitude]; otherwise they are used as given. The three helpers
     * below all go through here.
     */
    protected fun toLatLng(latitude: Double, longitude: Double): LatLng {
        var latLngLat = latitude
        var latLngLng = longitude
        if (LocationConverter.offsetEnabled) {
            val coordinates =
                LocationConverter.gcjCoordinates(latLngLat, latLngLng)
            latLngLat = coordinates[0]
            latLngLng = coordinates[1]
        }
        val latLng = LatLng(latLngLat, latLngLng)
        return latLng
    }

    protected fun locationToLatLng(location: Location): LatLng {
        return toLatLng(location.latitude, location.longitude)
    }

    protected fun placeToLatLng(place: Place): LatLng {
        return toLatLng(place.latitude, place.longitude)
    }

    protected fun driveLocationToLatLng(driveLocation: DriveLocation): LatLng {
        return toLatLng(driveLocation.mLatitude, driveLocation.mLongitude)
    }

    protected fun getCallback(): ZoomCallback? {
        return callback
    }

    fun getView() = view

    /**
     * Returns 0 when nothing was saved, which makes computeScaledDistance fall back to
     * defaultZoom.
     */
    protected fun getSavedScreen() = prefs.getInt(screenKey, 0)

    protected fun getDefaultZoom() = defaultZoom

    /**
     * Writes only when either value differs from what is stored; apply() persists asynchronously.
     */
    protected fun saveZoom(zoom: Float, screen: Int) {
        if (zoom != getSavedZoom() || screen != getSavedScreen()) {
            prefs.edit().putFloat(zoomKey, zoom).putInt(screenKey, screen)
                .apply()
        }
    }

    protected fun getSavedZoom() = prefs.getFloat(zoomKey, defaultZoom)

    /**
     * Projects the top-left (0,0) and top-right (widthPixels,0) screen points onto the map, then
     * scales their longitude difference by 111.19 km per degree into metres; e.g. a 0.01 degree
     * difference gives 1111.
     */
    protected fun measureScreenWidth(googleMap: GoogleMap): Int {
        val point = Point()
        val begin = googleMap.projection.fromScreenLocation(point)
        point.x = getView().resources.displayMetrics.widthPixels
        val end = googleMap.projection.fromScreenLocation(point)
        val result = (111.19 * (end.longitude - begin.longitude) * 1000).toInt()
        return result
    }

    // Counts how many doublings separate the distance from the screen width, at most 10 either way.
    private fun calcZoomLevel(screen: Int, distance: Float): Int {
        // A zero distance adds no change. Example: screen 1000 and distance 300 doubles the
        // distance to 600, then 1200, returning 1. Screen 500 and distance 3000 doubles the screen
        // to 1000, 2000, then 4000, returning -3.
        if (distance == 0F) return 0
        var scr = screen
        var dis = distance

        if (scr.toFloat() >= dis) {
            for (i in 0..10) {
                dis *= 2
                if (dis > scr) return i
            }
            return 10
        } else {
            for (i in 1..10) {
                scr *= 2
                if (scr > dis) return -i
            }
            return -10
        }
    }

    protected fun computeScaledDistance(
        distanceMeter: Float,
        zoomLevel: Float,
        screenMeter: Int
    ): Float {
        // The result is a zoom level, not a distance: e.g. zoomLevel 12 plus a calc level of 1
        // gives 13, and anything above 15 is cut to 15.
        var scaleZoom = calcZoomLevel(screenMeter, distanceMeter) + zoomLevel
        if (scaleZoom > maxZoom) {
            scaleZoom = maxZoom
        }

        KLog.verbose("==screenLength=" + screenMeter + " distance=" + distanceMeter.toInt() + " " + zoomLevel.toFloat() + "  " + scaleZoom + " ")

        // Checked after logging, so a screen of 0 yields defaultZoom; with any positive distance
        // calcZoomLevel would otherwise return -10.
        if (screenMeter == 0) {
            return defaultZoom
        }

        return scaleZoom
    }

    fun updateZoom(googleMap: GoogleMap) {
        val zoomLevel = googleMap.cameraPosition.zoom
        KLog.verbose("preZoom=$lastZoom zoom=$zoomLevel")
        // Runs only when zoom rises across 17, e.g. from 16 to 17.5. The target and zoom are kept,
        // and tilt is 20 on a normal map and 0 on other map types.
        if (lastZoom < zoomThreshold && zoomLevel >= zoomThreshold) {
            // Tilt the camera once the zoom crosses the threshold.
            val tilt = if (googleMap.mapType == GoogleMap.MAP_TYPE_NORMAL) tiltAngle else 0f
            val cameraPosition = CameraPosition.Builder()
                .target(googleMap.cameraPosition.target).zoom(zoomLevel).tilt(tilt).build()
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
        if (zoomLevel < zoomThreshold && lastZoom >= zoomThreshold) {
            // Reset the tilt when zooming back out below the threshold.
            val cameraPosition = CameraPosition.Builder()
                .target(googleMap.cameraPosition.target).tilt(0f).zoom(zoomLevel).build()
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }

        // Stored after both checks, so a later idle event at the same zoom animates nothing.
        lastZoom = zoomLevel
    }

    fun setCallback(callback: ZoomCallback) {
        this.callback = callback
    }

    fun attachTo(googleMap: GoogleMap) {
        // Replaces any earlier camera-idle listener on this map, since the map keeps only one.
        googleMap.setOnCameraIdleListener { updateZoom(googleMap) }
    }
}

/*
 * Shows a recorded drive on a Google MapView as a green polyline with start and end icons, with
 * the camera fitted to the points. The constructor starts the MapView and requests the map
 * asynchronously. setTrackData copies the points into the controller's lists. Drawing needs both
 * the points and the map, so whichever of setTrackData and onMapReady comes second draws the
 * track. A click listener given early is kept and attached in onMapReady. The owner must call
 * destroy.
 */
package com.cydalin.geo.ui.safety

import android.content.Context
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import app.util.DensityUtils
import app.log.KLog
import app.util.LatLngUtils
import app.util.LocationConverter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.cydalin.geo.R
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.ui.circle.MapTypeDialog
import java.util.ArrayList
import java.util.LinkedList

class DriveTrackMapController(private val mView: View, private val interactive: Boolean = true) : OnMapReadyCallback {
    private val context: Context = mView.context
    private val mapView: MapView = mView.findViewById(R.id.map_view)
    /**
     * Gap in pixels kept between the track bounds and the map edges when the camera is fitted.
     */
    private val padding = DensityUtils.dp2px(20f)
    private var scaleFactor = 0
    private val trackPoints = LinkedList<DriveRecordLocation>()
    private val stayPoints = LinkedList<DriveRecordLocation>()
    private val alertPoints = LinkedList<DriveRecordLocation>()
    private var mapClickListener: GoogleMap.OnMapClickListener? = null

    /**
     * Replaces the map contents with the track. Both index and it are the list position. For three
     * points, point 0 gets the start icon, point 2 gets the end icon, and all three go into the
     * polyline. A one-point track shows only the start icon. Callers must make sure map is set and
     * tracks is not empty, as redrawTrack does.
     */
    private fun drawTrack(tracks: MutableList<DriveRecordLocation>) {
        // Clearing first keeps redraws from stacking markers and lines.
        map!!.clear()

        try {
            val polylineOpt = PolylineOptions().width(10.0f).color(context.resources.getColor(R.color.color_50b400))
            for ((index, it) in tracks.indices.withIndex()) {
                val d = tracks[it]
                var latitude = d.latitude
                var longitude = d.longitude
                // Apply the coordinate offset when it is enabled
                if (LocationConverter.offsetEnabled) {
                    val latLng = LocationConverter.gcjCoordinates(latitude, longitude)
                    latitude = latLng[0]
                    longitude = latLng[1]
                }

                if (index == 0) {
                    val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_drive_small_start, null)
                    val iconBitMap = drawable?.toBitmap()
                    val startIcon = BitmapDescriptorFactory.fromBitmap(iconBitMap)
                    val startMarkerOpt = MarkerOptions().position(LatLng(latitude, longitude)).draggable(false).icon(startIcon)
                    val startMarker = map!!.addMarker(startMarkerOpt)
                    startMarker?.setAnchor(0.5f, 0.5f)
                } else if (index == tracks.size - 1) {
                    val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_drive_small_end, null)
                    val iconBitMap = drawable?.toBitmap()
                    val endIcon = BitmapDescriptorFactory.fromBitmap(iconBitMap)
                    val endMarkerOpt = MarkerOptions().position(LatLng(latitude, longitude)).draggable(false).icon(endIcon)
                    val endMarker = map!!.addMarker(endMarkerOpt)
                    endMarker?.setAnchor(0.5f, 0.5f)
                }

                polylineOpt.add(LatLng(latitude, longitude))
            }

            // The bounds use the unconverted coordinates; only the center below is converted.
            val latLngList: ArrayList<LatLng> = ArrayList()
            for (d in tracks) {
                latLngList.add(LatLng(d.latitude, d.longitude))
            }

            var centerLatLng = LatLngUtils.boundsCenter(latLngList)
            var centerLatLat = centerLatLng.latitude
            var centerLatLng2 = centerLatLng.longitude
            if (LocationConverter.offsetEnabled) {
                val latLng = LocationConverter.gcjCoordinates(centerLatLat, centerLatLng2)
                centerLatLat = latLng[0]
                centerLatLng2 = latLng[1]
            }
            centerLatLng = LatLng(centerLatLat, centerLatLng2)
            val previousScaleFactor = scaleFactor / 10000
            try {
                // The bounds fit sets the zoom, and the camera is then recentred on the converted
                // center at that zoom.
                fitCameraToBounds(latLngList)

                val newLatLng = CameraUpdateFactory.newLatLng(centerLatLng)
                map!!.moveCamera(newLatLng)
                // The polyline is added last, so if moveCamera throws, the line is not drawn.
                map!!.addPolyline(polylineOpt)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun redrawTrack() {
        // Does nothing until both a non-empty track and the map exist.
        if (trackPoints.isNotEmpty() && map != null) {
            drawTrack(trackPoints)
        }
    }

    fun destroy() {
        mapView.onDestroy()
    }

    private var map: GoogleMap? = null

    /**
     * Drives the MapView through create, start and resume; getMapAsync later calls onMapReady on
     * this controller.
     */
    init {
        mapView.onCreate(null)
        mapView.onStart()
        mapView.onResume()

        mapView.getMapAsync(this)
    }

    /**
     * An empty list makes LatLngBounds build throw. A bounds update can also fail before the map
     * has a size. Both are caught and printed, and the camera stays where it was.
     */
    fun fitCameraToBounds(latLngList: List<LatLng>) {
        val zoom = map!!.cameraPosition.zoom
        try {
            val builder = LatLngBounds.builder()
            for (value in latLngList) {
                builder.include(value)
            }
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding)
            map!!.moveCamera(cameraUpdate)
            KLog.info("zoom1=$zoom zoom2=${map!!.cameraPosition.zoom}")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Applied now if the map exists, otherwise in onMapReady.
     */
    fun setOnMapClickListener(listener: GoogleMap.OnMapClickListener?) {
        mapClickListener = listener
        map?.setOnMapClickListener(listener)
    }

    /**
     * Replaces all three lists with copies, treating null as empty, and draws at once if the map
     * is ready.
     */
    fun setTrackData(
        track: MutableList<DriveRecordLocation>?,
        scale: Int,
        stayPoints: MutableList<DriveRecordLocation>?,
        alertPoints: MutableList<DriveRecordLocation>?
    ) {
        this.scaleFactor = scale
        this.trackPoints.clear()
        this.stayPoints.clear()
        this.alertPoints.clear()
        if (track != null) {
            this.trackPoints.addAll(track)
        }
        if (stayPoints != null && stayPoints.isNotEmpty()) {
            this.stayPoints.addAll(stayPoints)
        }
        if (alertPoints != null && alertPoints.isNotEmpty()) {
            this.alertPoints.addAll(alertPoints)
        }
        if (this.trackPoints.isNotEmpty()) {
            redrawTrack()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        mapClickListener?.let {
            map?.setOnMapClickListener(mapClickListener)
        }
        // When not interactive, a marker tap is passed to the map click listener with the marker's
        // position, and returning true consumes the tap.
        if (!interactive) {
            map?.uiSettings?.apply {
                isAllGesturesEnabled = false
                isTiltGesturesEnabled = false
                isMapToolbarEnabled = false
            }
            map?.setOnMarkerClickListener {
                Log.i("TAG", "onMapReady: ")
                mapClickListener?.onMapClick(it.position)
                true
            }
        }
        // Scroll and rotate are off in both modes, so only interactive mode keeps zoom gestures.
        map?.uiSettings?.apply {
            isScrollGesturesEnabled = false
            isRotateGesturesEnabled = false
        }
        redrawTrack()
        val mapType = MapTypeDialog.getMapType(context)
        if (mapType != map?.mapType) {
            map?.mapType = mapType
        }
        // Once loading ends, a zoom under 4 means the camera was not fitted to the track, so the
        // track is drawn and fitted again.
        map!!.setOnMapLoadedCallback {
            if (map!!.cameraPosition.zoom < 4f) {
                redrawTrack()
            }
        }
    }
}

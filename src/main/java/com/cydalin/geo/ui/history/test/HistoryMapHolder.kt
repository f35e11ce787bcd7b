/*
 * Shows a recorded route on a Google map as a green polyline, with numbered markers at its first
 * and last points. A tapped marker can be highlighted with its time, and a separate progress
 * marker can step through every recorded point. onMapReady must run first, because showPlaces
 * returns without storing anything while the map is null. showPlaces builds the polyline and the
 * bounds points, then hands the two end points to drawLineAndMarkers. Every selection change
 * clears the map and redraws the polyline and markers from locations, while updateProgress works
 * from places and keeps its own marker in highlightMarker.
 */
package com.cydalin.geo.ui.history.test

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.location.AndroidLocationHelper
import app.log.KLog
import app.drive.DriveLocationUtils.formatTime
import app.util.DateUtils2
import app.util.LatLngUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.cydalin.geo.R
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.drive.bean.DriveLocation
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.circle.MapZoomController

class HistoryMapHolder(private val fragment: ShowSelfMapFragment, view: View) :
    MapZoomController(view), OnMapReadyCallback {

    private var map: GoogleMap? = null
    private val defaultZoom2 = getDefaultZoom()
    private var highlightMarker: Marker? = null
    /**
     * The points currently drawn as markers, which after showPlaces are the route's first and last
     * point; marker tags and selectedIndex index into this list.
     */
    private var locations: List<DriveLocation>? = null
    /**
     * Every route point, kept for computing the camera bounds; it is replaced only when showPlaces
     * receives a non-empty list.
     */
    private var latLngs: List<LatLng>? = null
    private var center: LatLng? = null
    private var polylineOptions: PolylineOptions? = null
    private val noSelection = -1
    /**
     * Index into locations of the highlighted marker, or noSelection; -1 works as the sentinel
     * because marker tags start at 0.
     */
    private var selectedIndex = noSelection
    /**
     * The full ordered route given to showPlaces, which updateProgress steps through by position.
     */
    private val places = mutableListOf<DriveLocation>()
    private val view6 = view
    private fun drawLineAndMarkers(list: List<DriveLocation>, fit: Boolean) {
        if (!isMapReady()) return
        KLog.verbose("==drawLineAndMarker=${list}" + " ")
        // Clearing removes everything on the map, including the polyline, so the polyline is added
        // again on every redraw.
        map?.clear()
        locations = list
        map?.addPolyline(polylineOptions)

        if (list.isNotEmpty()) {
            // Each layout is inflated once and re-rendered for every marker; this works because
            // each call snapshots the view into a new bitmap before the next index changes its
            // text.
            val layoutMarker = LayoutInflater.from(getView().context).inflate(
                R.layout.custom_history_marker, null
            )
            val layoutMarkerHigh = LayoutInflater.from(getView().context).inflate(
                R.layout.custom_history_marker_high, null
            )
            val latLngs = mutableListOf<LatLng>()
            list.forEachIndexed { index, locationBean ->
                // the selected point gets the highlighted marker with its time
                val bitmapDescriptor = if (selectedIndex == index) {
                    BitmapDescriptorFactory.fromBitmap(
                        createHighMarkerBitmap(
                            layoutMarkerHigh,
                            index + 1,
                            list[index].mTime
                        )
                    )
                } else {
                    BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(layoutMarker, index + 1))
                }
                val latLng = driveLocationToLatLng(list[index])
                latLngs.add(latLng)
                val markerOptions = MarkerOptions().position(latLng).draggable(false)
                    .icon(bitmapDescriptor)
                val marker = map?.addMarker(markerOptions)
                // Anchors the bitmap at its horizontal middle and 90% of the way down, so that
                // spot sits on the coordinate.
                marker?.setAnchor(0.5f, 0.9f)
                // The tag lets the marker click listener in onMapReady map a tapped marker back to
                // its index.
                marker?.tag = index
                if (selectedIndex == index) {
                    // Other markers use their index as z-order, so 1000 keeps the selected one
                    // drawn above them.
                    marker?.zIndex = 1000f
                } else {
                    marker?.zIndex = index.toFloat()
                }
            }
            fitCameraIfNeeded(fit, latLngs)

        }
    }

    private fun toLocation(location: DriveLocation): Location {
        val from = Location("")
        from.latitude = location.mLatitude
        from.longitude = location.mLongitude
        return from
    }

    /**
     * Stays true until fitBounds has moved the camera once.
     */
    private var firstFit = true

    private fun createMarkerBitmap(mLayout: View, number: Int): Bitmap {
        val tvNumber = mLayout.findViewById<TextView>(R.id.text_number)
        tvNumber.text = number.toString()
        // Measuring with 0 specs (UNSPECIFIED) lets the view take its natural size, which then
        // becomes the bitmap size.
        mLayout.measure(0, 0)
        mLayout.layout(0, 0, mLayout.measuredWidth, mLayout.measuredHeight)
        mLayout.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            mLayout.measuredWidth, mLayout.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = mLayout.background
        drawable?.draw(canvas)
        mLayout.draw(canvas)
        return bitmap
    }

    private fun createHighMarkerBitmap(mLayout: View, number: Int, time: Long): Bitmap {
        val tvNumber = mLayout.findViewById<TextView>(R.id.text_number)
        val tvTime = mLayout.findViewById<TextView>(R.id.text_time)
        mLayout.findViewById<View>(R.id.layout_bg)
        tvNumber.text = number.toString()
        tvTime.text = DateUtils2.formatTimeWithSeconds(time)
        mLayout.measure(0, 0)
        mLayout.layout(0, 0, mLayout.measuredWidth, mLayout.measuredHeight)
        mLayout.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            mLayout.measuredWidth, mLayout.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = mLayout.background
        drawable?.draw(canvas)
        mLayout.draw(canvas)
        return bitmap
    }

    /**
     * Used when there is no route to show. It tries the best last-known device location first,
     * then the uploader's last position, and leaves the camera alone if both have latitude 0.0,
     * which is treated as no fix.
     */
    private fun moveToCurrentLocation() {
        val location = AndroidLocationHelper.getBestLastKnownLocation(getView().context)
        if (location != null && location.latitude != 0.0) {
            KLog.debug("onEmpty location=${location.latitude}")
            map?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        locationToLatLng(location),
                        getDefaultZoom(), 0f, 0f
                    )
                )
            )
        } else {
            val latLng = LocationUploader.instance.lastLatLng
            if (latLng.latitude != 0.0) {
                KLog.debug("onEmpty latLng=${latLng.latitude}")
                map?.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            latLng,
                            getDefaultZoom(), 0f, 0f
                        )
                    )
                )
            }
        }

    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        // Returning true consumes the tap, so the map's default marker behaviour does not run and
        // selectItem alone moves the camera.
        googleMap.setOnMarkerClickListener { marker ->
            val index = marker.tag as Int
            selectItem(index, true)
            true
        }
        // Tapping empty map removes any highlight.
        map?.setOnMapClickListener{
            clearSelection()
        }
        if (locations == null || locations!!.isEmpty()) {
            moveToCurrentLocation()
        }

        // Applies the saved map type, writing it only when it differs from the current one.
        val type = MapTypeDialog.getMapType(view6.context)
        if (map != null && type != map!!.mapType) {
            map!!.mapType = type
        }
    }

    private fun isMapReady(): Boolean {
        return map != null
    }

    private fun fitCameraIfNeeded(fit: Boolean, latLngs: List<LatLng>) {
        if (fit) {
            fitBounds()
        }
    }


    /**
     * Distance in metres between the two points, computed via Location.distanceTo.
     */
    fun distanceBetween(locationBean1: DriveLocation, locationBean2: DriveLocation): Float {
        val location = toLocation(locationBean1)
        return location.distanceTo(toLocation(locationBean2))
    }

    private fun clearSelection() {
        // When no marker is selected this does nothing, so repeated map taps do not redraw.
        if (selectedIndex >= 0) {
            selectedIndex = noSelection
            getCallback()?.onZoom(selectedIndex, false)
            drawLineAndMarkers(locations!!, false)
        }

    }

    /**
     * Requires locations to be set and index to be inside it. The callback is told before the
     * redraw, then the camera pans to the chosen point over 500 ms without changing zoom.
     */
    fun selectItem(index: Int, isScroll: Boolean) {
        selectedIndex = index
        getCallback()?.onZoom(selectedIndex, isScroll)
        drawLineAndMarkers(locations!!, false)
        val find = locations!![index]
        val latLng = driveLocationToLatLng(find)
        map?.animateCamera(CameraUpdateFactory.newLatLng(latLng), 500, null)
    }

    fun fitBounds() {
        // Drops any highlight first, which also redraws the markers without fitting.
        clearSelection()
        if (latLngs.isNullOrEmpty()) return
        center = LatLngUtils.boundsCenter(latLngs)
        val builder = LatLngBounds.builder()
        latLngs!!.forEach {
            builder.include(it)
        }
        val bounds = builder.build()
        // 80 dp of padding around the bounds; at a display density of 2.0 that is 160 px.
        val padding = dpToPx(80f, view6.context).toInt()
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        // Only the first call moves the camera; later calls build the update but leave the camera
        // in place.
        if (firstFit) {
            firstFit = false
            // only on the first fit: never zoom in closer than the default zoom
            map!!.moveCamera(cameraUpdate)
            // Example: if fitting a short route leaves the zoom at 18 while getDefaultZoom()
            // returns 15, the camera is moved back to the same target at 15.
            val zoom = map!!.cameraPosition.zoom
            if (zoom > getDefaultZoom()) {
                map!!.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(map!!.cameraPosition.target, getDefaultZoom())
                )
            }

        }
    }

    /**
     * Converts density-independent pixels to screen pixels using the context's display metrics.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    fun showPlaces(placeList: List<DriveLocation>) {
        KLog.verbose("placeList=${placeList.size}")
        // Calls made before onMapReady are dropped rather than queued, so places must be shown
        // again once the map is ready.
        if (map == null) return
        places.clear()
        places.addAll(placeList)
        // A new route resets the highlight, because old indices would point into the previous
        // marker list.
        selectedIndex = noSelection
        val eventList = mutableListOf<DriveLocation>()
        val points = mutableListOf<LatLng>()
        placeList.forEach {
            points.add(driveLocationToLatLng(it))
        }
        polylineOptions = PolylineOptions()
            .width(10f)
            .color(view6.context.getResources().getColor(R.color.color_50b400))
        polylineOptions!!.addAll(points)
        // With one place, first and last are the same element, so two markers land on the same
        // spot. With an empty list, no markers are drawn and the camera is not fitted.
        if (points.isNotEmpty()) {
            latLngs = points
            eventList.add(placeList.first())
            eventList.add(placeList.last())
        }

        // fit=true makes drawLineAndMarkers call fitBounds after drawing.
        drawLineAndMarkers(eventList, true)
    }

    fun updateProgress(progress: Int) {
        KLog.verbose("progress=${progress} preList=" + places.size)
        // Progress values past the end of places are ignored.
        if (progress >= places.size) return

        var marker: Marker? = null
        val layoutMarkerHigh = LayoutInflater.from(getView().context).inflate(
            R.layout.custom_history_marker_high, null
        )
        val latLngs = mutableListOf<LatLng>()
        KLog.verbose("updateListProgress=${formatTime(places[progress].mTime)}")
        // The label uses progress itself rather than progress + 1, so the first place is labelled
        // 0 here.
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
            createHighMarkerBitmap(
                layoutMarkerHigh, progress, places[progress].mTime
            )
        )
        var distanceTo = ""

        // The info text shows the place's string form and its distance in metres from the previous
        // place; the first place shows 0.
        if (progress > 0) {
            distanceTo = " distanceTo=${distanceBetween(places[progress - 1], places[progress])} "
        }else{
            distanceTo = " distanceTo=${0}"
        }

        view6.findViewById<TextView>(R.id.text_location_info).text = "${places[progress]}\n${distanceTo}"

        val latLng = driveLocationToLatLng(places[progress])
        latLngs.add(latLng)
        val markerOptions = MarkerOptions().position(latLng).draggable(false)
            .icon(bitmapDescriptor)
        marker = map?.addMarker(markerOptions)
        marker?.setAnchor(0.5f, 0.9f)
        marker?.zIndex = 1000f
        // The previous progress marker is removed only after the new one is added, so only the
        // newest remains.
        highlightMarker?.remove()
        highlightMarker = marker
    }
}

/*
 * Draws a day's history points as numbered markers on a GoogleMap and keeps the camera framed on
 * them. onMapReady stores the map, draws whatever list the view model already holds, and wires the
 * marker and map click listeners. showPlaces redraws with fromLoad true so that updateCamera
 * refits the zoom, while selectPlace and clearSelection redraw with fromLoad false so that only
 * the markers change. Every redraw clears the map and rebuilds all markers from places, and
 * selectedIndex picks the one that gets the highlighted icon and the accuracy circle. latLngList
 * and centerLatLng are set during a load and feed resetCamera and the offset applied to every
 * camera target.
 */
package com.cydalin.geo.ui.history.old

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.location.AndroidLocationHelper
import app.log.KLog
import app.util.DensityUtils
import app.util.DateUtils2
import app.util.LatLngUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.cydalin.geo.R
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.circle.MapZoomController
import kotlin.math.absoluteValue

class HistoryMapController(
    private val fragment: HistoryMapFragmentOld,
    private val view: View,
    private val viewModel: HistoryViewModel
) : MapZoomController(view),
    OnMapReadyCallback {

    private var googleMap: GoogleMap? = null
    /**
     * Multiplier applied to the farthest-point distance before a zoom is chosen. Together with the
     * extra 1.2 factor at the call sites, the span given to computeScaledDistance is 3 times that
     * distance.
     */
    private val zoomPadding = 2.5f
    /**
     * Bounds center of the last loaded points. getOffsetLatLng dereferences it with !!, so it must
     * be set before any camera move that uses the offset.
     */
    private var centerLatLng: LatLng? = null

    //缩放级别
    private var zoomLevel = getDefaultZoom()
    /**
     * Positions from the last non-empty draw, which resetCamera reuses to reframe the points.
     */
    private var latLngList: MutableList<LatLng>? = null

    /**
     * Last list given to drawLineAndMarkers. Its indices match the marker tags, and selectPlace
     * indexes into it.
     */
    private var places: List<TimePlace>? = null

    private var accuracyCircle: Circle? = null

    /**
     * -1 means no marker is selected. Any value of 0 or more is an index into places.
     */
    private val defaultIndex = -1
    private var selectedIndex = defaultIndex

    /**
     * Drops any selection and animates back to the center of the last drawn points. The zoom is
     * recomputed only when getSavedScreen reports a positive width; otherwise the previous
     * zoomLevel is reused.
     */
    fun resetCamera() {
        clearSelection()
        if (latLngList.isNullOrEmpty()) {
            return
        }

        // The !! holds because of the early return above.
        val center = LatLngUtils.boundsCenter(latLngList!!)
        centerLatLng = center
        val screenWidth = getSavedScreen()
        if (screenWidth > 0) {
            val savedZoom = getSavedZoom()
            var maxDistance = LatLngUtils.maxDistanceFrom(latLngList!!, center)
            maxDistance *= zoomPadding
            zoomLevel = computeScaledDistance(maxDistance * 1.2f, savedZoom, screenWidth)
        }

        // The camera moves only when center is non-null, because getOffsetLatLng dereferences
        // centerLatLng with !!.
        if (center != null) {
            KLog.info("==resetCamera= $zoomLevel")
            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(getOffsetLatLng(zoomLevel), zoomLevel, 0f, 0f)))
        }
    }

    private fun getOffsetLatLng(zoom: Float): LatLng {
        return offsetLatLng(zoom, centerLatLng!!)
    }


    /**
     * Shifts a point south by a latitude offset that doubles for each whole zoom level below the
     * default and halves for each level above it. Fractional differences are cut off by toInt.
     * Example: if getDefaultZoom() returned 15 and zoom were 13, zoom1 is 2, so the offset is
     * 0.0065 × 4 = 0.026 degrees. Centering the camera on the shifted point puts the real point
     * above the screen center.
     */
    private fun offsetLatLng(zoom: Float, latLng: LatLng): LatLng {
        var zoom1 = zoom
        zoom1 = getDefaultZoom() - zoom1
        var offset = 0.0065
        if (zoom1.absoluteValue > 0) {
            for (i in 0 until zoom1.absoluteValue.toInt()) {
                if (zoom1 > 0) {
                    offset *= 2
                } else {
                    offset /= 2
                }
            }
        }
        KLog.info("==offset= $offset  zoom=$zoom")
        return LatLng(latLng.latitude - offset, latLng.longitude)
    }

    private fun hasMap(): Boolean {
        return googleMap != null
    }

    /**
     * Acts only when something is selected, so a map tap with no selection causes no callback or
     * redraw. The redraw passes fromLoad false, so the camera stays where it is.
     */
    private fun clearSelection() {
        if (selectedIndex >= 0) {
            selectedIndex = defaultIndex
            callback?.onZoom(selectedIndex, false)
            drawLineAndMarkers(places, false)
        }
    }


    /**
     * Does nothing before onMapReady sets googleMap, and in that case places is not updated
     * either. Otherwise it clears every marker and circle, accuracyCircle included, and then
     * rebuilds them from places. Marker numbers count down: with 3 places, indices 0, 1 and 2 show
     * 3, 2 and 1.
     */
    private fun drawLineAndMarkers(places: List<TimePlace>?, fromLoad: Boolean) {
        if (!hasMap()) {
            return
        }
        KLog.verbose("==drawLineAndMarker=$places ")
        googleMap?.clear()
        this.places = places
        if (places != null && places.isNotEmpty()) {
            // Both layouts are inflated once per redraw and reused for every marker, since each
            // bitmap is rendered from the view right after its text is set.
            val inflater = LayoutInflater.from(containerView.context)
            val markerView = inflater.inflate(R.layout.custom_history_marker, null)
            val hlMarkerView = inflater.inflate(R.layout.custom_history_marker_high, null)
            //bitmapDescriptor绘制外观
            val list = mutableListOf<LatLng>()
            for (i in 0 until places.size) {
                val bitmapDescriptor: BitmapDescriptor =
                    if (selectedIndex == i) {
                        BitmapDescriptorFactory.fromBitmap(createHighlightMarkerBitmap(hlMarkerView, places.size - i, places[i].time))
                    } else {
                        BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(markerView, places.size - i))
                    }
                val place = places[i]
                val latLng = placeToLatLng(place)
                list.add(latLng)
                val options = MarkerOptions().position(latLng).draggable(false).icon(bitmapDescriptor)
                val marker = googleMap?.addMarker(options)
                marker?.setAnchor(0.5f, 0.9f)
                // The tag holds the list index, so the marker click listener can pass it to
                // selectPlace.
                marker?.tag = i
                if (selectedIndex == i) {
                    // A z-index of 1000 keeps the selected marker above every other marker whose
                    // index, and so z-index, is below 1000.
                    marker?.zIndex = 1000f
                    val accuracy = place.accuracy.toDouble()
                    // No circle is drawn for zero or negative accuracy. The radius is in meters,
                    // as CircleOptions expects.
                    if (accuracy > 0) {
                        accuracyCircle = googleMap?.addCircle(
                            CircleOptions().center(latLng).radius(accuracy).fillColor(
                                ContextCompat.getColor(
                                    containerView.context,
                                    R.color.color_main_20
                                )
                            )
                                .strokeWidth(DensityUtils.dpToPx(containerView.context, 1f).toFloat())
                                .strokeColor(ContextCompat.getColor(containerView.context, R.color.color_main))
                        )
                    }
                } else {
                    marker?.zIndex = i.toFloat()
                }
            }
            // Called only for a non-empty list, so latLngList never becomes empty through this
            // path.
            updateCamera(fromLoad, list)
        }
    }

    /**
     * On a load, first moves to the points' center at the default zoom and reads the camera zoom
     * back, storing that zoom and the measured width through saveZoom. If the width measures 0,
     * the stored pair is used instead. It then asks computeScaledDistance for a zoom that fits
     * three times the farthest distance, and moves again only if that zoom differs.
     */
    private fun updateCamera(fromLoad: Boolean, list: MutableList<LatLng>) {
        if (list.isNotEmpty()) {
            latLngList = list
        }
        KLog.verbose("==centerLatLng=$fromLoad latLngList=$list")
        if (fromLoad && list.isNotEmpty()) {
            val center = LatLngUtils.boundsCenter(list)
            centerLatLng = center
            var maxDistance = LatLngUtils.maxDistanceFrom(list, center)
            maxDistance *= zoomPadding

            googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(getOffsetLatLng(getDefaultZoom()), getDefaultZoom(), 0f, 0f)))

            // The !! relies on fromLoad calls coming only through drawLineAndMarkers, which
            // returns early when there is no map.
            var zoom = googleMap!!.cameraPosition.zoom
            var screenWidth = measureScreenWidth(googleMap!!)
            if (screenWidth > 0) {
                saveZoom(zoom, screenWidth)
            } else {
                zoom = getSavedZoom()
                screenWidth = getSavedScreen()
            }
            zoomLevel = computeScaledDistance(maxDistance * 1.2f, zoom, screenWidth)
            KLog.verbose("==centerLatLng=$center $zoomLevel")
            if (zoomLevel != zoom) {
                googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(getOffsetLatLng(zoomLevel), zoomLevel, 0f, 0f)))
            }
        }
    }

    /**
     * Renders the marker layout into an ARGB bitmap. It sets the number, measures with UNSPECIFIED
     * so the view takes its natural size, and lays it out at that size so draw has bounds. It then
     * draws the background and the view onto a canvas over a new bitmap. If the layout measures to
     * zero width or height, Bitmap.createBitmap throws.
     */
    private fun createMarkerBitmap(markerView: View, i: Int): Bitmap {
        markerView.findViewById<TextView>(R.id.text_number).text = i.toString()
        markerView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        markerView.layout(
            0, 0,
            markerView.measuredWidth,
            markerView.measuredHeight
        )
        markerView.buildDrawingCache()
        val markerBitmap =
            Bitmap.createBitmap(
                markerView.measuredWidth,
                markerView.measuredHeight, Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(markerBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        // 获取 View 背景图片
        val viewBackground: Drawable? = markerView.background
        if (viewBackground != null) { // 绘制 View 背景图片
            viewBackground.draw(canvas)
        }
        markerView.draw(canvas)
        return markerBitmap
    }

    /**
     * Same steps as createMarkerBitmap on the highlighted layout, which also shows the point's
     * time formatted by DateUtils2.formatHourMinute.
     */
    private fun createHighlightMarkerBitmap(markerView: View, i: Int, time: Long): Bitmap {
        val text_number = markerView.findViewById<TextView>(R.id.text_number)
        val text_time = markerView.findViewById<TextView>(R.id.text_time)
        val layout_bg = markerView.findViewById<View>(R.id.layout_bg)
        text_number.text = i.toString()
        text_time.text = DateUtils2.formatHourMinute(time)
        markerView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        markerView.layout(
            0, 0,
            markerView.measuredWidth,
            markerView.measuredHeight
        )
        markerView.buildDrawingCache()
        val markerBitmap =
            Bitmap.createBitmap(
                markerView.measuredWidth,
                markerView.measuredHeight, Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(markerBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        // 获取 View 背景图片
        val viewBackground: Drawable? = markerView.background
        if (viewBackground != null) { // 绘制 View 背景图片
            viewBackground.draw(canvas)
        }
        markerView.draw(canvas)
        return markerBitmap
    }

    /**
     * Draws any list the view model already holds before the listeners are wired. If that leaves
     * places empty or null, it centers on the device's last known location instead.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        viewModel.placesLiveData.value?.let {
            showPlaces(it)
        }

        this.googleMap?.setOnMarkerClickListener { marker ->
            val index = marker.tag as Int
            selectPlace(index, true)
            true
        }
        this.googleMap?.setOnMapClickListener {
            clearSelection()
        }

        if (places.isNullOrEmpty()) {
            //滑动到手机当前位置
            moveToLastLocation()
        }

        applyMapSettings()
        attachTo(googleMap)
    }

    /**
     * Reads the stored map type on each call and assigns it only when it differs from the current
     * one. It does nothing while googleMap is null.
     */
    fun applyMapSettings() {
        //地图
        val mapType = MapTypeDialog.getMapType(view.context)
        if (googleMap?.mapType == mapType) {
            //无需重复设置地图
        } else {
            googleMap?.mapType = mapType
        }
        googleMap?.isBuildingsEnabled = true
        googleMap?.isIndoorEnabled = true
    }


    /**
     * Prefers the platform's best last known fix and falls back to LocationUploader's last
     * position. A latitude of exactly 0.0 is treated as no position, and if neither source has one
     * the camera is left where it is.
     */
    private fun moveToLastLocation() {
        val location = AndroidLocationHelper.getBestLastKnownLocation(containerView.context)
        if (location != null && location.latitude != 0.0) {
            KLog.info("onEmpty location=" + location.latitude)
            googleMap?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        locationToLatLng(location),
                        getDefaultZoom(),
                        0f,
                        0f
                    )
                )
            )
        } else {
            val latLng = LocationUploader.getInstance().lastLatLng
            if (latLng.latitude != 0.0) {
                KLog.info("onEmpty latLng=" + latLng.latitude)
                googleMap?.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            latLng,
                            getDefaultZoom(),
                            0f,
                            0f
                        )
                    )
                )
            }
        }
    }

    /**
     * Ignored until the map exists; onMapReady later replays the view model's current list. The
     * selection is reset first so that no marker of the new list starts highlighted.
     */
    fun showPlaces(placeList: List<TimePlace>) {
        if (googleMap != null) {
            selectedIndex = defaultIndex
            drawLineAndMarkers(placeList, true)
        }
    }

    /**
     * Redraws with the chosen marker highlighted, then animates over 600 ms to the point shifted
     * by offsetLatLng at the current zoom, leaving the zoom unchanged. The index must be valid for
     * places and the map must exist, because both are dereferenced with !!.
     */
    fun selectPlace(index: Int, fromClick: Boolean) {
        selectedIndex = index
        callback?.onZoom(selectedIndex, fromClick)
        drawLineAndMarkers(places, false)
        val place = places!![index]
        val latLng = placeToLatLng(place)
        var zoom = googleMap!!.cameraPosition.zoom
        googleMap?.animateCamera(CameraUpdateFactory.newLatLng(offsetLatLng(zoom, latLng)), 600, null)
    }

}

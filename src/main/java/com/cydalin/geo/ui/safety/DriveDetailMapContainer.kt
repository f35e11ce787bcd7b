/*
 * Renders a recorded drive on a Google map: the route as a polyline with start and end markers, a
 * marker for each hard-braking and overspeed event, and, for the one selected event, an inflated
 * info bubble drawn into a bitmap. Data enters through setData and the map arrives later through
 * onMapReady; both call refreshMap, which clears the map and redraws everything from the stored
 * lists. Every drawn marker is kept in markers so that fitCameraToMarkers can frame them.
 * Selecting an event, by a tap or by the selectNext methods, sets currentOverspeedRecordLocation
 * and redraws. A camera fit asked for before the map has loaded is deferred until the map's loaded
 * callback.
 */
package com.cydalin.geo.ui.safety

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import app.util.DensityUtils
import app.log.KLog
import app.util.DateUtils2
import app.util.DensityUtils as DimensionUtils
import app.util.LocationConverter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.ui.circle.MapTypeDialog
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedList
import kotlin.math.abs

/**
 * When mapFragment is null no map is requested, so googleMap stays null and refreshMap returns at
 * once; the edge-adjust and bubble code dereference the fragment with !!.
 */
class DriveDetailMapContainer(private val context: Context, private val mapFragment: SupportMapFragment?) :
    OnMapReadyCallback {
    /**
     * Used only to post the delayed redraw after an edge scroll in addMarker.
     */
    private val handler = Handler()

    /**
     * setData appends to these lists and nothing clears them, so repeated setData calls accumulate
     * points and events.
     */
    private val drivePaths: MutableList<DriveRecordLocation> = LinkedList<DriveRecordLocation>()
    private val brakeEvents: MutableList<DriveRecordLocation> = LinkedList<DriveRecordLocation>()
    private val overspeedEvents: MutableList<DriveRecordLocation> = LinkedList<DriveRecordLocation>()

    /**
     * Holds the markers drawn in the current pass and is emptied by refreshMap together with
     * map.clear(). It is the only input of fitCameraToMarkers, so the polyline itself does not
     * count toward the camera bounds.
     */
    private var markers: MutableList<Marker> = ArrayList<Marker>()
    private var googleMap: GoogleMap? = null
    /**
     * Pixel values are set in init from 60dp and 104dp; horizontalMargin is also the padding for
     * the camera fit.
     */
    private var horizontalMargin = 0
    private var verticalMargin = 0

    init {
        mapFragment?.getMapAsync(this)
        horizontalMargin = DensityUtils.dp2px(60f)
        verticalMargin = DensityUtils.dp2px(104f)
    }

    /**
     * The selected event, taken from either brakeEvents or overspeedEvents; addMarker draws the
     * bubble only for the list element equal to it.
     */
    private var currentOverspeedRecordLocation: DriveRecordLocation? = null
    /**
     * Set by the map-loaded callback, not by onMapReady. Until then, a fit requested by refreshMap
     * is recorded in cachedDataUpdateMap instead of being run.
     */
    private var isReady = false

    private var highlightType = 0
    private var cachedDataUpdateMap = false

    /**
     * 绘制行驶路线
     */
    private fun drawRoute(traveling: List<DriveRecordLocation>) {
        // Points are added in list order, so the line joins samples in the order given. A single
        // point yields only the start marker, because index 0 takes the first branch even when it
        // is also the last.
        val polylineOptions = PolylineOptions().width(10f).color(context.resources.getColor(R.color.color_50b400))
        val size = traveling.size
        for (i in 0 until size) {
            var latitude = traveling[i].latitude
            var longitude = traveling[i].longitude
            // The conversion applies to the drawn position only; the stored record keeps its
            // original coordinates.
            if (LocationConverter.isEnable) {
                val ds = LocationConverter.gcjCoordinates(latitude, longitude)
                latitude = ds[0]
                longitude = ds[1]
            }
            if (i == 0) {
                val startDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_drive_map_start, null)
                val startBitmap = startDrawable?.toBitmap()
                val descriptor = BitmapDescriptorFactory.fromBitmap(startBitmap)
                val startMaker = googleMap!!.addMarker(
                    MarkerOptions()
                        .position(LatLng(latitude, longitude))
                        .draggable(false)
                        .icon(descriptor)
                )
                startMaker?.setAnchor(0.5f, 0.5f)
                if (startMaker != null) {
                    markers.add(startMaker)
                }
            } else if (i == traveling.size - 1) {
                val endDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_drive_map_end, null)
                val endBitmap = endDrawable?.toBitmap()
                val descriptor = BitmapDescriptorFactory.fromBitmap(endBitmap)
                val endMarker = googleMap!!.addMarker(
                    MarkerOptions()
                        .position(LatLng(latitude, longitude))
                        .draggable(false)
                        .icon(descriptor)
                )
                endMarker?.setAnchor(0.5f, 0.5f)
                if (endMarker != null) {
                    markers.add(endMarker)
                }
            }
            polylineOptions.add(LatLng(latitude, longitude))
        }
        googleMap!!.addPolyline(polylineOptions)
    }

    /**
     * For each event this draws either a small centered icon or, for the selected one, a bubble.
     * If the selected event is off screen or inside the margins, it scrolls the camera, schedules
     * a redraw 100 ms later and returns, so events after it in the list are not drawn in this
     * pass.
     */
    private fun addMarker(
        drivePaths: List<DriveRecordLocation>,
        resId: Int,
        type: Type,
        animate: Boolean
    ) {
        val size = drivePaths.size
        for (i in 0 until size) {
            var latitude = drivePaths[i].latitude
            var longitude = drivePaths[i].longitude
            if (LocationConverter.isEnable) {
                val ds = LocationConverter.gcjCoordinates(latitude, longitude)
                latitude = ds[0]
                longitude = ds[1]
            }
            if (currentOverspeedRecordLocation != null && currentOverspeedRecordLocation == drivePaths[i]) {
                val projection = googleMap!!.projection
                projection.visibleRegion
                val target = LatLng(latitude, longitude)
                val point = projection.toScreenLocation(target)
                val adjustPoint = Point()
                // The offset brings the point exactly to the margin. With horizontalMargin 180 px,
                // a point at x = -30 gives 210, and scrollMapBy(210, …) moves the content right so
                // the point lands at 180. On a 1080 px screen, a point at 1100 gives -200 and
                // lands at 900.
                if (point.x < 0) {
                    adjustPoint.x = abs(point.x) + horizontalMargin
                } else if (point.x < horizontalMargin) {
                    adjustPoint.x = horizontalMargin - point.x
                } else if (point.x > context.resources.displayMetrics.widthPixels) {
                    adjustPoint.x = -(point.x - context.resources.displayMetrics.widthPixels + horizontalMargin)
                } else if (context.resources.displayMetrics.widthPixels - point.x < horizontalMargin) {
                    adjustPoint.x =
                        -(horizontalMargin - (context.resources.displayMetrics.widthPixels - point.x))
                }

                // Same scheme against the map view's measured height: the top is kept
                // verticalMargin clear, while the two bottom checks use horizontalMargin.
                if (point.y < 0) {
                    adjustPoint.y = abs(point.y) + verticalMargin
                } else if (point.y < verticalMargin) {
                    adjustPoint.y = verticalMargin - point.y
                } else if (point.y > mapFragment!!.requireView().measuredHeight) {
                    adjustPoint.y = -(point.y - mapFragment.requireView().measuredHeight + horizontalMargin)
                } else if (mapFragment.requireView().measuredHeight - point.y < horizontalMargin) {
                    adjustPoint.y =
                        -(horizontalMargin - (mapFragment.requireView().measuredHeight - point.y))
                }
                // The delayed redraw runs with animate true, so it does not refit the camera and
                // undo the scroll. In that pass the point is inside the margins and the bubble is
                // drawn.
                if (adjustPoint.x != 0 || adjustPoint.y != 0) {
                    scrollMapBy(adjustPoint.x, adjustPoint.y)
                    handler.postDelayed({ refreshMap(true) }, 100)
                    return
                }

                // point is the screen position measured above, so the bubble's pointer can be
                // placed at the same x within the bitmap.
                val markerInfo: MarkerInfo =
                    createBubble(currentOverspeedRecordLocation!!, type, point)
                val bitmapDescriptor: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerInfo.bitmap)
                val markerOptions: MarkerOptions =
                    MarkerOptions().position(target).draggable(false).icon(bitmapDescriptor)
                val marker = googleMap?.addMarker(markerOptions)
                if (marker != null) {
                    markers.add(marker)
                }
                marker?.tag = drivePaths[i]
                // The vertical anchor sits 20dp above the bitmap's bottom edge, so that spot of
                // the bubble rests on the event position.
                val verticalAnchor: Float =
                    DimensionUtils.dp2px(context, 20f) * 1f / markerInfo.bitmap.height
                val anchor: Float
                // Near the left edge, the anchor is point.x divided by the bitmap width, which
                // puts the bitmap's left edge at screen x 0. Near the right edge, it is shifted
                // left of bias by markerInfoAnchor pixels. Otherwise it is bias, which is 0.5 in
                // the middle case.
                if (point.x <= markerInfo.bitmap.width / 2) {
                    anchor = point.x * 1f / markerInfo.bitmap.width
                } else if (mapFragment!!.resources.displayMetrics.widthPixels - point.x <= markerInfo.bitmap.width / 2) {
                    anchor =
                        markerInfo.bias - markerInfoAnchor * 1f / markerInfo.bitmap.width
                } else {
                    anchor = markerInfo.bias
                }
                KLog.info(
                    javaClass.name,
                    "bias:" + markerInfo.bias + " width:" + markerInfo.bitmap.width + " point:" + point + " anchor:" + anchor
                )
                marker?.setAnchor(anchor, 1 - verticalAnchor)
            } else {
                // An unselected event gets the plain icon, centered and tagged with its record so
                // that a tap can select it.
                val drawable = ResourcesCompat.getDrawable(context.resources, resId, null)
                val bitmap = drawable?.toBitmap()
                val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
                val options = MarkerOptions()
                    .position(LatLng(latitude, longitude))
                    .draggable(false)
                    .icon(bitmapDescriptor)
                val marker = googleMap!!.addMarker(options)
                if (marker != null) {
                    markers.add(marker)
                }
                marker?.setAnchor(0.5f, 0.5f)
                marker?.tag = drivePaths[i]
            }
        }
    }

    /**
     * 20dp in pixels, subtracted from the right-edge anchor in addMarker.
     */
    private var markerInfoAnchor = DensityUtils.dp2px(20f)
    /**
     * Builds the bubble view off screen, fills its title, icon and text, positions the pointer to
     * match point, lays the view out and renders it into a new ARGB_8888 bitmap. Returns that
     * bitmap together with bias, the pointer position as a fraction of the bubble width.
     */
    private fun createBubble(drivePath: DriveRecordLocation, markerType: Type, point: Point): MarkerInfo {
        val inflater = LayoutInflater.from(context)

        val view: View = inflater.inflate(R.layout.drive_map_bubble, null)
        val title = view.findViewById<TextView>(com.cydalin.geo.R.id.title)
        val content = view.findViewById<TextView>(R.id.detail)
        // anchor and anchorImg are the same view, looked up twice under the pointer id.
        val anchor = view.findViewById<View>(R.id.pointer)
        val anchorImg = view.findViewById<ImageView>(R.id.pointer)

        // Only braking is tested; any other type gets the overspeed title and icon.
        if (markerType == Type.braking) {
            // 急刹车。
            title.text = mapFragment?.getString(com.cydalin.geo.R.string.hard_braked)
            anchorImg.setBackgroundResource(R.drawable.ic_drive_braking_selected)
        } else {
            title.text = mapFragment?.getString(com.cydalin.geo.R.string.high_speed)
            anchorImg.setBackgroundResource(R.drawable.ic_drive_high_speed_selected)
        }
        // The address is looked up with the record's unconverted coordinates, longitude first. A
        // null or empty result shows the drive_unknown string in its place.
        val address: String? = LocationUploader.instance
            .getAddress(drivePath.longitude, drivePath.latitude)
        val timeFormat = SimpleDateFormat(DateUtils2.getTimePattern(mapFragment?.context))
        val time = timeFormat.format(drivePath.time)

        if (TextUtils.isEmpty(address)) {
            content.text = mapFragment?.getString(R.string.drive_map_pop_content,
                mapFragment?.getString(R.string.drive_unknown), time);
        } else {
            content.text = mapFragment?.getString(R.string.drive_map_pop_content, address, time);
        }

        // 进行measure和layout操作
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // measure(0, 0) passes an UNSPECIFIED spec, so these widths are the natural content sizes.
        // The three cases below depend on how close point.x is to the screen edges compared with
        // half the bubble width.
        val bias: Float
        // Left case: the pointer is constrained to the bubble's start, with its left edge at
        // point.x minus half its width. For example, point.x 200, pointer 60 and bubble 600 give
        // marginStart 170 and bias 170/600 ≈ 0.283.
        if (point.x < view.measuredWidth / 2) {
            bias = (point.x - anchor.measuredWidth / 2) * 1.0f / view.measuredWidth
            val layoutParams: ConstraintLayout.LayoutParams = anchor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.marginStart = point.x - anchor.measuredWidth / 2
            anchor.layoutParams = layoutParams

            // The view is measured again because the new constraint can change the layout before
            // the bitmap size is taken.
            view.measure(0, 0)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.buildDrawingCache()
        } else if (mapFragment!!.resources.displayMetrics.widthPixels - point.x < view.measuredWidth / 2) {
            // Right case: the start constraint is cleared with -1 and the pointer is pinned to the
            // end. For example, screen 1080, point.x 900, pointer 60 and bubble 600 give marginEnd
            // 150 and bias 1 - 150/600 = 0.75.
            bias =
                1 - (mapFragment.resources.displayMetrics.widthPixels - point.x - anchor.measuredWidth / 2) * 1.0f / view.measuredWidth
            val layoutParams: ConstraintLayout.LayoutParams = anchor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.startToStart = -1
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.marginEnd =
                mapFragment.resources.displayMetrics.widthPixels - point.x - anchor.measuredWidth / 2
            anchor.layoutParams = layoutParams

            view.measure(0, 0)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.buildDrawingCache()
        } else {
            // Middle case: the pointer is centered and bias is 0.5.
            bias = 0.5f
            val layoutParams: ConstraintLayout.LayoutParams = anchor.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.marginStart = view.measuredWidth / 2 - anchor.measuredWidth / 2
            anchor.layoutParams = layoutParams

            view.measure(0, 0)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.buildDrawingCache()
        }

        // 创建对应大小的bitmap
        val bitmap: Bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val bgDrawable: Drawable? = view.background
        bgDrawable?.draw(canvas)
        view.draw(canvas)
        return MarkerInfo(bitmap, bias)
    }

    /**
     * animate false means a full refresh that refits the camera; true redraws at the current
     * camera. The first fit, done before clearing, frames the previous pass's markers, so
     * addMarker measures the selected event against that framing; with no previous markers it does
     * nothing. Drawing order is route, then braking, then overspeed.
     */
    private fun refreshMap(animate: Boolean) {
        if (googleMap == null) {
            return
        }
        if (!animate) {
            fitCameraToMarkers()
        }
        // clear removes the polyline and every marker, so each pass redraws all of them from the
        // lists.
        googleMap!!.clear()
        markers.clear()
        if (drivePaths.isNotEmpty()) {
            if (googleMap != null) {
                drawRoute(drivePaths)
            }
        }
        if (brakeEvents.isNotEmpty()) {
            if (googleMap != null) {
                addMarker(
                    brakeEvents,
                    R.drawable.ic_drive_braking,
                    Type.braking,
                    animate
                )
            }
        }
        if (overspeedEvents.isNotEmpty()) {
            if (googleMap != null) {
                addMarker(
                    overspeedEvents,
                    R.drawable.ic_drive_high_speed,
                    Type.speed,
                    animate
                )
            }
        }
        // Redraws after a tap or an edge scroll keep the camera where it is.
        if (animate) {
            return
        }
        // Before the map has loaded, the fit is postponed to the loaded callback set in
        // onMapReady.
        if (isReady) {
            fitCameraToMarkers()
        } else {
            cachedDataUpdateMap = true
        }
    }

    /**
     * Shifts the view by x, y pixels without animation. The camera target moves by minus the
     * offset on screen, so map content moves by plus the offset: positive x moves content right
     * and positive y moves it down.
     */
    fun scrollMapBy(x: Int, y: Int) {
        val cameraPosition = googleMap!!.cameraPosition
        val point = googleMap!!.projection.toScreenLocation(cameraPosition.target)
        point.x -= x
        point.y -= y
        val latLng = googleMap!!.projection.fromScreenLocation(point)
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    /**
     * Frames all markers with horizontalMargin padding and does nothing when there are none.
     * Failures, including a null map or a map that has no size yet, are printed and ignored.
     */
    fun fitCameraToMarkers() {
        try {
            if (markers.isEmpty()) {
                return
            }
            val builder = LatLngBounds.Builder()
            for (marker: Marker in markers) {
                builder.include(marker.position)
            }
            val bounds = builder.build()
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, horizontalMargin)
            googleMap!!.moveCamera(cameraUpdate)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        KLog.info("DriveDetailMap reset")
    }

    /**
     * Cycles through brakeEvents. With three events and the selection at index 2, the next is 0.
     * When there is no selection, or the selection is an overspeed event, indexOf gives -1 and the
     * cycle starts at 0. Returns false, changing nothing, when there are no braking events;
     * otherwise the redraw refits the camera.
     */
    fun selectNextBraking(): Boolean {
        if (brakeEvents.isEmpty()) {
            return false
        }

        val index = brakeEvents.indexOf(currentOverspeedRecordLocation)
        var next: Int
        if (index >= 0) {
            next = index + 1
            if (next >= brakeEvents.size) {
                next = 0
            }
        } else {
            next = 0
        }
        currentOverspeedRecordLocation = brakeEvents.get(next)
        refreshMap(false)
        return true
    }

    /**
     * Same cycle over overspeedEvents. Calling this while a braking event is selected starts from
     * the first overspeed event.
     */
    fun selectNextSpeed(): Boolean {
        if (overspeedEvents.isEmpty()) {
            return false
        }

        val index = overspeedEvents.indexOf(currentOverspeedRecordLocation)
        var next: Int
        if (index >= 0) {
            next = index + 1
            if (next >= overspeedEvents.size) {
                next = 0
            }
        } else {
            next = 0
        }
        currentOverspeedRecordLocation = overspeedEvents.get(next)
        refreshMap(false)
        return true
    }

    /**
     * Appends the given lists to the stored ones, skipping nulls, and redraws only when some route
     * points are stored. If the map is not ready yet, refreshMap returns at once and onMapReady
     * draws the data later.
     */
    fun setData(
        drivePaths: List<DriveRecordLocation>?,
        highlightType: Int, brakeEvents: List<DriveRecordLocation>?,
        overspeedEvents: List<DriveRecordLocation>?
    ) {
        this.highlightType = highlightType
        if (drivePaths != null) {
            this.drivePaths.addAll(drivePaths)
        }
        if (brakeEvents != null) {
            this.brakeEvents.addAll(brakeEvents)
            // getAddress is called for each event here and its result is discarded; createBubble
            // calls it again when the bubble is built.
            for (brakeLocation: DriveRecordLocation in brakeEvents) {
                LocationUploader.instance
                    .getAddress(brakeLocation.longitude, brakeLocation.latitude)
            }
        }
        if (overspeedEvents != null) {
            this.overspeedEvents.addAll(overspeedEvents)
            for (overspeedLocation: DriveRecordLocation in overspeedEvents) {
                LocationUploader.instance
                    .getAddress(overspeedLocation.longitude, overspeedLocation.latitude)
            }
        }

        if (this.drivePaths.isNotEmpty()) {
            refreshMap(false)
        }
    }

    /**
     * Stores the map and redraws at once. The loaded callback later marks the map ready and
     * performs any fit that was deferred in the meantime. The saved map type is applied only when
     * it differs from the current one.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setOnMapLoadedCallback {
            isReady = true
            if (cachedDataUpdateMap) {
                fitCameraToMarkers()
            }
            cachedDataUpdateMap = false
        }
        refreshMap(false)
        val mapType = MapTypeDialog.getMapType(context)
        if (mapType != map.mapType) {
            map.mapType = mapType
        }
        // Start and end markers carry no tag; returning true for them consumes the tap and nothing
        // changes. A tagged marker becomes the selection and is counted as HardBraking if it is in
        // brakeEvents, HighSpeed otherwise. It is then redrawn with its bubble without moving the
        // camera.
        googleMap!!.setOnMarkerClickListener { m ->
            if (m.tag == null) {
                return@setOnMarkerClickListener true
            }
            currentOverspeedRecordLocation = m.tag as DriveRecordLocation
            if (brakeEvents.contains(currentOverspeedRecordLocation)) {
                AnalyticsTracker.getInstance()
                    .trackEventParams("DriveEventDetail",
                        "event_type",
                        "HardBraking")
            } else {
                AnalyticsTracker.getInstance()
                    .trackEventParams("DriveEventDetail",
                        "event_type",
                        "HighSpeed")
            }
            refreshMap(true)
            return@setOnMarkerClickListener true
        }
    }

    /**
     * Chooses the bubble's title and pointer icon in createBubble.
     */
    enum class Type {
        braking,
        speed,
    }

    /**
     * bias is the pointer position as a fraction of the bitmap width, used by addMarker for the
     * horizontal anchor.
     */
    data class MarkerInfo(val bitmap: Bitmap, val bias: Float)
}

/*
 * Draws a member's footprint on a Google map: a route through every place of the full list, a
 * marker per place of the shorter list, and one start marker that moves to the selected place.
 * onMapReady stores the map and wires clicks, and setPlaces then copies the lists and calls
 * drawLineAndMarkers, which clears the map, draws everything, selects position 0 and fits the
 * camera. Two index spaces meet here: marker tags and focusIndex index placeList, while
 * selectedPosition indexes allPlaceList and latLngList. selectPosition and focusPlace convert
 * between them by equality lookup, and the start marker's avatar icon is filled in later by
 * AvatarLoadListener.
 */
package com.cydalin.geo.ui.history.footprint

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import image.AvatarLoader
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.cydalin.geo.R
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.circle.MapZoomController
import com.cydalin.geo.ui.history.HistoryTimelineBuilder
import com.cydalin.geo.ui.widget.clip.CircleImageView
import com.bumptech.glide.request.target.Target as ImageTarget
import app.location.AndroidLocationHelper
import app.log.KLog
import app.util.DensityUtils
import app.util.LatLngUtils

class MapViewContainer(
    fragment: FootPrintMapFragment,
    view: View,
    viewModel: FootPrintViewModel
) : MapZoomController(view), OnMapReadyCallback {

    /**
     * Null until onMapReady; drawing methods return early or do nothing while it is null.
     */
    private var googleMap: GoogleMap? = null
    private val fragment: FootPrintMapFragment = fragment
    private val view: View = view
    private val viewModel: FootPrintViewModel = viewModel

    /**
     * Supplies the avatar and username drawn into the start marker; may be null, in which case
     * both are passed as null.
     */
    private var member: CircleBean.Member? = null
    /**
     * Markers are tagged with indices into this list, so its order must match the drawn markers.
     */
    private var placeList: List<TimePlace>? = null
    /**
     * Positions of allPlaceList in the same order, so selectedPosition indexes both; only replaced
     * when the new list is non-empty.
     */
    private var latLngList: List<LatLng>? = null
    private var allPlaceList: List<TimePlace>? = null
    private var centerPoint: LatLng? = null

    /**
     * The single marker that slides along the route; its icon is a bitmap rendered from a custom
     * view.
     */
    private var startMarker: Marker? = null
    /**
     * Part of the route up to the selected position; routePolyline is cut down to the part from it
     * onward.
     */
    private var passedPolyline: Polyline? = null
    private var routePolyline: Polyline? = null

    private val initialIndex = 0
    /**
     * focusIndex indexes placeList while selectedPosition indexes allPlaceList.
     */
    private var focusIndex = initialIndex
    private var selectedPosition = initialIndex

    /**
     * Renders the marker layout off-screen into a bitmap. Precondition: placeList is set, or the
     * non-null assertion throws. A place missing from placeList (index -1) gets no address and no
     * time icon.
     */
    private fun createMarkerBitmap(markerView: View, place: TimePlace): Bitmap {
        val index = placeList!!.indexOf(place)
        if (index >= 0) {
            var address: CharSequence? = place.address
            // Fallback order is the place's own address, then the uploader's lookup (longitude
            // passed first), then the drive_unknown string.
            if (address.isNullOrEmpty()) {
                address = markerView.context.getString(R.string.drive_unknown)
                val resolvedAddress: CharSequence? = LocationUploader.instance
                    .getAddress(place.longitude, place.latitude)
                if (!resolvedAddress.isNullOrEmpty()) {
                    address = resolvedAddress
                }
            }
            markerView.findViewById<TextView>(R.id.text_address_content).text = address
            markerView.findViewById<TextView>(R.id.text_address_content).visibility = View.VISIBLE
            markerView.findViewById<ImageView>(R.id.image_time).visibility = View.VISIBLE
        } else {
            markerView.findViewById<TextView>(R.id.text_address_content).text = ""
            markerView.findViewById<TextView>(R.id.text_address_content).visibility = View.GONE
            markerView.findViewById<ImageView>(R.id.image_time).visibility = View.GONE
        }

        // Short stays show a single time; longer stays show a start-end range.
        val timeStr = if (!isTimeMarker(place)) {
            FootPrintTimeFormatter.formatTime(markerView.context, place)
        } else {
            FootPrintTimeFormatter.formatTimeRange(markerView.context, place)
        }
        markerView.findViewById<TextView>(R.id.text_address_time).text = timeStr

        // A time of 0 hides the drive section entirely.
        if (place.time == 0L) {
            markerView.findViewById<LinearLayout>(R.id.layout_drive).visibility = View.GONE
        } else {
            markerView.findViewById<LinearLayout>(R.id.layout_drive).visibility = View.VISIBLE
        }

        // UNSPECIFIED lets the view take its natural size, and layout must run before draw or the
        // children have no bounds; the bitmap is then sized to that measured result.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        markerView.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        markerView.background?.draw(canvas)
        markerView.draw(canvas)
        return bitmap
    }

    /**
     * True for places that HistoryTimelineBuilder does not treat as a short stay; these get the
     * time icon and a time range.
     */
    private fun isTimeMarker(place: TimePlace): Boolean {
        return !HistoryTimelineBuilder.isShortStay(place)
    }

    private fun moveCameraToDefault() {
        // Device location first, then the last uploaded position
        val deviceLocation = AndroidLocationHelper.getBestLastKnownLocation(view.context)
        // A latitude of exactly 0.0 counts as no fix; if neither source has one, the camera is
        // left where it is.
        if (deviceLocation != null && deviceLocation.latitude != 0.0) {
            KLog.info("onEmpty location=${deviceLocation.latitude}")
            googleMap?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(locationToLatLng(deviceLocation), getDefaultZoom(), 0f, 0f)
                )
            )
            return
        }

        val configLatLng = LocationUploader.instance.lastLatLng
        if (configLatLng.latitude != 0.0) {
            KLog.info("onEmpty latLng=${configLatLng.latitude}")
            googleMap?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(configLatLng, getDefaultZoom(), 0f, 0f)
                )
            )
        }
    }

    /**
     * Tags are placeList indices set in drawLineAndMarkers; untagged markers such as the start
     * marker are ignored. Returning true consumes the click, so the map's default marker behaviour
     * does not run, and withMap true means focusPlace does not animate the camera.
     */
    private fun handleMarkerClick(marker: Marker): Boolean {
        if (marker.tag != null) {
            val tag = marker.tag
            focusPlace(tag as Int, true)
        }
        return true
    }

    // ================= Marker bitmap loading =====================

    private class AvatarLoadListener(
        private val avatarView: CircleImageView,
        private val container: MapViewContainer,
        private val markerView: View,
        private val place: TimePlace,
        private val marker: Marker?
    ) : RequestListener<Drawable> {

        /**
         * The marker icon is a snapshot bitmap, so it must be re-rendered after the avatar view
         * changes; only visible markers are updated, and errors from setIcon are logged rather
         * than thrown.
         */
        private fun updateMarkerIcon() {
            val descriptor = BitmapDescriptorFactory.fromBitmap(
                container.createMarkerBitmap(markerView, place)
            )
            marker?.let { m ->
                if (m.isVisible) {
                    try {
                        m.setIcon(descriptor)
                    } catch (e: Exception) {
                        KLog.error(e.localizedMessage)
                    }
                }
            }
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: ImageTarget<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // On failure the default avatar is drawn so the marker still gets a finished icon;
            // returning false leaves Glide's own handling in place.
            avatarView.setImageResource(R.mipmap.icon_avatar_default)
            updateMarkerIcon()
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: ImageTarget<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            avatarView.setImageDrawable(resource)
            updateMarkerIcon()
            return false
        }
    }

    /**
     * Loading is asynchronous: the marker keeps its current icon until the listener re-renders it.
     */
    private fun loadAvatarMarker(markerView: View, place: TimePlace, marker: Marker?) {
        val avatar = markerView.findViewById<CircleImageView>(R.id.image_avatar)
        val context: Context = markerView.context
        AvatarLoader.loadAvatar(
            context, member?.avatar, member?.username, 44,
            AvatarLoadListener(avatar, this, markerView, place, marker)
        )
    }

    private fun isMapReady(): Boolean = googleMap != null

    /**
     * Clearing the map removes every overlay, so the cached references are nulled to force them to
     * be recreated. The route is drawn first from latLngList, which covers the full list, while
     * markers come only from placeList.
     */
    private fun drawLineAndMarkers(placeList: List<TimePlace>?, updatePoint: Boolean) {
        if (!isMapReady()) return
        KLog.verbose("==drawLineAndMarker=$placeList ")

        googleMap?.clear()
        startMarker = null
        passedPolyline = null
        routePolyline = null
        if (placeList.isNullOrEmpty()) return
        val latLngs = latLngList
        if (latLngs != null) {
            val lineWidth = DensityUtils.dpToPx(view.context, 3f)
            val routeOptions = PolylineOptions()
                .width(lineWidth.toFloat())
                .color(view.context.resources.getColor(R.color.color_main))
            routeOptions.addAll(latLngs)
            routePolyline = googleMap?.addPolyline(routeOptions)
        }

        val boundsBuilder = mutableListOf<LatLng>()
        var placeMarker: Marker?

        for (i in placeList.indices) {
            val place = placeList[i]
            val latLng = placeToLatLng(placeList[i])
            boundsBuilder.add(latLng)
            val isTimeShow = isTimeMarker(place)
            var markerDrawable: Int
            var isDot = false
            // Example with three places: index 0 gets the start icon, index 2 the end icon, and
            // index 1 a dot or time icon depending on stay length. A single place is both first
            // and last and takes the start icon, because the first branch wins.
            when {
                i == 0 -> {
                    markerDrawable = R.drawable.ic_mark_history_start
                }
                i == placeList.size - 1 -> {
                    markerDrawable = R.drawable.ic_mark_history_end
                }
                !isTimeShow -> {
                    markerDrawable = R.drawable.ic_mark_history_dot
                    isDot = true
                }
                else -> {
                    markerDrawable = R.drawable.ic_mark_history_time
                }
            }
            val markerOption = MarkerOptions()
                .position(latLng)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(markerDrawable))
            placeMarker = googleMap?.addMarker(markerOption)
            // Only a true end marker, never the sole marker, is anchored lower at 0.7.
            if (i != 0 && i == placeList.size - 1) {
                placeMarker?.setAnchor(0.5f, 0.7f)
            } else {
                placeMarker?.setAnchor(0.5f, 0.5f)
            }
            placeMarker?.tag = i
            // Stacking order: the focused marker at 1000, dots at 10, other markers at 100 plus
            // index so later places sit above earlier ones.
            if (focusIndex == i) {
                placeMarker?.zIndex = 1000f
            } else if (isDot) {
                placeMarker?.zIndex = 10f
            } else {
                placeMarker?.zIndex = (100 + i).toFloat()
            }

            // Because the references were cleared above, the start marker is always rebuilt here
            // at the first place.
            if (i == 0) {
                // Start marker
                val needCreate = startMarker == null || startMarker?.isVisible == false
                if (needCreate) {
                    val markerView: View = LayoutInflater.from(view.context)
                        .inflate(R.layout.custom_footprint_marker, null)
                    val startMarkerDrawable = createMarkerBitmap(markerView, placeList[i])
                    val descriptor = BitmapDescriptorFactory.fromBitmap(startMarkerDrawable)
                    val markerOptions = MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .icon(descriptor)
                    val sp = googleMap?.addMarker(markerOptions)
                    sp?.zIndex = 1000f
                    startMarker = sp
                }
                // Called with 0 as an allPlaceList index, inside the loop, so focusIndex is
                // already updated before the remaining markers pick their z-index.
                selectPosition(i)
            }
        }
        fitBoundsIfNeeded(updatePoint)
    }

    fun getSelectedPosition(): Int = selectedPosition

    /**
     * selectPosition is an index into allPlaceList; out-of-range values and missing lists are
     * ignored. focusIndex changes only when that place also appears in placeList.
     */
    fun selectPosition(selectPosition: Int) {
        if (allPlaceList.isNullOrEmpty()) return
        if (placeList.isNullOrEmpty()) return
        if (selectPosition < 0 || selectPosition >= allPlaceList!!.size) return
        selectedPosition = selectPosition
        val place: TimePlace = allPlaceList!![selectPosition]
        val index = placeList!!.indexOf(place)
        if (index >= 0) {
            focusIndex = index
        }

        // Re-renders the start marker for the newly selected place; the icon changes once the
        // avatar request completes.
        allPlaceList?.let {
            val markerView = LayoutInflater.from(view.context).inflate(R.layout.custom_footprint_marker, null)
            allPlaceList?.let { places ->
                val currentPlace = places[selectedPosition]
                loadAvatarMarker(markerView, currentPlace, startMarker)
            }
        }
        // Notifies the zoom callback with the placeList index, not the allPlaceList index.
        getCallback()?.onZoom(focusIndex, false)

        latLngList?.let {
            if (selectPosition < it.size) {
                startMarker?.setPosition(it[selectPosition])
            }
        }

        // Split the route into the part already passed and the part still ahead
        val passedLatLngList = mutableListOf<LatLng>()
        val lastLatLngList = mutableListOf<LatLng>()
        if (!latLngList.isNullOrEmpty()) {
            latLngList?.forEachIndexed { index, latLng ->
                if (index <= selectedPosition) {
                    passedLatLngList.add(latLng)
                }
                if (index >= selectedPosition) {
                    lastLatLngList.add(latLng)
                }
            }
            // The passed line is created on first use after a redraw and afterwards only has its
            // points replaced.
            if (passedPolyline == null || passedPolyline?.isVisible == false) {
                val lineWidth = DensityUtils.dpToPx(view.context, 3f)
                val options = PolylineOptions()
                    .width(lineWidth.toFloat())
                    .color(view.context.resources.getColor(R.color.color_map_line))
                options.addAll(passedLatLngList)
                passedPolyline = googleMap?.addPolyline(options)
            } else {
                passedPolyline?.points = passedLatLngList
            }
            routePolyline?.points = lastLatLngList
        }
    }

    fun reset() {}

    private fun fitBoundsIfNeeded(updatePoint: Boolean) {
        if (updatePoint) {
            fitBounds()
        }
    }

    /**
     * Precondition: the map is ready, because of the non-null assertion. The bounds area is
     * square, using the layout width for both sides, with 80 dp padding.
     */
    fun fitBounds() {
        val latLngs = latLngList
        if (latLngs.isNullOrEmpty()) return
        centerPoint = LatLngUtils.boundsCenter(latLngs)
        val builder = LatLngBounds.builder()
        latLngs.forEach { builder.include(it) }
        val bounds = builder.build()
        val context = view.context
        val padding = dpToPx(80f, context)
        val layoutWidth = view.findViewById<RelativeLayout>(R.id.layout_footprint).width
        val update = CameraUpdateFactory.newLatLngBounds(bounds, layoutWidth, layoutWidth, padding.toInt())
        googleMap!!.moveCamera(update)

        googleMap?.let {
            // Tightly grouped points would zoom in very far, so the zoom is capped at the
            // threshold around the same target; tilt is applied only on the normal map type.
            if (it.cameraPosition.zoom > getZoomThreshold()) {
                val tiltVal = if (it.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    getTiltAngle()
                } else 0f
                it.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(it.cameraPosition.target)
                            .zoom(getZoomThreshold())
                            .tilt(tiltVal)
                            .build()
                    )
                )
            }
        }
    }

    fun setMember(member: CircleBean.Member?) {
        this.member = member
    }

    /**
     * placeList is copied into a new list and both indices reset to the first place; nothing is
     * copied or drawn until the map exists, though allPlaceList is always stored.
     */
    fun setPlaces(placeList: List<TimePlace>, allList: List<TimePlace>) {
        allPlaceList = allList
        googleMap?.let {
            selectedPosition = initialIndex
            focusIndex = initialIndex
            val list = mutableListOf<TimePlace>()
            val latLngLst = mutableListOf<LatLng>()
            placeList.forEach { list.add(it) }
            this.placeList = list
            // latLngList is built from allList, not placeList, so route and start-marker positions
            // follow the full list.
            allList.forEach { latLngLst.add(toLatLng(it.latitude, it.longitude)) }
            if (latLngLst.isNotEmpty()) {
                latLngList = latLngLst
            }
            drawLineAndMarkers(list, true)
        }
    }

    fun applyMapSettings() {
        val currentType = MapTypeDialog.getMapType(view.context)
        // The saved map type is assigned only when it differs from the current one.
        if (!(googleMap != null && currentType == googleMap!!.mapType)) {
            googleMap?.mapType = currentType
        }
        googleMap?.setBuildingsEnabled(true)
        googleMap?.setIndoorEnabled(true)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap?.setOnMarkerClickListener { marker ->
            handleMarkerClick(marker)
        }
        // The default camera is used only when no places have been drawn yet.
        if (placeList.isNullOrEmpty()) {
            moveCameraToDefault()
        }
        applyMapSettings()
        attachTo(googleMap)
    }

    /**
     * Convert dp to px values
     */
    fun dpToPx(dp: Float, context: Context): Float {
        val resources: Resources = context.resources
        val metrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    /**
     * place is a placeList index such as a marker tag; an out-of-range value throws. indexOf finds
     * the first equal entry in allPlaceList, and a missing place gives -1, which selectPosition
     * ignores. With withMap false the camera animates to the place over 500 ms.
     */
    fun focusPlace(place: Int, withMap: Boolean) {
        if (allPlaceList.isNullOrEmpty()) return
        if (placeList.isNullOrEmpty()) return
        val selectPlace = placeList!![place]
        val index = allPlaceList!!.indexOf(selectPlace)
        selectPosition(index)
        if (!withMap) {
            val latLng = placeToLatLng(selectPlace)
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(latLng), 500, null)
        }
    }
}

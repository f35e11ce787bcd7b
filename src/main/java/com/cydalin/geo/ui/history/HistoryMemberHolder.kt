/*
 * Shows either one circle member's current position or a numbered run of past places on a Google
 * Map, and keeps the highlight, accuracy ring and camera in step with a selection. Nothing is
 * drawn until onMapReady stores the map, because every drawing method returns early while map is
 * null. drawMembers and drawHistory both clear the map, fill a reusable inflated layout for each
 * point, paint it into a bitmap used as the marker icon, and then pass the points to updateCenter,
 * which records them and can move the camera. selectedIndex, latLngList, center and circle are
 * shared by the drawing methods, resetCamera and clearSelection. Member markers are painted a
 * second time when their avatar finishes loading.
 */
package com.cydalin.geo.ui.history

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.location.AndroidLocationHelper
import app.log.KLog
import app.util.DateUtils2
import app.util.DensityUtils
import app.util.LatLngUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.cydalin.geo.R
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.circle.MapZoomController
import com.cydalin.geo.ui.safety.DriveUnitUtils
import com.bumptech.glide.request.target.Target as ImageTarget
import image.AvatarLoader

/**
 * Binds one map view to a HistoryMapFragment and an optional member, and gets zoom handling from
 * the MapZoomController base class built on the same view.
 */
class HistoryMemberHolder(
    private val fragment: HistoryMapFragment,
    view: View,
    private val member: CircleBean.Member?
) : OnMapReadyCallback, MapZoomController(view) {

    private val rootView: View = view
    /**
     * Null until onMapReady runs; isMapReady checks this field, so drawing requests made before
     * then are dropped.
     */
    private var map: GoogleMap? = null
    private var center: LatLng? = null
    /**
     * Holds the last list passed to drawHistory, or a one-item list built from the member in
     * onMapReady. clearSelection redraws from it.
     */
    private var places: List<TimePlace>? = null
    /**
     * Holds the selected item, or -1 for none. drawHistory compares it with a list index, but
     * drawMembers and the avatar callback compare it with a member uid, so its meaning depends on
     * which draw method runs.
     */
    private var selectedIndex = -1
    private val noSelection = -1
    /**
     * Accuracy ring of the selected point. drawMembers drops it when selectedIndex is -1 or 0, and
     * a new ring replaces it whenever a selected point has a positive accuracy.
     */
    private var circle: Circle? = null
    /**
     * Positions from the most recent draw that produced any; resetCamera centres on them. A draw
     * with no points leaves the previous list in place.
     */
    private var latLngList: List<LatLng>? = null
    /**
     * Zoom used by resetCamera. It starts at the default zoom, and nothing in this class changes
     * it.
     */
    private var zoom = getDefaultZoom()

    private val markerScale = 2.5f

    /**
     * Writes the number into the shared view, then measures it with an unspecified spec (0) so it
     * takes its natural size. It lays the view out at that size and paints its background and
     * content into a new ARGB bitmap of exactly those dimensions. The view is reused, so the
     * number must be set before each render.
     */
    private fun createNumberedMarker(view: View, number: Int): Bitmap {
        val textNumber: TextView = view.findViewById(R.id.text_number)
        textNumber.text = number.toString()

        // 使用自定义样式的视图创建marker
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()

        val bitmap =
            Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = view.background
        drawable?.draw(canvas)
        view.draw(canvas)

        return bitmap
    }

    // 创建自定义tab高亮bitmap
    private fun createHighlightMarker(view: View, number: Int, time: Long): Bitmap {
        // Renders the selected history point the same way as createNumberedMarker, but from the
        // highlight layout, which also shows the visit time as hour and minute.
        val textNumber: TextView = view.findViewById(R.id.text_number)
        val textTime: TextView = view.findViewById(R.id.text_time)
        val layoutBg: View = view.findViewById(R.id.layout_bg)

        // When Build.MANUFACTURER, lowercased, equals "oppo", layout_bg switches to
        // location_history_high_bg2. The change stays on the reused view for any later render in
        // the same draw.
        val manufacturer = Build.MANUFACTURER.lowercase()
        if (manufacturer == "oppo") {
            layoutBg.setBackgroundResource(R.drawable.location_history_high_bg2)
        }
        textNumber.text = number.toString()
        textTime.text = DateUtils2.formatHourMinute(time)
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()

        val bitmap =
            Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = view.background
        drawable?.draw(canvas)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Move center to current location
     */
    private fun moveToCurrentLocation() {
        // Tries the best last known location first. If that is null or its latitude is exactly
        // 0.0, it falls back to LocationUploader's last position. If that latitude is also 0.0,
        // the camera stays where it is. Both paths use the default zoom with no tilt or bearing.
        val bestLastKnownLocation = AndroidLocationHelper.getBestLastKnownLocation(rootView.context)
        if (bestLastKnownLocation == null || bestLastKnownLocation.latitude == 0.0) {
            val lng = LocationUploader.instance.lastLatLng
            if (lng.latitude != 0.0) {
                KLog.info("onEmpty latLng=${lng.latitude}")
                map?.moveCamera(
                    CameraUpdateFactory
                        .newCameraPosition(
                            CameraPosition(lng, getDefaultZoom(), 0f, 0f)
                        )
                )
            }
        } else {
            KLog.info("onEmpty location=${bestLastKnownLocation.latitude}")
            map?.moveCamera(
                CameraUpdateFactory
                    .newCameraPosition(
                        CameraPosition(
                            locationToLatLng(bestLastKnownLocation),
                            getDefaultZoom(),
                            0f,
                            0f
                        )
                    )
            )
        }
    }

    private fun isMarkerClickable(marker: Marker): Boolean {
        return true
    }

    private fun isMapReady() = map != null

    /**
     * 绘制成员以及定位点
     * @param centerLatLng 是否可移动中心点
     **/
    private fun drawMembers(list: List<CircleBean.Member>?, centerLatLng: Boolean) {
        // Clearing first means repeated calls replace the markers instead of stacking them.
        // onMapReady calls this with centring on.
        if (!isMapReady()) return
        map?.clear()
        KLog.verbose("==drawLineAndMarker=$list ")

        if (selectedIndex <= 0) {
            circle?.remove()
            circle = null
        }
        if (list.isNullOrEmpty()) {
            return
        }
        // One layout is inflated per call and reused for every member, so each pass rewrites the
        // highlight pin and drive label before rendering.
        val customMarkerView = LayoutInflater.from(rootView.context).inflate(R.layout.custom_map_marker, null)
        val latLngList = ArrayList<LatLng>()
        val data = ArrayList<CircleBean.Member>()
        data.addAll(list)

        var zIndex = 10f
        for (d in data) {
            // A member without a place gets no marker and adds no point to latLngList.
            val place = d.place ?: continue
            val lng = placeToLatLng(place)
            latLngList.add(lng)
            // generate custom marker
            val layoutDrive: View = customMarkerView.findViewById(R.id.layout_drive)
            val textDrive: TextView = customMarkerView.findViewById(R.id.text_drive)
            val imageLocation: ImageView = customMarkerView.findViewById(R.id.image_location)
            if (d.uid == selectedIndex) {
                imageLocation.setImageResource(R.mipmap.location_avatar_high)
            } else {
                imageLocation.setImageResource(R.mipmap.location_avatar)
            }
            // The speed label, with a lower-case unit, shows only when the place's activity equals
            // IN_VEHICLE's value. Otherwise it is hidden so it cannot carry over from the previous
            // member.
            if (place.activity == ActivityEnum.IN_VEHICLE.value) {
                layoutDrive.visibility = View.VISIBLE
                textDrive.text = String.format(
                    "%s%s", DriveUnitUtils.formatSpeed(
                        rootView.context,
                        place.speed
                    ), DriveUnitUtils.getSpeedUnitLower(rootView.context)
                )
            } else {
                layoutDrive.visibility = View.GONE
            }

            val markerBitmap = createBitmapFromView(customMarkerView)
            val descriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap)

            val markerOptions = MarkerOptions()
                .position(lng)
                .draggable(false)
                .icon(descriptor)
            val marker = map?.addMarker(markerOptions)
            // The tag is the uid, so the check below compares a uid with selectedIndex.
            marker?.tag = d.uid
            // Stacking order: the selected marker at 10000 stays on top, and the signed-in
            // account's own marker (isUid) sits at 1, below everyone. Other members get 10, 11, 12
            // and so on in list order. For example, with three other members and yourself and no
            // selection, the z-indexes are 10, 11, 12 and 1.
            if (selectedIndex == marker!!.tag) {
                marker.zIndex = 10000f

                val accuracy = place.accuracy
                // The ring appears only for a positive accuracy, which is used as the radius in
                // metres. It is filled with color_main_20 and outlined 1 dp wide in color_main.
                if (accuracy > 0) {
                    circle = map?.addCircle(
                        CircleOptions()
                            .center(marker.position)
                            .radius(accuracy)
                            .fillColor(
                                ContextCompat.getColor(
                                    rootView.context,
                                    R.color.color_main_20
                                )
                            )
                    )
                    circle?.radius = accuracy
                    circle?.center = marker.position
                    circle?.strokeWidth = DensityUtils.dpToPx(rootView.context, 1f).toFloat()
                    circle?.strokeColor = ContextCompat.getColor(rootView.context, R.color.color_main)
                }
            } else {
                if (AccountManager.instanceHolder.isUid(d.uid)) {
                    marker.zIndex = 1f
                } else {
                    marker.zIndex = zIndex++
                }
            }
            // load avatar
            loadAvatarIntoMarker(customMarkerView, d, marker)
        }
        // Points are recorded even when centring is off, so resetCamera still has something to
        // use.
        updateCenter(centerLatLng, latLngList)
    }

    private fun clearSelection() {
        // Acts only when something is selected. It tells the zoom callback about -1 and false,
        // then redraws the stored places without moving the camera, which removes the highlight
        // and ring.
        if (selectedIndex >= 0) {
            selectedIndex = noSelection
            getCallback()?.onZoom(selectedIndex, false)
            drawHistory(places, false)
        }
    }

    private fun drawHistory(v: List<TimePlace>?, centerLatLng: Boolean) {
        if (!isMapReady()) return
        KLog.verbose("==drawLineAndMarker=$v ")
        map?.clear()
        this.places = v
        if (v.isNullOrEmpty()) {
            return
        }
        // Both layouts are inflated once per draw and reused for every point.
        val markerView = LayoutInflater.from(rootView.context).inflate(R.layout.custom_history_marker, null)
        val highMarkerView = LayoutInflater.from(rootView.context).inflate(R.layout.custom_history_marker_high, null)
        val latLngList = ArrayList<LatLng>()
        val itemCount = v.size

        for (index in 0 until itemCount) {
            val descriptor =
                if (selectedIndex == index) {
                    BitmapDescriptorFactory.fromBitmap(
                        createHighlightMarker(
                            highMarkerView,
                            v.size - index,
                            v[index].time
                        )
                    )
                } else {
                    BitmapDescriptorFactory.fromBitmap(
                        createNumberedMarker(
                            markerView,
                            v.size - index
                        )
                    )
                }

            val lng = placeToLatLng(v[index])
            latLngList.add(lng)
            val point = MarkerOptions()
                .position(lng)
                .draggable(false)
                .icon(descriptor)
            val marker = map?.addMarker(point)
            // Anchors the icon at its horizontal centre and 90% of the way down, so that spot of
            // the image sits on the coordinate.
            marker?.setAnchor(0.5f, 0.9f)
            // Unlike drawMembers, the tag here is the list index.
            marker?.tag = index

            if (selectedIndex == index) {
                // The selected point is lifted to 1000. The others use their index, so later
                // entries overlap earlier ones.
                marker?.zIndex = 1000f
                val accuracy = v[index].accuracy
                if (accuracy > 0) {
                    circle = map?.addCircle(
                        CircleOptions()
                            .center(lng)
                            .radius(accuracy)
                            .fillColor(
                                ContextCompat.getColor(
                                    rootView.context,
                                    R.color.color_main_20
                                )
                            )
                            .strokeWidth(DensityUtils.dpToPx(rootView.context, 1f).toFloat())
                            .strokeColor(
                                ContextCompat.getColor(
                                    rootView.context,
                                    R.color.color_main
                                )
                            )
                    )
                }
            } else {
                marker?.zIndex = index.toFloat()
            }
        }
        updateCenter(centerLatLng, latLngList)
    }

    /**
     * Reset camera to center
     */
    fun resetCamera() {
        // Clears the selection first so the highlight is gone before the camera moves. It then
        // animates to the centre of the stored points at zoom, and does nothing if no points were
        // ever recorded.
        clearSelection()
        val latLngList = latLngList
        if (!latLngList.isNullOrEmpty()) {
            center = LatLngUtils.boundsCenter(latLngList)
            if (center != null) {
                KLog.info("==resetCamera= $zoom")
                map?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(center!!, zoom, 0f, 0f)))
            }
        }
    }

    /**
     * 更新中心点
     * @param centerLatLng 是否移动到中心点
     * @param latLngList 坐标点列表
     */
    private fun updateCenter(
        centerLatLng: Boolean,
        latLngList: List<LatLng>
    ) {
        // An empty list never overwrites the stored points.
        if (latLngList.isNotEmpty()) {
            this.latLngList = latLngList
        }
        KLog.verbose("==centerLatLng=$centerLatLng latLngList=$latLngList")
        // Jumps without animation to the centre of the points' bounds at the default zoom, but
        // only when asked and when there are points.
        if (centerLatLng && latLngList.isNotEmpty()) {
            center = LatLngUtils.boundsCenter(latLngList)
            LatLngUtils.maxDistanceFrom(latLngList, center)
            map?.moveCamera(
                CameraUpdateFactory
                    .newCameraPosition(
                        CameraPosition(
                            center!!,
                            getDefaultZoom(),
                            0f,
                            0f
                        )
                    )
            )
        }
    }

    /**
     * 加载头像到marker
     */
    private fun loadAvatarIntoMarker(view: View, member: CircleBean.Member, marker: Marker?) {
        // The view is measured and laid out once, before loading. updateMarkerIcon reuses these
        // measurements, so the bitmap size is fixed by the layout state at this moment.
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val imageAvatar: ImageView = view.findViewById(R.id.image_avatar)
        val imageLocation: ImageView = view.findViewById(R.id.image_location)
        val layoutDrive: View = view.findViewById(R.id.layout_drive)
        val textDrive: TextView = view.findViewById(R.id.text_drive)

        // Both listener methods return false, so Glide still delivers the result to its own target
        // as usual. The marker is repainted on success and on failure.
        AvatarLoader.load(
            view.context,
            member.avatar,
            member.username,
            44,
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: ImageTarget<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure the default avatar is shown, and the marker is still repainted so
                    // the pin and drive label update.
                    imageAvatar.setImageResource(R.mipmap.icon_avatar_default)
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
                    imageAvatar.setImageDrawable(resource)
                    updateMarkerIcon()
                    return false
                }

                // Runs asynchronously, possibly after later loop passes have reused the same view
                // for other members. For that reason it reapplies this member's highlight pin and
                // drive label before painting.
                private fun updateMarkerIcon() {
                    if (member.uid == selectedIndex) {
                        imageLocation.setImageResource(R.mipmap.location_avatar_high)
                    } else {
                        imageLocation.setImageResource(R.mipmap.location_avatar)
                    }
                    member.place?.let { place ->
                        if (place.activity == ActivityEnum.IN_VEHICLE.value) {
                            layoutDrive.visibility = View.VISIBLE
                            textDrive.text = String.format(
                                "%s%s", DriveUnitUtils.formatSpeed(
                                    view.context,
                                    place.speed
                                ), DriveUnitUtils.getSpeedUnitLower(view.context)
                            )
                        } else {
                            layoutDrive.visibility = View.GONE
                        }
                    }
                    KLog.verbose("updateMarker ")
                    view.buildDrawingCache()
                    val bitmap =
                        Bitmap.createBitmap(
                            view.measuredWidth,
                            view.measuredHeight,
                            Bitmap.Config.ARGB_8888
                        )
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    val drawable = view.background
                    drawable?.draw(canvas)
                    view.draw(canvas)
                    val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
                    // Updates only a marker that exists and is visible. Exceptions are logged
                    // rather than thrown, since the load may finish after the map has been cleared
                    // and redrawn.
                    if (marker != null && marker.isVisible) {
                        try {
                            marker.setIcon(descriptor)
                            // The initial icon in drawMembers used the default anchor. This sets
                            // the same 0.5/0.9 anchor the history markers use.
                            marker.setAnchor(0.5f, 0.9f)
                        } catch (e: Exception) {
                            KLog.error(e.localizedMessage)
                        }
                    }
                }
            }
        )
    }

    // Apply map settings
    fun applyMapSettings() {
        // Reads the stored map type through MapTypeDialog and assigns it only when it differs.
        // Buildings and indoor maps are always enabled. The method is public, so it can run again
        // after the setting changes.
        val mapType: Int = MapTypeDialog.getMapType(rootView.context)
        if (map?.mapType != mapType) {
            map?.mapType = mapType
        }
        map?.isBuildingsEnabled = true
        map?.isIndoorEnabled = true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The map must be stored first, because drawMembers returns early while it is null.
        map = googleMap
        // 设置视图内容
        member?.let {
            // With a member, places becomes a one-item list, so the current-location fallback
            // below runs only when there is no member.
            this.places = listOf(TimePlace(it.place))
            drawMembers(listOf(it), true)
        }

        // Returning true consumes every marker click, so the map's default reaction of centring on
        // the marker and opening an info window does not happen.
        map?.setOnMarkerClickListener { marker: Marker ->
            return@setOnMarkerClickListener isMarkerClickable(marker)
        }
        if (places.isNullOrEmpty()) {
            moveToCurrentLocation()
        }

        applyMapSettings()

        // Hands the map to MapZoomController last, after content and settings are in place.
        attachTo(googleMap)
    }

    // Create bitmap from view
    private fun createBitmapFromView(view: View): Bitmap {
        // Renders a member marker the same way as createNumberedMarker, with the unspecified
        // measure spec written out. The view's current state is painted into a new bitmap of its
        // natural size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()

        val bitmap =
            Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = view.background
        drawable?.draw(canvas)
        view.draw(canvas)

        return bitmap
    }
}

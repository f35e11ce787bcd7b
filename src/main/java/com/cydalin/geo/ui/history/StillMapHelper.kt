/*
 * Draws a still location on a Google map, using marker icons rendered from inflated layouts.
 * onMapReady stores the map, and then drawMemberMarker clears it and places one member marker at
 * the constructor's point. That marker's icon is redrawn after the member's avatar loads. Without
 * a member, the camera falls back to a last known position. drawHistoryMarkers is a second path
 * that numbers a list of places and highlights one by index. Each drawing method returns early
 * until onMapReady has set googleMap.
 */
package com.cydalin.geo.ui.history

import android.annotation.SuppressLint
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
import image.AvatarLoader
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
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
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.circle.MapZoomController
import com.cydalin.geo.ui.safety.DriveUnitUtils
import app.location.AndroidLocationHelper
import app.log.KLog
import app.util.DateUtils2
import app.util.DensityUtils
import app.util.LatLngUtils
import app.util.LocationConverter
import java.util.ArrayList
import java.util.Locale

/**
 * latitude and longitude are the point drawn for the member. historyPlaces holds the list last
 * given to drawHistoryMarkers or built from the member's place, and its items are cast to Place
 * and TimePlace when drawn.
 */
@SuppressLint("PotentialBehaviorOverride")
class StillMapHelper(view: View, member: CircleBean.Member?, latitude: Double, longitude: Double) :
    MapZoomController(view), OnMapReadyCallback {

    private val latitude: Double
    private val longitude: Double
    private val view: View
    private var googleMap: GoogleMap? = null
    private val member: CircleBean.Member?
    private var historyPlaces: List<Any?>? = null
    private var center: LatLng? = null
    private var accuracyCircle: Circle? = null
    /**
     * Only resetCamera reads this, animating to it rather than calling getDefaultZoom again.
     */
    private var zoom = getDefaultZoom()
    private val defaultIndex = -1
    /**
     * A value of -1 (defaultIndex) means nothing is highlighted. It is compared with list indices
     * in drawHistoryMarkers and with member uid values in the member marker code.
     */
    private var highlightIndex = -1
    /**
     * Holds the last non-empty point list given to moveCameraToPoints, and resetCamera centers on
     * it. It stays null until a drawing method reaches moveCameraToPoints with points.
     */
    private var places: MutableList<LatLng?>? = null
    private val circleStrokeWidth = 2.5f

    init {
        this.view = view
        this.member = member
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * The view is inflated without a parent and never attached, so measure(0, 0) (unspecified
     * size) and a manual layout give it its natural size. The bitmap is then created at exactly
     * that size for the view to draw into.
     */
    private fun captureBitmap(view: View): Bitmap {
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        view.buildDrawingCache()

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val background = view.background
        background?.draw(canvas)

        view.draw(canvas)

        return bitmap
    }

    /**
     * One inflated view is reused for every history marker. Its number text is overwritten on each
     * call, and the returned bitmap is a snapshot taken at that moment.
     */
    private fun createNumberedMarkerBitmap(view: View, number: Int): Bitmap {
        val tvNumber = view.findViewById<TextView>(R.id.text_number)
        tvNumber.text = number.toString()

        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        view.buildDrawingCache()

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val background = view.background
        background?.draw(canvas)

        view.draw(canvas)

        return bitmap
    }

    /**
     * Also shows the time as hour and minute. When Build.MANUFACTURER matches one specific value,
     * the background drawable is swapped before measuring, so the bitmap is sized with that
     * background.
     */
    private fun createHighlightMarkerBitmap(view: View, number: Int, time: Long): Bitmap {
        val tvNumber = view.findViewById<TextView>(R.id.text_number)
        val tvTime = view.findViewById<TextView>(R.id.text_time)
        val bgView = view.findViewById<View>(R.id.layout_bg)
        val isOppo = Build.MANUFACTURER.lowercase(Locale.ROOT) == "oppo"
        if (isOppo) {
            bgView.setBackgroundResource(R.drawable.location_history_high_bg2)
        }
        tvNumber.text = number.toString()
        tvTime.text = DateUtils2.formatHourMinute(time)

        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        view.buildDrawingCache()

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val background = view.background
        background?.draw(canvas)

        view.draw(canvas)

        return bitmap
    }

    /**
     * Tries the device's best last known location first and the uploader's last stored point
     * second. A latitude of exactly 0.0 counts as no fix in both cases, and if neither source has
     * a fix the camera stays where it is.
     */
    private fun moveCameraToCurrentLocation() {
        val location = AndroidLocationHelper.getBestLastKnownLocation(getView().context)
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
                            getDefaultZoom(), 0f, 0f
                        )
                    )
                )
            }
        }
    }

    // Consumes marker clicks so the map does not react to them
    private fun onMarkerClick(marker: Marker): Boolean {
        return true
    }

    /**
     * Only a non-empty list replaces places, so an empty draw keeps the previous points for
     * resetCamera. The camera moves only when centerLatLng is true. It goes to the center of the
     * points' bounds at the default zoom, not to a zoom that fits them all.
     */
    private fun moveCameraToPoints(centerLatLng: Boolean, latLngList: MutableList<LatLng?>) {
        if (latLngList.isNotEmpty()) {
            places = latLngList
        }
        KLog.verbose("==centerLatLng=" + centerLatLng + " latLngList=" + latLngList)
        if (centerLatLng && latLngList.isNotEmpty()) {
            val center = LatLngUtils.boundsCenter(latLngList)
            this.center = center
            LatLngUtils.maxDistanceFrom(latLngList, center)
            googleMap?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        this.center,
                        getDefaultZoom(), 0f, 0f
                    )
                )
            )
        }
    }

    /**
     * The marker already shows a bitmap without the avatar. This starts an asynchronous avatar
     * load, and on success or failure it renders the view again and replaces the marker's icon.
     */
    private fun loadAvatarMarker(marketView: View, member: CircleBean.Member, marker: Marker?) {
        marketView.measure(0, 0)
        marketView.layout(0, 0, marketView.measuredWidth, marketView.measuredHeight)
        val ivAvatar = marketView.findViewById<ImageView>(R.id.image_avatar)
        val ivLocation = marketView.findViewById<ImageView>(R.id.image_location)
        val layoutDrive = marketView.findViewById<View>(R.id.layout_drive)
        val tvDrive = marketView.findViewById<TextView>(R.id.text_drive)
        AvatarLoader.load(
            marketView.context,
            member.avatar,
            member.username, 44,
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure a default avatar is shown. Returning false lets Glide continue
                    // its own failure handling for the target.
                    ivAvatar.setImageResource(R.mipmap.icon_avatar_default)
                    updateMarkerIcon()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide still deliver the drawable to its target as
                    // usual.
                    ivAvatar.setImageDrawable(resource)
                    updateMarkerIcon()
                    return false
                }

                private fun updateMarkerIcon() {
                    // Uses the same highlight test as drawMemberMarker: highlightIndex equal to
                    // the member's uid.
                    if (member.uid == highlightIndex) {
                        ivLocation.setImageResource(R.mipmap.location_avatar_high)
                    } else {
                        ivLocation.setImageResource(R.mipmap.location_avatar)
                    }
                    val timePlace = member.place
                    if (timePlace != null) {
                        // The speed row appears only for the in-vehicle activity. Speed and unit
                        // are joined with no space, so "45" with unit "u" gives "45u". A null
                        // place leaves the row hidden, as drawMemberMarker set it.
                        if (timePlace.activity == ActivityEnum.IN_VEHICLE.value) {
                            layoutDrive.visibility = View.VISIBLE
                            val speed = String.format(
                                "%s%s",
                                DriveUnitUtils.formatSpeed(marketView.context, timePlace.speed),
                                DriveUnitUtils.getSpeedUnitLower(marketView.context)
                            )
                            tvDrive.text = speed
                        } else {
                            layoutDrive.visibility = View.GONE
                        }
                    }
                    KLog.verbose("updateMarker ")
                    marketView.measure(0, 0)
                    marketView.layout(0, 0, marketView.measuredWidth, marketView.measuredHeight)
                    marketView.buildDrawingCache()
                    val bitmap = Bitmap.createBitmap(
                        marketView.measuredWidth,
                        marketView.measuredHeight, Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    val background = marketView.background
                    background?.draw(canvas)

                    marketView.draw(canvas)
                    val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
                    // The icon is replaced only while the marker is visible, and setIcon
                    // exceptions are logged rather than thrown. The anchor (0.5, 0.9) puts the
                    // point at the horizontal center, 90% down the image.
                    if (marker != null && marker.isVisible) {
                        try {
                            marker.setIcon(bitmapDescriptor)
                            marker.setAnchor(0.5f, 0.9f)
                        } catch (e: Exception) {
                            KLog.error(e.localizedMessage)
                        }
                    }
                }
            })
    }

    /**
     * Does nothing when nothing is highlighted. Otherwise it clears the highlight, reports -1 to
     * the zoom callback and redraws from historyPlaces without moving the camera. That redraw
     * clears the map first.
     */
    private fun resetSelection() {
        if (highlightIndex >= 0) {
            this.highlightIndex = defaultIndex
            getCallback()?.onZoom(highlightIndex, false)
            drawHistoryMarkers(this.historyPlaces, false)
        }
    }

    /**
     * Clears the map and draws only the first member, tagging the marker with the member's uid.
     * When LocationConverter.offsetEnabled is set, the point is converted first: index 0 of the
     * result is latitude and index 1 is longitude. The icon is first rendered without an avatar
     * and is later updated by loadAvatarMarker.
     */
    private fun drawMemberMarker(
        memberBeans: List<CircleBean.Member>?,
        latitude: Double,
        longitude: Double,
        reset: Boolean
    ) {
        if (!hasMap()) return
        if (null != googleMap) {
            googleMap!!.clear()
        }
        KLog.verbose("==drawLineAndMarker=" + memberBeans + " ")
        // googleMap.clear() has already removed any circle, so here only the stale reference is
        // dropped when no positive highlight is set.
        if (highlightIndex <= 0) {
            if (accuracyCircle != null) {
                accuracyCircle!!.remove()
            }
            this.accuracyCircle = null
        }
        if (memberBeans == null || memberBeans.isEmpty()) {
            return
        }

        val marketView =
            LayoutInflater.from(getView().context).inflate(R.layout.custom_map_marker, null)

        val latLngList = ArrayList<LatLng?>()
        val members: MutableList<CircleBean.Member> = ArrayList()
        members.addAll(memberBeans)
        val member = members[0]

        var lat = latitude
        var lng = longitude
        // 需要进行坐标偏移
        if (LocationConverter.offsetEnabled) {
            val coordinates = LocationConverter.gcjCoordinates(
                latitude,
                longitude
            )
            lat = coordinates[0]
            lng = coordinates[1]
        }
        val latLng = LatLng(
            lat,
            lng
        )
        latLngList.add(latLng)
        val layoutDrive = marketView.findViewById<View>(R.id.layout_drive)
        val tvDrive = marketView.findViewById<TextView>(R.id.text_drive)
        val locationView = marketView.findViewById<ImageView>(R.id.image_location)
        if (member.uid == highlightIndex) {
            locationView.setImageResource(R.mipmap.location_avatar_high)
        } else {
            locationView.setImageResource(R.mipmap.location_avatar)
        }
        // The speed row starts hidden; loadAvatarMarker shows it later if the member is in a
        // vehicle.
        layoutDrive.visibility = View.GONE
        val drawBitmap = captureBitmap(marketView)
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(drawBitmap)
        val markerOptions =
            MarkerOptions().position(latLng).draggable(false).icon(bitmapDescriptor)

        val marker = googleMap?.addMarker(markerOptions)
        marker?.setTag(member.uid)
        val highlightIndex = highlightIndex
        // Sets the drawing order: the highlighted member gets z-index 10000, uids for which
        // AccountManager's isUid is true get 1, and any other member gets 10.
        if (marker!!.tag is Int && highlightIndex == marker.tag) {
            marker.setZIndex(10000f)

            // 绘制精度圈
            val accuracy =
                if (member.place == null) 0.0 else member.place!!.accuracy.toDouble()
            if (accuracy > 0) {
                accuracyCircle = googleMap?.addCircle(
                    CircleOptions().center(marker.position).radius(accuracy)
                        .fillColor(
                            ContextCompat.getColor(
                                getView().context,
                                R.color.color_main_20
                            )
                        )
                )
                accuracyCircle?.setRadius(accuracy)
                accuracyCircle?.setCenter(marker.position)
                accuracyCircle?.setStrokeWidth(
                    DensityUtils.dpToPx(
                        getView().context,
                        1f
                    ).toFloat()
                )
                accuracyCircle?.setStrokeColor(
                    ContextCompat.getColor(
                        getView().context,
                        R.color.color_main
                    )
                )
            }
        } else if (AccountManager.getInstanceHolder().isUid(member.uid)) {
            marker.setZIndex(1f)
        } else {
            marker.setZIndex(10f)
        }
        loadAvatarMarker(marketView, member, marker)

        moveCameraToPoints(reset, latLngList)
    }

    /**
     * The list is stored before the empty check, so a null or empty list leaves the map blank.
     * Every item must cast to Place, and the highlighted item also to TimePlace, or a
     * ClassCastException is thrown.
     */
    private fun drawHistoryMarkers(historyPlaces: List<Any?>?, reset: Boolean) {
        if (!hasMap()) return
        KLog.verbose("==drawLineAndMarker=" + historyPlaces + " ")
        if (null != googleMap) {
            googleMap!!.clear()
        }
        this.historyPlaces = historyPlaces
        if (historyPlaces == null || historyPlaces.isEmpty()) {
            return
        }
        val marketView = LayoutInflater.from(getView().context)
            .inflate(R.layout.custom_history_marker, null)
        val markerHighlightView = LayoutInflater.from(getView().context)
            .inflate(R.layout.custom_history_marker_high, null)

        val latLngList = ArrayList<LatLng?>()
        // Numbers count down from the list size: with three places, indices 0, 1 and 2 show 3, 2
        // and 1. Each marker is tagged with its index. Other markers use the index as z-index, so
        // later items draw above earlier ones, while the highlighted marker sits at 1000.
        for (i in historyPlaces.indices) {
            val bitmapDescriptor: BitmapDescriptor
            if (highlightIndex == i) {
                // 高亮
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                    createHighlightMarkerBitmap(
                        markerHighlightView, historyPlaces.size - i,
                        (historyPlaces[i] as TimePlace).time
                    )
                )
            } else {
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                    createNumberedMarkerBitmap(
                        marketView,
                        historyPlaces.size - i
                    )
                )
            }
            val latLng = placeToLatLng(historyPlaces[i] as Place)
            latLngList.add(latLng)
            val markerOptions =
                MarkerOptions().position(latLng).draggable(false).icon(bitmapDescriptor)
            val marker = googleMap?.addMarker(markerOptions)
            marker?.setAnchor(0.5f, 0.9f)
            marker?.setTag(i)
            if (highlightIndex == i) {
                marker?.setZIndex(1000f)
                // 绘制精度圈
                val accuracy = (historyPlaces[i] as TimePlace).accuracy
                if (accuracy > 0) {
                    accuracyCircle = googleMap?.addCircle(
                        CircleOptions().center(latLng).radius(accuracy)
                            .fillColor(
                                ContextCompat.getColor(
                                    getView().context,
                                    R.color.color_main_20
                                )
                            )
                            .strokeWidth(
                                DensityUtils.dpToPx(
                                    getView().context,
                                    1f
                                ).toFloat()
                            )
                            .strokeColor(
                                ContextCompat.getColor(
                                    getView().context,
                                    R.color.color_main
                                )
                            )
                    )
                }
            } else {
                marker?.setZIndex(i.toFloat())
            }
        }

        moveCameraToPoints(reset, latLngList)
    }

    /**
     * Clears any highlight first, which may redraw the history markers. It then animates to the
     * center of the stored points at the zoom field, and with no stored points the camera stays
     * where it is.
     */
    fun resetCamera() {
        resetSelection()
        if (places != null && !places!!.isEmpty()) {
            this.center = LatLngUtils.boundsCenter(places!!)
            if (this.center != null) {
                KLog.info("==resetCamera= " + zoom)
                googleMap?.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            this.center,
                            zoom, 0f, 0f
                        )
                    )
                )
            }
        }
    }

    private fun hasMap(): Boolean {
        return googleMap != null
    }

    /**
     * With a member, historyPlaces becomes a one-item list from the member's place, and the member
     * marker is drawn with reset true, which centers the camera on it. Otherwise an empty list
     * sends the camera to a last known position. The saved map type is applied only when it
     * differs from the current one.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        if (member != null) {
            historyPlaces = listOf(TimePlace(member.place))
            drawMemberMarker(listOf(member), latitude, longitude, true)
        }

        this.googleMap?.setOnMarkerClickListener { marker -> onMarkerClick(marker) }

        if (historyPlaces == null || historyPlaces!!.isEmpty()) {
            moveCameraToCurrentLocation()
        }
        val type = MapTypeDialog.getMapType(view.context)
        if (googleMap != null && type != googleMap.mapType) {
            googleMap.mapType = type
        }
    }

}

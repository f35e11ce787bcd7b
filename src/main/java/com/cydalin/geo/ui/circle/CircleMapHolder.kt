/*
 * Keeps a Google map in step with the members of the current circle. Each update from the view
 * model goes through updateCircle, which snapshots the member list, keeps the previous snapshot of
 * anyone whose GPS time changed, and calls drawMembers to create or move avatar markers, heading
 * arrows and the accuracy circle before fitting the camera. Between updates, a main-thread handler
 * runs refreshMarkers every 500 ms: it slides other members from their old position to their new
 * one and moves the user's own marker to the latest foreground fix. The user's own arrow follows
 * the orientation sensor once drawMembers registers it, and release stops both the handler and the
 * sensor.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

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
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.drive.recognition.ActivityMode
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.safety.DriveUnitUtils

import image.AvatarLoader
import location.ForegroundLocationHelper
import app.log.KLog
import app.location.AndroidLocationHelper
import recognition.ActivityRecognitionManager
import app.util.DensityUtils
import app.util.LatLngUtils
import app.util.LocationConverter

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.min

/**
 * Most work needs the map from onMapReady. Until then drawMembers returns early, updateCircle does
 * nothing, and camera calls are skipped through the null-safe map reference.
 */
class CircleMapHolder(
    private val fragment: MainMapFragment,
    private val view: View,
    private val viewModel: CircleViewModel
) : MapZoomController(view), OnMapReadyCallback {
    private var map: GoogleMap? = null

    /**
     * Pairs a member's avatar marker with the state string its icon was last rendered for.
     * drawMembers reloads the avatar only when that string changes.
     */
    class MarkerState(
        val marker: Marker,
        var state: String
    )

    /**
     * -1 means no circle is shown. updateCircle compares this with the incoming id to decide
     * whether to drop the selection and the position history, and resumeRefresh restarts the timer
     * only while it is positive.
     */
    private var circleId: Int = -1
    private var accuracyCircle: Circle? = null

    /**
     * 0 means no member is selected; in that case isSelected treats the user's own member as the
     * selected one.
     */
    private var selectedUid: Int = 0
    /**
     * Previous snapshot of each member whose GPS time changed at an update. Interpolation,
     * bearing, the moving test and the sample count all compare the current member against it.
     * Cleared when the circle changes.
     */
    private val lastMembers = mutableMapOf<Int, CircleBean.Member>()
    /**
     * Avatar markers keyed by uid. They are reused across draws and cleared together with the map
     * on a refreshing draw.
     */
    private val markers: MutableMap<Int, MarkerState> = mutableMapOf()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Per-member count of refresh ticks since that member's GPS time last changed, capped at the
     * sample count. It is the numerator of the interpolation fraction.
     */
    private val moveCounts = mutableMapOf<Int, Int>() // move count == sampleCount,拉取会清0
    /**
     * Period of the refresh loop, and also the unit that turns a GPS time gap into a number of
     * ticks; for example, fixes 10000 ms apart give 20 ticks.
     */
    private val sampleIntervalMs = 500

    /**
     * One shared instance, so scheduleRefresh can remove a pending post before posting again and
     * at most one tick stays queued.
     */
    private val refreshRunnable = Runnable { refreshMarkers() }

    /**
     * Non-outlier positions from the last draw that had any; resetCamera fits the camera to them
     * again.
     */
    private var validLatLngs: List<LatLng>? = null
    private var centerLatLng: LatLng? = null
    /**
     * Last fitted zoom. resetCamera reuses it when no screen width has been saved.
     */
    private var zoom: Float = getDefaultZoom()
    /**
     * Multiplies the largest distance from the centre before it is turned into a zoom, leaving a
     * margin around the members.
     */
    private val zoomFactor = 2.5f

    private var refreshCount = 0
    /**
     * Whether the previous update had no usable location; a change in this flag forces a full
     * redraw.
     */
    private var lastEmpty = false
    /**
     * Time of the last non-empty update. A second update for the same circle within 1000 ms is
     * dropped, and 0 after an empty update lets the next one through.
     */
    private var lastUpdateTime = 0L

    /**
     * Re-evaluated every 3 s in refreshMarkers. While true, the own arrow takes the GPS bearing;
     * otherwise it takes the compass heading.
     */
    private var moving = false // 控制marker 旋转
    /**
     * Counts own-member ticks; at 3000 / 500 = 6 it resets and the own avatar is re-rendered.
     */
    private var updateCounter = 0

    private var members: MutableList<CircleBean.Member>? = null
    private var lastLatLng: LatLng? = null

    private var sensorManager: SensorManager? = null
    private var sensorListener: SensorEventListener? = null
    /**
     * Compared with each sensor event's time so that at most one reading per sensorIntervalMs is
     * applied.
     */
    private var lastSensorTime: Long = System.currentTimeMillis()
    private val sensorIntervalMs = 100 // 每 100ms 更新一次
    /**
     * Degrees, taken from values[0] of the orientation sensor event.
     */
    private var heading = 0f // 当前朝向

    /**
     * The user's own arrow and dot, created lazily on the first accepted sensor reading by
     * updateRotateMarkers.
     */
    private var rotateMarker: Marker? = null
    private var dotMarker: Marker? = null

    /**
     * The same arrow-and-dot pair for other members, created in drawMembers the first time a
     * bearing is known.
     */
    private val rotateMarkers: MutableMap<Int, Marker> = mutableMapOf()
    private val dotMarkers: MutableMap<Int, Marker> = mutableMapOf()

    /**
     * Sentinel for "no direction". Location.bearingTo only returns values from -180 to 180, so
     * 1000 can never be a real bearing.
     */
    private val noBearing = 1000f

    /**
     * Removes every pending post on the handler, including the refresh loop, and unregisters the
     * orientation listener. After this, resumeRefresh is needed to restart the loop.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        if (sensorListener != null) {
            sensorManager?.unregisterListener(sensorListener)
        }
    }

    /**
     * Centres the camera at the default zoom on the best last-known device location, falling back
     * to the uploader's last position. A latitude of exactly 0.0 counts as no fix, and if neither
     * source has one the camera stays put. Everything drawn on the map is cleared afterwards.
     */
    fun moveToInitialLocation() {
        val context = getView().context
        val lastKnownLocation = AndroidLocationHelper.getBestLastKnownLocation(context)
        if (lastKnownLocation != null && lastKnownLocation.latitude != 0.0) {
            KLog.info("onEmpty location=" + lastKnownLocation.latitude)
            map?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(locationToLatLng(lastKnownLocation), getDefaultZoom(), 0F, 0F)))
        } else {
            val lastLatLng = LocationUploader.instance.lastLatLng
            if(lastLatLng.latitude != 0.0) {
                KLog.info("onEmpty latLng=" + lastLatLng.latitude)
                map?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(lastLatLng, getDefaultZoom(), 0F, 0F)))
            }
        }
        map?.clear()
    }

    /**
     * Draws the circle the view model already holds before installing the click listener. When
     * that leaves no members, or there was no circle, the camera falls back to the device
     * location. The map type is applied and the zoom controller attached last.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        viewModel.curCircleLive.value?.let {
            // updateCircle receives a fresh list with the circle's members, or an empty one when
            // member is null.
            val memberList = ArrayList<CircleBean.Member>()
            it.member?.let { members -> memberList.addAll(members) }
            updateCircle(memberList, it)
        }

        map?.setOnMarkerClickListener {
            onMarkerClick(it)
        }
        if (members.isNullOrEmpty()) moveToInitialLocation()
        applyMapType()
        attachTo(googleMap)
    }

    /**
     * Copies the latest foreground fix and replaces only its coordinates with the
     * LocationConverter.toGcjLocation result, so speed, bearing and provider stay those of the
     * original. Returns null when there is no fix.
     */
    private fun getLocation(): Location? {
        val location = ForegroundLocationHelper.getInstance().lastLocation ?: return null
        val newLocation = Location(location)
        val latLng = LocationConverter.toGcjLocation(location.latitude, location.longitude)
        newLocation.latitude = latLng.latitude
        newLocation.longitude = latLng.longitude
        return newLocation
    }

    /**
     * Same conversion as getLocation, but returns only the coordinates.
     */
    private fun getLocationLatLng(): LatLng? {
        val location = ForegroundLocationHelper.getInstance().lastLocation ?: return null
        val latLng = LocationConverter.toGcjLocation(location.latitude, location.longitude)
        val gcjLatLng = LatLng(latLng.latitude, latLng.longitude)
        return gcjLatLng
    }

    /**
     * Selects the member and jumps the camera to them at the zoom threshold, tilted only on the
     * normal map type. The selection and callback are updated even when the member has no place.
     * The non-refreshing redraw moves the highlight and accuracy circle to the new member.
     */
    fun moveToMember(member: CircleBean.Member) {
        selectedUid = member.uid
        getCallback()?.onZoom(selectedUid, false)
        map?.let {
            member.place?.let { place ->
                val latLng = placeToLatLng(place)
                val tilt = if (it.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    getTiltAngle()
                } else {
                    0f
                }
                val update = CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(latLng)
                        .zoom(getZoomThreshold())
                        .tilt(tilt)
                        .build()
                )
                it.moveCamera(update)
            }
        }
        drawMembers(members, false)
    }

    /**
     * Same as moveToMember, but animates the camera; this is the path taken when a marker is
     * tapped.
     */
    fun selectMember(member: CircleBean.Member) {
        selectedUid = member.uid
        getCallback()?.onZoom(selectedUid, false)
        map?.let {
            member.place?.let { place ->
                val latLng = placeToLatLng(place)
                val big = LatLng(latLng.latitude - 0.007, latLng.longitude)
                KLog.info("latLng= ${big}")

                val tilt = if (it.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    getTiltAngle()
                } else {
                    0f
                }
                val update = CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(latLng)
                        .zoom(getZoomThreshold())
                        .tilt(tilt)
                        .build()
                )
                it.animateCamera(update)
            }
        }
        drawMembers(members, false)
    }

    /**
     * For the user, formats the speed of the latest foreground fix. Otherwise, or when there is no
     * fix, it formats the speed stored in the member's place, and returns an empty string when
     * neither exists.
     */
    fun getSpeedText(findMember: CircleBean.Member): String {
        var text = ""
        if(isSelf(findMember)) {
            getLocation()?.let {
                text = DriveUnitUtils.formatSpeed(view.context, it.speed)
                return text
            }
        }
        findMember.place?.let {
            text = DriveUnitUtils.formatSpeed(view.context, it.speed)
            return text
        }
        return text
    }

    /**
     * Same source order as getSpeedText but returns the raw speed, or 0 when there is none; the
     * analytics event records this value.
     */
    fun getSpeedValue(findMember: CircleBean.Member): Float {
        if(isSelf(findMember)) {
            getLocation()?.let {
                return it.speed
            }
        }
        findMember.place?.let {
            return it.speed
        }
        return 0f
    }

    fun getContentView(): View = view

    fun resumeRefresh() {
        if (circleId > 0) {
            scheduleRefresh()
        }
    }

    /**
     * Drops any selection, then refits the camera to the last valid positions. It aims at the
     * centre of their bounds and, when a screen width was saved, at a zoom computed from 2.5 times
     * the farthest distance from that centre; otherwise the previous zoom is kept.
     */
    fun resetCamera() {
        if (selectedUid > 0) {
            selectedUid = 0
            drawMembers(members, false)
        }
        validLatLngs?.let {
            if (it.isNotEmpty()) {
                centerLatLng = LatLngUtils.boundsCenter(it)
                val screen = getSavedScreen()
                if (screen > 0) {
                    val maxDistance = LatLngUtils.maxDistanceFrom(it, centerLatLng!!)
                    zoom = computeScaledDistance(
                        maxDistance * zoomFactor,
                        getSavedZoom(),
                        screen
                    )
                }
                centerLatLng?.let { latLng ->
                    KLog.info("==resetCamera= $zoom")
                    map?.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition(latLng, zoom, 0F, 0F)
                        )
                    )
                }
            }
        }
    }

    /**
     * Replaces any queued tick with one due in 500 ms.
     */
    private fun scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, sampleIntervalMs.toLong())
    }

    /**
     * One animation tick over a copy of the current members. The user's markers jump to the latest
     * fix, while other members advance one step along the line from their previous to their new
     * place. The loop re-arms itself only while the fragment is resumed.
     */
    private fun refreshMarkers() {
        val list = mutableListOf<CircleBean.Member>()
        members?.let {
            list.addAll(it)
        }
        // The tick count is advanced before positions are computed, so the first tick after a new
        // fix already uses a fraction of 1 / sample count.
        list.forEach { member ->
            nextMoveCount(member) // move count == sampleCount,拉取会清0

            if (isSelf(member)) { // 用户自己
                getLocation()?.let {
                    // position
                    lastLatLng = LatLng(it.latitude, it.longitude)
                    // Avatar, dot and arrow all move to the same point so they stay stacked.
                    markers[member.uid]?.marker?.position = lastLatLng
                    dotMarker?.position = lastLatLng
                    rotateMarker?.position = lastLatLng

                    // rotation
                    if (moving) {
                        // While moving, the arrow turns to the GPS bearing; otherwise the sensor
                        // listener sets its rotation.
                        rotateMarker?.rotation = it.bearing
                    }

                    // accuracyCircle
                    if (selectedUid == member.uid) {
                        // The accuracy circle belongs to whichever member is selected, so it
                        // follows only that member.
                        accuracyCircle?.center = lastLatLng
                    }

                    // Every 6 ticks, the moving flag is recomputed and the own avatar reloaded
                    // into a fresh view, so its speed badge stays current between server updates.
                    updateCounter++
                    if (updateCounter == 3000 / sampleIntervalMs) {
                        updateCounter = 0

                        moving = isMoving(member, false)
                        val selected = isSelected(member)
                        val markerView: View = if (selected) {
                            LayoutInflater.from(getView().context)
                                .inflate(R.layout.custom_map_marker_high, null)
                        } else {
                            LayoutInflater.from(getView().context)
                                .inflate(R.layout.custom_map_marker, null)
                        }
                        loadAvatar(markerView, member, markers[member.uid]?.marker, selected)
                    }
                }
            } else {
                // Other members get their interpolated position. getInterpolatedLatLng returns
                // null without a previous snapshot, and then nothing moves.
                getInterpolatedLatLng(member)?.let { latLng ->
                    markers[member.uid]?.marker?.position = latLng

                    // bearing
                    val bearing = getBearing(member)
                    val rMarker = rotateMarkers[member.uid]
                    val dotMarker = dotMarkers[member.uid]

                    // Arrow and dot move only while a bearing exists. Their rotation is set in
                    // drawMembers, and hidden ones stay where they were.
                    if (bearing != noBearing) {
                        rMarker?.position = latLng
                        dotMarker?.position = latLng

                        if (selectedUid == member.uid) {
                            accuracyCircle?.center = latLng
                        }
                    }
                }
            }
        }

        // Stopping here when the fragment is not resumed ends the loop until resumeRefresh or a
        // refreshing draw schedules it again.
        if (fragment.isResumed) {
            scheduleRefresh()
        }
    }

    /**
     * Only avatar markers carry an Int tag (the member uid), so taps on arrows and dots are
     * ignored. Returning true consumes the click, so the map's default marker behaviour does not
     * run.
     */
    private fun onMarkerClick(marker: Marker): Boolean {
        if (marker.tag != null && marker.tag is Int) {
            selectMemberById(marker.tag as Int)
        }
        return true
    }

    private fun selectMemberById(uid: Int) {
        members?.let {
            findMember(it, uid)?.let { member ->
                selectMember(member)
            }
        }
    }

    /**
     * Linear search that returns the first member whose uid equals the given value, or null.
     */
    private fun findMember(memberList: List<CircleBean.Member>, uid: Any?): CircleBean.Member? {
        memberList.forEach {
            if (uid == it.uid) {
                return it
            }
        }
        return null
    }

    /**
     * Selected avatars are requested at 56 and others at 44. The badge views are handed to
     * AvatarLoadListener, which fills them in and sets the marker icon once loading finishes or
     * fails.
     */
    private fun loadAvatar(markerView: View, member: CircleBean.Member, marker: Marker?, isSelected: Boolean) {
        val size = if (isSelected) 56 else 44
        val avatar = markerView.findViewById<ImageView>(R.id.image_avatar)
        val imageDrive = markerView.findViewById<View>(R.id.image_drive)
        val imageLine = markerView.findViewById<View>(R.id.image_line)
        val speedHolder = markerView.findViewById<View>(R.id.speed_holder)


        val layoutDrive = markerView.findViewById<View>(R.id.layout_drive)
        val textDrive = markerView.findViewById<TextView>(R.id.text_drive)

        AvatarLoader.load(markerView.context, member.avatar, member.username, size, AvatarLoadListener(avatar, member, this,
            markerView, marker, layoutDrive, textDrive, imageDrive, imageLine, speedHolder
        ))
    }

    /**
     * With refresh set, everything on the map and every marker reference is dropped and the tick
     * loop restarted, so all markers are rebuilt. Without it, existing markers are reused, moved
     * and re-styled. The camera is refitted only on a refresh.
     */
    private fun drawMembers(memberList: List<CircleBean.Member>?, refresh: Boolean) {
        if (!hasMap()) return

        if (refresh) {
            map?.clear()
            markers.clear()
            dotMarkers.clear()
            rotateMarkers.clear()
            rotateMarker = null
            accuracyCircle = null

            scheduleRefresh()
        }

        // lastLatLng is set again only when the user's own member is drawn, so without it no
        // position counts as an outlier.
        lastLatLng = null

        KLog.verbose("==drawLineAndMarker=$memberList ")

        // With no selection, the accuracy circle is hidden even when the list is empty.
        if (selectedUid <= 0) {
            accuracyCircle?.isVisible = false
        }
        if (!memberList.isNullOrEmpty()) {
            // Both layouts are inflated once per draw, and the same view is shared by every member
            // in the same selection state.
            val markerDefaultView =
                LayoutInflater.from(getView().context).inflate(R.layout.custom_map_marker, null)
            val markerHighView =
                LayoutInflater.from(getView().context).inflate(R.layout.custom_map_marker_high, null)
            val latLngList = mutableListOf<LatLng>()
            val copyList = mutableListOf<CircleBean.Member>()
            copyList.addAll(memberList)

            // Other members get z-indexes from 10 upward in list order, so later ones draw on top.
            // The user stays at 1, below them, and the selected member is lifted to 10000.
            var index = 10f // 自己的最大zIndex 是1
            copyList.forEach { member ->
                member.place?.let {
                    // Members without a place get no marker and do not count toward the camera
                    // fit.
                    var latLng: LatLng = placeToLatLng(it)
                    // The user's position comes from the latest foreground fix when there is one.
                    // It becomes lastLatLng, and the sensor listener is registered here on first
                    // use.
                    if (isSelf(member)) {
                        getLocationLatLng()?.let {
                            latLng = it
                        }
                        lastLatLng = latLng
                        registerSensor()
                    } else {
                        getInterpolatedLatLng(member)?.let {
                            latLng = it
                        }
                        // getBearing(member) == noBearing 表示没有可用的方向
                        val bearing = getBearing(member)
                        // This shadows the own dotMarker field; inside this branch it means the
                        // other member's dot.
                        val rMarker = rotateMarkers[member.uid]
                        val dotMarker = dotMarkers[member.uid]

                        // A moving member gets an arrow rotated to its bearing plus a dot. Both
                        // are created the first time, then shown and updated; they are hidden
                        // again once the member stops.
                        if (bearing != noBearing) { // moving
                            if (rMarker == null) {
                                // rotate
                                val rotateView = LayoutInflater.from(getView().context).inflate(R.layout.custom_map_rotate, null)
                                val descriptor = BitmapDescriptorFactory.fromBitmap(toBitmap(rotateView))
                                val markerOption = MarkerOptions().position(latLng).draggable(false)
                                    .icon(descriptor)
                                    .rotation(bearing)
                                    .anchor(0.5f, 1f)
                                rotateMarkers[member.uid] = map?.addMarker(markerOption)!!

                                // dot
                                val markerOption2 = MarkerOptions().position(latLng).draggable(false)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_map_circle))
                                    .anchor(0.5f, 0.5f)
                                dotMarkers[member.uid] = map?.addMarker(markerOption2)!!
                            } else {
                                rMarker.isVisible = true
                                rMarker.rotation = bearing
                                rMarker.position = latLng

                                dotMarker?.isVisible = true
                                dotMarker?.position = latLng
                            }
                        } else {
                            rMarker?.isVisible = false
                            dotMarker?.isVisible = false
                        }
                    }
                    latLngList.add(latLng)
                    val selected = isSelected(member)
                    val markerView: View = if (selected) markerHighView else markerDefaultView
                    var markerState = markers[member.uid]
                    // New avatar markers start with an icon that has no drive badge, anchored just
                    // above the bottom centre. Existing ones are only moved here.
                    val marker = if (markerState == null) {
                        val descriptor = createMarkerIcon(markerView, member, it)
                        val markerOption = MarkerOptions().position(latLng).draggable(false)
                            .icon(descriptor)
                            .zIndex(1f)
                            .anchor(0.5f, 0.99f)
                        val mMarker = map?.addMarker(markerOption)!!
                        markerState = MarkerState(mMarker, "")
                        markers[member.uid] = markerState
                        mMarker
                    } else {
                        markerState.marker.position = latLng
                        markerState.marker
                    }
                    // This uid tag is what onMarkerClick uses to find the member.
                    marker.tag = member.uid
                    if (selectedUid == marker.tag) {
                        marker.zIndex = 10000f
                        // The accuracy circle is shown only for the selected member with a
                        // positive accuracy. It is created once, then reused and re-centred, and
                        // its radius is in metres.
                        if (it.accuracy > 0.0) {
                            if (accuracyCircle == null) {
                                accuracyCircle = map?.addCircle(
                                    CircleOptions()
                                        .center(marker.position)
                                        .radius(it.accuracy)
                                        .fillColor(
                                            ContextCompat.getColor(
                                                getView().context,
                                                R.color.color_main_20
                                            )
                                        )
                                )
                            }
                            accuracyCircle?.isVisible = true
                            accuracyCircle?.radius = it.accuracy
                            accuracyCircle?.center = marker.position
                            accuracyCircle?.strokeWidth = DensityUtils.dpToPx(getView().context, 1f).toFloat()
                            accuracyCircle?.strokeColor =
                                ContextCompat.getColor(getView().context, R.color.color_main)
                        } else {
                            accuracyCircle?.isVisible = false
                        }
                    } else {
                        // Unselected markers reset their z-index, so a previously selected member
                        // drops back below the new one.
                        if (isSelf(member)) {
                            marker.zIndex = 1f
                        } else {
                            marker.zIndex = index
                            index++
                        }
                    }
                    // Driving means the place's activity equals IN_VEHICLE; a member without a
                    // place is never driving.
                    val drive =
                        if (member.place != null) member.place?.activity == ActivityEnum.IN_VEHICLE.value else { false }
                    // Example: username u1, selected, not driving, speed text 12, moving gives
                    // "u1true_isDrive=false_Speed=12_isMove=true".
                    val state = String.format(
                        "%s%s_%s",
                        member.username,
                        selected.toString(),
                        (if (member.place != null) String.format(
                            "isDrive=%s_Speed=%s_isMove=%s",
                            drive.toString(),
                            getSpeedText(member),
                            isMoving(member, true).toString()
                        ) else "")
                    )
                    // A new MarkerState starts with an empty state, so a new marker always loads
                    // its avatar once. After that, loads happen only on a visible change.
                    if (markerState?.state != state) {
                        markerState?.state = state
                        loadAvatar(markerView, member, marker, selected)
                    }
                }
            }

            // Runs only when the list has at least one member, even if none had a place.
            updateCamera(refresh, latLngList)
        }
    }

    private fun hasMap() = map != null

    /**
     * Forgets the circle, so the next updateCircle counts as a new circle and refreshes. Drawing
     * an empty list only hides the accuracy circle and leaves the existing markers on the map.
     */
    fun clearSelection() {
        selectedUid = 0
        circleId = -1
        drawMembers(listOf(), false)
    }

    /**
     * Positions farther than 5000 km from the user are dropped, and validLatLngs is replaced only
     * if any remain. Only refreshing draws move the camera, so redraws after a selection keep the
     * current view.
     */
    private fun updateCamera(refresh: Boolean, latLngList: MutableList<LatLng>) {
        val list: MutableList<LatLng> = mutableListOf()
        latLngList.forEach { latLng ->
            if (!isOutlier(latLng)) {
                list.add(latLng)
            }
        }
        if (list.isNotEmpty()) validLatLngs = list

        val zoom1 = map!!.cameraPosition.zoom
        KLog.verbose("==centerLatLng=$refresh latLngList=$list zoom=$zoom1")

        if (refresh && list.isNotEmpty()) { // 选择之后不设置
            centerLatLng = LatLngUtils.boundsCenter(list)
            val maxDistance = LatLngUtils.maxDistanceFrom(list, centerLatLng!!)

            // 出发点
            centerLatLng?.let { latLng2 ->
                map?.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            latLng2,
                            getDefaultZoom(),
                            0F,
                            0F
                        )
                    )
                ) // 出现时，缩放居中
            }

            // The screen width is measured at the default zoom just set. When measurement fails,
            // the saved zoom and width pair is used instead. For example, a farthest distance of 2
            // km passes 5 km to computeScaledDistance.
            var zoom = map!!.cameraPosition.zoom
            var screen = measureScreenWidth(map!!)
            if (screen > 0) {
                saveZoom(zoom, screen)
            } else {
                zoom = getSavedZoom()
                screen = getSavedScreen()
            }

            this.zoom = computeScaledDistance(maxDistance * zoomFactor, zoom, screen)

            KLog.verbose("==centerLatLng=$centerLatLng ${this.zoom}")
            // 自动缩放
            centerLatLng?.let { latLng2 ->
                map?.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            latLng2,
                            this.zoom,
                            0F,
                            0F
                        )
                    )
                ) // 出现时，缩放居中
            }
        }
    }

    /**
     * A different circle id clears the selection and position history. For the same circle, an
     * update within 1000 ms of the last non-empty one returns from this method entirely, skipping
     * the analytics report as well. The new members are snapshotted, changed GPS times are
     * recorded, and the list is drawn.
     */
    fun updateCircle(memberList: List<CircleBean.Member>?, circleBean: CircleBean) {
        map?.let {
            if (circleId != circleBean.id) {
                selectedUid = 0
                getCallback()?.onZoom(selectedUid, true)
                lastMembers.clear()
            } else if (System.currentTimeMillis() - lastUpdateTime < 1000 && circleId > 0) {
                return
            }

            val newMembers = copyMembers(memberList)

            val idMembers = mutableMapOf<Int, CircleBean.Member>()
            newMembers.forEach {
                idMembers[it.uid] = it
            }
            // When a member's GPS time differs from the new list, the old object becomes its
            // previous snapshot and its tick count restarts at 0, so interpolation begins from the
            // old place. A member missing from the new list compares against null.
            members?.forEach { last ->
                val lastGpsTime = last.last_gps?.time
                val newGpsTime = idMembers[last.uid]?.last_gps?.time
                if (lastGpsTime != newGpsTime) {
                    lastMembers[last.uid] = last
                    moveCounts[last.uid] = 0
                }
            }

            // members holds the copies, while drawMembers receives the caller's list.
            members = newMembers
            lastUpdateTime = if (newMembers.isEmpty()) 0L else System.currentTimeMillis()

            val empty = allLocationsEmpty(memberList)

            KLog.verbose("updateCircleBean id == $circleId  ${circleBean.id}  isEmpty=$empty memberList=${memberList?.size}")
            // A full redraw happens for a new circle or when the list switches between having and
            // lacking locations; otherwise the draw is incremental.
            val refresh = !(circleId == circleBean.id && empty == lastEmpty)
            drawMembers(memberList, refresh)

            circleId = circleBean.id
            lastEmpty = empty
        }
        reportMoveEvents()
    }

    /**
     * refreshCount is never reset, so the per-member EventMoveShow events are sent only on the
     * sixth call and never again from this holder.
     */
    private fun reportMoveEvents() {
        refreshCount++
        if (refreshCount == 6) {
            members?.forEach { member ->
                val gpsTime = member.last_gps?.time ?: 0L
                // Seconds since the member's last GPS fix, clamped to 0 for fix times in the
                // future, and -1 when there is none; hasLocation is derived from it.
                var interval = (System.currentTimeMillis() - gpsTime) / 1000
                if (interval < 0) interval = 0
                if (gpsTime == 0L) interval = -1

                val activity = getActivityOf(member)
                var activityMode = ActivityMode.UNKNOWN
                // The activity int is matched against ActivityMode values; with no match the mode
                // stays UNKNOWN.
                ActivityMode.values().forEach {
                    if (activity == it.value) {
                        activityMode = it
                    }
                }
                val joinInterval = (System.currentTimeMillis() - member.join_time) / 1000
                val params = JSONObject()
                params.put("interval", interval)
                params.put("joinInterval", joinInterval)
                params.put("memberId", member.uid)
                params.put("gps_status", member.gps_status)
                params.put("gps_error", member.error)
                params.put("circleId", circleId)
                params.put("client_type", member.client_type)
                params.put("brand", member.brand)
                params.put("hasLocation", interval >= 0)
                params.put("isMe", AccountManager.getInstance().isUid(member.uid))
                params.put("isMove", isMoving(member, false))
                params.put("top_speed", getSpeedValue(member)) // 记录当前位置 Speed 数据
                params.put("activity_mode", activityMode.name)
                AnalyticsTracker.getInstance().trackEvent("EventMoveShow", params)

            }
        }
    }

    /**
     * The explicitly selected member, or the user when nothing is selected.
     */
    private fun isSelected(member: CircleBean.Member) =
        (member.uid == selectedUid || selectedUid == 0 && isSelf(member))

    private fun isSelf(member: CircleBean.Member) = AccountManager.getInstance().isUid(member.uid)

    /**
     * For the user: a GPS-provider fix faster than 0.5, or faster than 0.2 while activity
     * recognition reports activity. For others, both the reported speed and the speed derived from
     * the two snapshots must pass those thresholds, and the fixes must be strictly between 5 and
     * 25 s apart; for example, 30 m over 10000 ms gives 3.
     */
    private fun isMoving(member: CircleBean.Member, onlyActivity: Boolean): Boolean {
        if(isSelf(member)) {
            val location = getLocation()
            return if (location != null
                && location.provider?.contains(LocationManager.GPS_PROVIDER) == true
                && (location.speed > 0.5f || (isActive(member) && location.speed > 0.2f))
            ) true else false
        }

        val lastMember = lastMembers[member.uid]
        if (lastMember != null && lastMember.place != null && member.place != null) {
                // Reaching this point requires a previous snapshot, which exists only after a GPS
                // time change, so both last_gps values are expected to be present.
                val timeDiff = member.last_gps!!.time - lastMember.last_gps!!.time
                val moreThan5s = timeDiff > 5000 && timeDiff < 25000

                val distance = placeToLocation(lastMember.place!!).distanceTo(placeToLocation(member.place!!))
                if (moreThan5s) {
                    val velocity = 1000 * distance / timeDiff
                    val speedMoving = member.place!!.speed > 0.5f && velocity > 0.5f
                    val activityMoving = isActive(member) && member.place!!.speed > 0.2f && velocity > 0.2f
                    val moving = speedMoving || activityMoving
                    return if (moving) true else false
                }
        }
        return false
    }

    // 活动识别结果既不是未知也不是静止
    private fun isActive(member: CircleBean.Member): Boolean {
        val activity = getActivityOf(member)
        return activity != ActivityEnum.UNKNOWN.value && activity != ActivityEnum.STILL.value
    }

    /**
     * The user's activity comes from the local recognizer; other members' activity comes from
     * their place. UNKNOWN is returned when either is missing.
     */
    private fun getActivityOf(member: CircleBean.Member): Int {
        if (isSelf(member)) {
            val recognizer = ActivityRecognitionManager.getInstance().getRecognizer()
            recognizer?.currentActivity?.let {
                return it.value
            }
        } else {
            val place = member.place
            place?.let {
                return it.activity
            }
        }
        return ActivityEnum.UNKNOWN.value
    }

    /**
     * The empty provider does not matter here; these Locations are used only for distanceTo and
     * bearingTo.
     */
    fun toLocation(latlng: LatLng): Location {
        val location = Location("")
        location.latitude = latlng.latitude
        location.longitude = latlng.longitude
        return location
    }

    fun placeToLocation(latlng: Place): Location {
        val location = Location("")
        location.latitude = latlng.latitude
        location.longitude = latlng.longitude
        return location
    }

    /**
     * True for a null or empty list, or when every member lacks a place or has latitude exactly 0.
     */
    fun allLocationsEmpty(memberList: List<CircleBean.Member>?): Boolean {
        memberList?.forEach {
            if (it.place != null && abs(it.place!!.latitude) > 0.0) return false
        }
        return true
    }

    // 距离自己超过 5000km 的位置不参与居中
    fun isOutlier(latlng: LatLng): Boolean {
        val selfLatLng = lastLatLng
        if (selfLatLng != null) {
            if (toLocation(selfLatLng).distanceTo(toLocation(latlng)) > 5E6f) {
                return true
            }
        }
        return false
    }

    /**
     * Lays the view out at its natural size and draws it into an ARGB_8888 bitmap, which is how
     * inflated marker layouts become icons.
     */
    private fun toBitmap(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()
        val bitmap: Bitmap = Bitmap.createBitmap(
            view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable: Drawable? = view.background
        if (drawable != null) {
            drawable.draw(canvas)
        }

        view.draw(canvas)
        return bitmap
    }

    /**
     * Reads the saved map type and sets it only when it differs from the current one, then enables
     * buildings and indoor maps.
     */
    fun applyMapType() {
        val mapType = MapTypeDialog.getMapType(view.context)
        if (map == null || mapType != map?.mapType) {
            map?.mapType = mapType
        }
        map?.isBuildingsEnabled = true
        map?.isIndoorEnabled = true
    }

    /**
     * Hides the drive badge, so a new marker shows only the avatar frame until its avatar load
     * fills in the badge.
     */
    private fun createMarkerIcon(markerView: View, member: CircleBean.Member, place: Place): BitmapDescriptor {
        markerView.findViewById<View>(R.id.layout_drive).visibility = View.GONE
        return BitmapDescriptorFactory.fromBitmap(toBitmap(markerView))
    }

    /**
     * Registers only on the first call. Readings arriving within 100 ms of the last accepted one
     * are dropped, and each accepted heading moves the own arrow once lastLatLng is known.
     */
    private fun registerSensor() {
        if (sensorListener == null) {
            sensorManager = fragment.requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    if (event.sensor.type == Sensor.TYPE_ORIENTATION) {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastSensorTime >= sensorIntervalMs) {
                            lastSensorTime = currentTime
                            heading = event.values[0]
                            lastLatLng?.let { updateRotateMarkers(heading, it) }
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }

            sensorManager?.registerListener(
                sensorListener,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    /**
     * The first reading creates the own arrow and dot with that heading. Later readings move them
     * and rotate the arrow only while not moving, because the GPS bearing takes over during
     * movement.
     */
    private fun updateRotateMarkers(value: Float, latLng: LatLng) {
        if (rotateMarker != null) {
            if (!moving) rotateMarker?.rotation = value
            rotateMarker?.position = latLng
            dotMarker?.position = latLng
        } else {
            val rotateView = LayoutInflater.from(getView().context).inflate(R.layout.custom_map_rotate, null)
            val descriptor = BitmapDescriptorFactory.fromBitmap(toBitmap(rotateView))
            val markerOption = MarkerOptions().position(latLng).draggable(false)
                .icon(descriptor)
                .rotation(value)
                .anchor(0.5f, 1f)
            rotateMarker = map?.addMarker(markerOption)

            // dot
            val markerOption2 = MarkerOptions().position(latLng).draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_map_circle))
                .anchor(0.5f, 0.5f)
            dotMarker = map?.addMarker(markerOption2)
        }
    }

    private fun nextMoveCount(member: CircleBean.Member): Int {
        // The count is capped at the sample count. With 20 ticks it stays at 20, so the member
        // rests at its new place until the next GPS change resets it.
        var count = moveCounts[member.uid] ?: 0
        count++
        count = min(count, getSampleCount(member))
        moveCounts[member.uid] = count

        return count
    }

    private fun getMoveCount(member: CircleBean.Member) = moveCounts[member.uid] ?: 0

    /**
     * Linear interpolation from the previous to the current place by ticks done over ticks total.
     * Example: latitude 10.0 to 10.002 at tick 5 of 20 gives 10.0005, which is then converted. A
     * stationary member gets its current place, and a member without history gets null.
     */
    private fun getInterpolatedLatLng(member: CircleBean.Member): LatLng? {
        val lastMember = lastMembers[member.uid]
        if (lastMember != null && lastMember.place != null && member.place != null) {
            if (isMoving(member, false)) { // 拉取动画
                val lat =
                    lastMember.place!!.latitude + (member.place!!.latitude - lastMember.place!!.latitude) * getMoveCount(member) / getSampleCount(member)
                val lng =
                    lastMember.place!!.longitude + (member.place!!.longitude - lastMember.place!!.longitude) * getMoveCount(member) / getSampleCount(member)

                return convertToLatLng(lat, lng)
            } else member.place?.let {
                return placeToLatLng(it)
            }
        }
        return null
    }

    /**
     * Bearing from the previous place to the current one, in degrees, only while the member is
     * moving.
     */
    private fun getBearing(member: CircleBean.Member): Float {
        val lastMember = lastMembers[member.uid]
        if (lastMember != null && lastMember.place != null && member.place != null) {
            if (isMoving(member, false)) {
                val lastLocation = placeToLocation(lastMember.place!!)
                val location = placeToLocation(member.place!!)
                return lastLocation.bearingTo(location)
            }
        }
        return noBearing
    }

    /**
     * Defaults to 10000 / 500 = 20 ticks. With a previous snapshot it is the GPS time gap divided
     * by 500; for example, a 12000 ms gap gives 24.
     */
    private fun getSampleCount(member: CircleBean.Member): Int {
        var count = (1000 * 10) / sampleIntervalMs
        val lastMember = lastMembers[member.uid]
        if (lastMember != null && lastMember.place != null && member.place != null) {
            count = ((member.last_gps!!.time - lastMember.last_gps!!.time) / sampleIntervalMs).toInt()
        }
        return count
    }

    /**
     * Runs interpolated raw coordinates through the same conversion used for the user's own fix.
     */
    private fun convertToLatLng(lat: Double, lng: Double) =
        LocationConverter.toGcjLocation(lat, lng).run { LatLng(this.latitude, this.longitude) }

    /**
     * Builds new Member objects field by field, so members holds objects of its own. last_gps and
     * place still refer to the same objects as the input, and any field not copied keeps whatever
     * Member() gives it.
     */
    private fun copyMembers(memberList: List<CircleBean.Member>?): MutableList<CircleBean.Member> {
        val newMembers = mutableListOf<CircleBean.Member>()
        memberList?.forEach {
            val member = CircleBean.Member()
            member.gps_status = it.gps_status
            member.error = it.error
            member.background_error = it.background_error
            member.uid = it.uid
            member.username = it.username
            member.avatar = it.avatar
            member.last_gps = it.last_gps
            member.place = it.place
            member.join_time = it.join_time
            member.brand = it.brand
            member.client_type = it.client_type
            newMembers.add(member)
        }
        return newMembers
    }

    /**
     * Glide listener for one avatar request. On success or failure it puts an image in the avatar
     * view, updates the badge, renders the whole marker view and sets it as the marker icon.
     * Returning false lets Glide go on with its normal target handling.
     */
    class AvatarLoadListener(private val avatar: ImageView, private val member: CircleBean.Member,
                             private val holder: CircleMapHolder, private val markerView: View, private val marker: Marker?,
                             private val layoutDrive: View, private val textDrive: TextView,
                             private val imageDrive: View, private val imageLine: View, private val speedHolder: View
    ) : RequestListener<Drawable> {
        private fun refreshMarkerIcon() {
            // The speed badge appears only when the last GPS fix is under 2 minutes old and the
            // member is moving. A vehicle activity shows the drive icon and line; any other
            // activity shows the speed holder instead.
            member.place?.let { place ->
                member.last_gps?.let { gps ->
                    if (abs(System.currentTimeMillis() - gps.time) < 120 * 1000 && holder.isMoving(member, false)) {
                        layoutDrive.visibility = View.VISIBLE
                        val text = String.format("%s%s", holder.getSpeedText(member), DriveUnitUtils.getSpeedUnitLower(holder.getContentView().context))
                        textDrive.text = text
                        if (holder.getActivityOf(member) == ActivityEnum.IN_VEHICLE.value) {
                            imageDrive.visibility = View.VISIBLE
                            imageLine.visibility = View.VISIBLE
                            speedHolder.visibility = View.GONE
                        } else {
                            imageDrive.visibility = View.GONE
                            imageLine.visibility = View.GONE
                            speedHolder.visibility = View.VISIBLE
                        }
                    } else {
                        layoutDrive.visibility = View.GONE
                    }
                }
            }

            val descriptor = BitmapDescriptorFactory.fromBitmap(holder.toBitmap(markerView))
            // Only visible markers get the new icon, and an exception from setIcon is logged
            // instead of propagating out of the Glide callback.
            if (marker != null && marker.isVisible) {
                try {
                    marker.setIcon(descriptor)
                } catch (e: Exception) {
                    KLog.error(e.localizedMessage)
                }
            }
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            avatar.setImageResource(R.mipmap.icon_avatar_default)
            refreshMarkerIcon()
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            avatar.setImageDrawable(resource)
            refreshMarkerIcon()
            return false
        }
    }
}

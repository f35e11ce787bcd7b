/*
 * Shows one member's check-in location on a Google map with an avatar marker. onCreate reads the
 * circle, the member and an encrypted location from the intent, then requests the map. onMapReady
 * adds a marker drawn from an inflated layout and centres the camera on it. The avatar then loads
 * asynchronously, and MarkerIconCallback redraws that same inflated view onto the marker when the
 * load succeeds or fails. Every coordinate goes through toLatLng, so the marker, the first camera
 * position and the reset button all use the same converted point.
 */
package com.cydalin.geo.ui.notice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.json.CipherHelper
import app.util.LocationConverter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.cydalin.geo.R
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import image.AvatarLoader

class CheckInShowMapActivity : BaseBackActivity(), OnMapReadyCallback {

    companion object

    /**
     * Both ids default to 0 when the intent lacks them; circleId is also passed to the decryption
     * of the location.
     */
    private var circleId: Int = 0
    private var memberId: Int = 0
    private var googleMap: GoogleMap? = null
    /**
     * This stays a default Place when the extra is missing or decryption returns null, so the map
     * still opens, at whatever coordinates a default Place holds.
     */
    private var location: Place = Place()

    override fun getLayoutId(): Int {
        return R.layout.activity_check_in_maps
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        circleId = intent.getIntExtra("ARG_CIRCLE", 0)
        memberId = intent.getIntExtra("ARG_MEMBER_ID", 0)
        intent.getStringExtra("ARG_LOCATION")?.let {
            CipherHelper.decryptJsonAddress(it, circleId, Place::class.java)?.let {
                location = it
            }
        }
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(this)

        findViewById<ShadowLayout>(R.id.image_location_reset).setOnClickListener {
            // Because of the safe call, the button does nothing before the map is ready; once it
            // is ready, the button recentres at zoom 17, the same zoom onMapReady uses.
            val latlng = toLatLng(location)
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17f))
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // One inflated view backs the marker image for its whole life: it is rendered now as the
        // first icon, then rendered again by the callback after the avatar load finishes.
        val avatarView = LayoutInflater.from(this).inflate(R.layout.custom_map_marker, null)
        val icon: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(avatarView))
        val latlng = toLatLng(location)
        val marker = googleMap.addMarker(
            MarkerOptions().position(latlng)
                .draggable(false)
                .icon(icon)
        )
        val cacheManager = CircleCacheManager.getInstance()
        // Missing cache entries become empty strings, so the loader gets a member with no avatar
        // URL or name.
        val avatar = cacheManager.getAvatar(memberId) ?: ""
        val userName = cacheManager.getUserName(memberId) ?: ""
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17f))
        loadAvatar(avatarView, avatar, userName, marker)

        val mapType = MapTypeDialog.getMapType(this)
        // The map type saved through MapTypeDialog is applied only when it differs from the
        // current one.
        if (mapType != googleMap.mapType) {
            googleMap.mapType = mapType
        }
    }

    private fun createMarkerBitmap(markerView: View): Bitmap {
        // A view with no parent has nothing to size it, so it is measured with an unspecified spec
        // to take its content size, then laid out at the origin before drawing.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        markerView.buildDrawingCache()
        // The bitmap matches the measured size, and the background and then the view are drawn
        // onto it. MarkerIconCallback repeats these same steps when it refreshes.
        val bitmap = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = markerView.background
        drawable?.draw(canvas)
        markerView.draw(canvas)
        return bitmap
    }

    private fun loadAvatar(markerView: View, avatar: String, userName: String, marker: Marker?) {
        // Measuring again here gives the callback the measured width and height its bitmap needs;
        // createBitmap throws if either is 0.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        val layoutCar = markerView.findViewById<LinearLayout>(R.id.layout_drive)
        // The drive section is hidden, leaving the avatar and the location pin.
        layoutCar.visibility = View.GONE
        val avatarView = markerView.findViewById<ImageView>(R.id.image_avatar)
        val locationView = markerView.findViewById<ImageView>(R.id.image_location)
        // Loading is asynchronous; MarkerIconCallback receives both success and failure and
        // updates the marker then.
        AvatarLoader.load(
            markerView.context,
            avatar,
            userName,
            42,
            MarkerIconCallback(avatarView, locationView, markerView, marker)
        )
    }

    fun toLatLng(place: Place): LatLng {
        var latitude = place.latitude
        var longitude = place.longitude
        // When the offset is on, the point goes through gcjCoordinates, whose result holds
        // latitude at index 0 and longitude at index 1; otherwise the raw values are used.
        if (LocationConverter.isOffsetEnabled) {
            val coordinates = LocationConverter.gcjCoordinates(latitude, longitude)
            latitude = coordinates[0]
            longitude = coordinates[1]
        }
        return LatLng(latitude, longitude)
    }
}

/*
 * Shows one member's SOS location on a Google Map with a marker drawn from a custom layout, plus
 * an address, a time and a temporary avatar bubble. onCreate reads the circle, member, time and
 * encrypted location from the intent, then asks for the map; onMapReady adds a marker from a plain
 * snapshot of the layout and starts an avatar load. MarkerLoadListener redraws that layout into a
 * new bitmap and swaps it onto the marker once the load ends. The location and googleMap fields
 * are shared by onMapReady, the locate button and toLatLng.
 */
package com.cydalin.geo.ui.notice

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.cydalin.geo.R
import com.cydalin.geo.common.address.Place
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.databinding.ActivitySosDetailBinding
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.SplashActivity
import com.cydalin.geo.ui.circle.MapTypeDialog
import app.util.LocationConverter
import app.util.DateUtils2
import app.json.CipherHelper
import app.sos.SosAlarmManager
import app.log.KLog
import image.AvatarLoader

class SosShowMapActivity : BaseBackActivity(), OnMapReadyCallback {

    companion object {

        // Redraws the marker icon once the avatar has loaded (or failed to load)
        class MarkerLoadListener(
            private val imageView: ImageView,
            private val view: View,
            private val marker: Marker?
        ) : RequestListener<Drawable> {
            /**
             * Returning false leaves Glide's own failure handling in place; the marker is still
             * redrawn from the layout as it stands.
             */
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                updateMarker()
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                imageView.setImageDrawable(resource)
                updateMarker()
                return false
            }

            /**
             * Needs the view already measured and laid out (updateMarkerView does this), since the
             * bitmap takes the measured size and a zero width or height would make createBitmap
             * throw.
             */
            private fun updateMarker() {
                KLog.verbose("updateMarker ")
                view.buildDrawingCache()
                val bitmap = Bitmap.createBitmap(
                    view.measuredWidth,
                    view.measuredHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
                val drawable = view.background
                if (drawable != null) {
                    drawable.draw(canvas)
                }
                view.draw(canvas)

                val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

                marker?.also {
                    // A hidden marker keeps its old icon and the new bitmap is dropped.
                    if (!it.isVisible) {
                        return
                    }
                    try {
                        it.setIcon(bitmapDescriptor)
                        // Anchor (0.5, 1.0) puts the icon's bottom centre on the position, so the
                        // drawn marker stands above the point.
                        it.setAnchor(0.5f, 1.0f)
                    } catch (e: Exception) {
                        KLog.error(e.localizedMessage)
                    }
                }

            }

        }

    }

    private lateinit var mViewBinding: ActivitySosDetailBinding
    private var bubble: SosMarkerBubble? = null

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Does nothing until onMapReady has set googleMap; zoom 17 matches the initial camera.
     */
    private fun onLocateClick(view: View) {
        val target = toLatLng(location)
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f))
    }

    override fun shouldShowBackButton() = false

    override fun createRootView(): View {
        mViewBinding = ActivitySosDetailBinding.inflate(layoutInflater)
        return mViewBinding.root
    }

    /**
     * Stays a default Place unless ARG_LOCATION is present and decrypts, in which case the map and
     * address use the decoded place.
     */
    private var location = Place()
    private var circleId = 0
    private var memberId = 0

    private var googleMap: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideNavAndStatusViews()
        // mViewBinding must already be set by createRootView at this point, or the lateinit access
        // throws.
        adapterNavigationBarHeight(mViewBinding.navigationMapHolder)
        adapterStatusBarHeight(mViewBinding.statusMapHolder)
        SosAlarmManager.clearCache()
        // The alarm cache is cleared before the login check, so it is cleared even when the
        // activity closes at once.
        if (!AccountManager.getInstanceHolder().isLoggedIn()) {
            finish()
            return
        }
        mViewBinding.mapBack.setOnClickListener {
            this.onBackClick(it)
        }
        // Missing extras give 0 for both ids and for the time.
        circleId = intent.getIntExtra("ARG_CIRCLE", 0)
        memberId = intent.getIntExtra("ARG_MEMBER_ID", 0)
        KLog.debug("mCircleId=$circleId $memberId")
        val time = intent.getLongExtra("ARG_TIME", 0)
        // circleId is passed to the decryption, so it has to be read from the intent first.
        intent.getStringExtra("ARG_LOCATION")?.also {
            CipherHelper.decryptJsonAddress(it, circleId, Place::class.java)?.also { model ->
                location = model
            }
        }
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        mViewBinding.imageLocationReset.setOnClickListener {
            this.onLocateClick(it)
        }
        location.address?.also {
            mViewBinding.textStillAddress.text = it
        }
        mViewBinding.textStillTime.text = DateUtils2.formatSmartTime(getActivity(), time)

        // Either value may be null here, whereas onMapReady turns null or empty into "" before
        // loading.
        val avatarUrl = CircleCacheManager.getInstance().getAvatar(memberId)
        val name = CircleCacheManager.getInstance().getUserName(memberId)
        bubble = SosMarkerBubble(
            getActivity(),
            mViewBinding.layoutSos,
            avatarUrl,
            name
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        KLog.info("MainApplication.isForeground() = ${MainApplication.isInForeground()}")
        // When the app is not in the foreground as this screen closes, SplashActivity is started
        // so the user lands back in the app.
        if (!MainApplication.isInForeground()) {
            val realIntent = Intent(getActivity(), SplashActivity::class.java)
            startActivity(realIntent)
        }
    }

    /**
     * The inflated layout is never attached to a window, so it is measured with UNSPECIFIED and
     * laid out at its natural size by hand before being drawn; the background is drawn first and
     * the view over it.
     */
    private fun snapshotView(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = view.background
        if (drawable != null) {
            drawable.draw(canvas)
        }
        view.draw(canvas)
        return bitmap
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.custom_sos_marker_high, null)
        // This first icon shows the layout without the avatar; MarkerLoadListener replaces it when
        // the load ends.
        val bitmap = snapshotView(view)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        val target = toLatLng(location)
        val marker = googleMap.addMarker(
            MarkerOptions()
                .position(target)
                .draggable(false)
                .icon(descriptor)
        )
        var avatarUrl = CircleCacheManager.getInstance().getAvatar(memberId)
        var name = CircleCacheManager.getInstance().getUserName(memberId)
        // Null and empty values both become "" before being passed to the loader.
        if (avatarUrl.isNullOrEmpty()) {
            avatarUrl = ""
        }
        if (name.isNullOrEmpty()) {
            name = ""
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f))
        updateMarkerView(view, avatarUrl, name, marker)
        // The map type is set only when the saved choice differs from the current one.
        val type = MapTypeDialog.getMapType(this)
        if (type != googleMap.mapType) {
            googleMap.mapType = type
        }
    }

    /**
     * Measures and lays out again so MarkerLoadListener can size its bitmap from this view;
     * layoutDrive and imageLocation are looked up but not used.
     */
    private fun updateMarkerView(view: View, avatarUrl: String?, name: String?, marker: Marker?) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val layoutDrive = view.findViewById<LinearLayout>(R.id.layout_drive)
        val imageAvatar = view.findViewById<ImageView>(R.id.image_avatar)
        val imageLocation = view.findViewById<ImageView>(R.id.image_location)
        AvatarLoader.loadAvatar(
            view.context,
            avatarUrl,
            name,
            42,
            R.color.color_accent,
            MarkerLoadListener(imageAvatar, view, marker)
        )
    }

    // Applies the coordinate offset to the stored position when it is enabled
    fun toLatLng(place: Place): LatLng {
        // The result is used both for the marker and for the camera. When the offset is on,
        // gcjCoordinates returns a pair where index 0 is latitude and index 1 is longitude;
        // otherwise the stored place is used as is.
        return if (LocationConverter.offsetEnabled) {
            val coordinate = LocationConverter.gcjCoordinates(place.latitude, place.longitude)
            LatLng(coordinate[0], coordinate[1])
        } else {
            LatLng(place.latitude, place.longitude)
        }
    }

}

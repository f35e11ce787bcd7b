/*
 * Lets the user place a circular geofence on a Google Map and save it to the current circle. The
 * map camera's centre is the fence centre, the seek bar sets the radius in metres, and a fixed
 * overlay view is rescaled so it covers that many metres on screen. onCreate reads the intent
 * extras and wires the views. onMapReady centres the camera and installs camera listeners that
 * keep latLng, the overlay size and a debounced address lookup in step. Saving runs confirmSave,
 * then buildEncryptedPlace, a confirm dialog, and finally createGeofence. setEditable switches
 * between an edit mode and a view-only mode, and gesturesDisabled carries that choice to a map
 * that is not ready yet.
 */
package com.cydalin.geo.ui.geofence

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import app.json.AesUtils
import app.json.CipherManager
import app.location.AndroidLocationHelper
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.ui.dialog.ToastUtil
import app.util.BackgroundExecutor
import app.util.LocationConverter

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.address.AddressFormatter
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.GeofencePlace
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.GuidePrefs
import com.cydalin.geo.ui.circle.MainMapActivity
import com.cydalin.geo.ui.widget.shadow.ShadowLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import org.json.JSONObject

open class GeofenceAddActivity : BaseBackActivity(), OnMapReadyCallback {

    /**
     * Offset added to the seek bar progress to get the radius; with 0 and max 2000 the radius runs
     * from 0 to 2000 m.
     */
    private var minRadius = 0

    /**
     * Radius in metres, refreshed by the seek bar listener. It becomes 200 as soon as onCreate
     * sets the initial progress.
     */
    var radius = 100

    /**
     * Current fence centre in map coordinates. It is null until onMapReady or an address pick sets
     * it, and several methods dereference it with !!.
     */
    private var latLng: LatLng? = null

    /**
     * Sent as fence_type; analytics report 0 as "private" and any other value as "public".
     */
    var geofenceType = 0

    /**
     * When true, a successful create also finishes the guide and closes every activity except
     * MainMapActivity.
     */
    var guid = false
        private set

    /**
     * In view mode (false) the save button switches to edit mode instead of saving.
     */
    private var editable = true

    /**
     * Remembers the last requested gesture state so onMapReady can apply it when setEditable ran
     * before the map existed.
     */
    private  var gesturesDisabled = false
    /**
     * While false, taps on the save/edit button are ignored.
     */
    protected var actionEnabled = true
    /**
     * Time a developer-started camera move began; camera moves within 500 ms of it do not update
     * the centre.
     */
    private var lastCameraMoveTime = 0L


    /**
     * "EditPlace" when a KEY_BEAN extra is present, otherwise "CreatePlace"; used only for
     * analytics here.
     */
    private var pageType = ""
    private var presetAddressName = ""
    /**
     * Defaults to "Place" and is reported in the CreatePlace event.
     */
    private var addSource = "Place"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        geocoder = Geocoder(getActivity(), Locale.getDefault())
        initBackButton()
        // The map arrives later through onMapReady, so googleMap can still be null for the rest of
        // onCreate; this is why the calls on it are null-safe.
        initMapFragment()
        pageType = if (intent.hasExtra("KEY_BEAN")) {
            "EditPlace"
        } else {
            "CreatePlace"
        }
        if (intent.hasExtra("KEY_add_source")) {
            // Calling toString on a null extra yields the text "null".
            addSource = intent.getStringExtra("KEY_add_source").toString()
        }
        AnalyticsTracker.getInstance().trackEventParams("PlaceDetailsPage", "placepage_type", pageType)
        guid = intent.getBooleanExtra("KEY_GUID", false)
        geofenceType = intent.getIntExtra("KEY_GEOFENCE_TYPE", 0)
        val name = intent.getStringExtra("KEY_GEOFENCE_NAME")
        if (!name.isNullOrEmpty()) {
            findViewById<EditText>(R.id.text_geofence_name).setText(name)
        }
        if (intent.hasExtra("KEY_ADD_ADDRESS_NAME")) {
            presetAddressName = intent.getStringExtra("KEY_ADD_ADDRESS_NAME").toString()
            // A preset name replaces the manual address field. onMapReady only looks up an address
            // when this text is empty, so the preset survives the first load.
            if (presetAddressName.isNotEmpty()) {
                findViewById<EditText>(R.id.et_place_address).visibility = View.GONE
                findViewById<TextView>(R.id.text_address).text = presetAddressName
            }
        }
        if (intent.hasExtra("KEY_ADD_ADDRESS")) {
            // When present, this location takes precedence in getLocationLatLng.
            addressLocation = intent.getParcelableExtra("KEY_ADD_ADDRESS")
        }

        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        seekBar.max = 2000

        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so programmatic progress changes (the initial 200,
                // setSeekBarProgress) also update radius and the label.
                radius = getSeekBarRadius()
                findViewById<TextView>(R.id.text_progress).text = "${radius}M"
                // Before the map and centre exist, the overlay is sized by the delayed call in
                // onMapReady instead.
                if (googleMap != null && latLng != null) {
                    updateCircleSize(radius)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        findViewById<SeekBar>(R.id.seekbar).progress = 200

        findViewById<ImageView>(R.id.image_save).setOnClickListener(View.OnClickListener {
            if (!actionEnabled) {
                return@OnClickListener
            }
            // The first tap in view mode only unlocks editing; a second tap saves.
            if (!editable) {
                setEditable(true)
                AnalyticsTracker.getInstance().trackEventParams("PlaceDetailsPage_Edit")
                return@OnClickListener
            }
            val name = findViewById<EditText>(R.id.text_geofence_name).text.toString()
            val address = findViewById<TextView>(R.id.text_address).text.toString()
            // Only the name is required; an empty address is passed on as is.
            if (name.isEmpty()) {
                KLog.error("name isEmpty")
                ToastUtil.showResToast(getActivity(), R.string.geofence_name_empty, Toast.LENGTH_SHORT)
                return@OnClickListener
            }
            AnalyticsTracker.getInstance().trackEventParams("CreatePlacePopup")
            confirmSave(name, address)
        })

        findViewById<ShadowLayout>(R.id.reset).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams(
                "PlaceDetailsPage_LocationCenter", "placepage_type", pageType
            )
            // Recentres on the transformed device location. App-started camera moves fall inside
            // the 500 ms filter, so the lookup is scheduled explicitly.
            latLng = transformLatLng(getLocationLatLng())
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng!!, 15f))
            scheduleAddressLookup()
        }

        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        // Using the application as the ViewModelStoreOwner shares one GeofenceViewModel across
        // activities, so requestGeofenceList after a create refreshes the list other screens
        // observe.
        mGeofenceViewModel =
            ViewModelProvider(MainApplication.getInstance(), factory).get(GeofenceViewModel::class.java)
        findViewById<EditText>(R.id.et_place_address).setOnClickListener { view ->
            addressLauncher.launch(Intent(view.context, GeofenceAddressActivity::class.java))
        }
        findViewById<TextView>(R.id.text_address).setOnClickListener {
            findViewById<EditText>(R.id.et_place_address).callOnClick()
        }
        // Applies the initial edit mode (true) to the views and gestures.
        setEditable(editable)

        findViewById<ImageView>(R.id.btn_zoom_in).setOnClickListener {
            // Animated zooms are developer moves whose camera callbacks are filtered out, so
            // zoomCallback recomputes the centre and circle when the animation finishes.
            googleMap?.animateCamera(CameraUpdateFactory.zoomBy(1.0f), zoomCallback)
        }
        findViewById<ImageView>(R.id.btn_zoom_out).setOnClickListener {
            googleMap?.animateCamera(CameraUpdateFactory.zoomBy(-1.0f), zoomCallback)
        }
    }

    /**
     * A cancelled zoom leaves the centre and circle as they were.
     */
    private val zoomCallback = object : GoogleMap.CancelableCallback {
        override fun onFinish() {
            updateCenterFromCamera()
        }

        override fun onCancel() {
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_geofence_add
    }


    /**
     * Scales the overlay circle from metres to pixels by measuring how much longitude the top edge
     * of the screen spans. For example, 1080 px spanning 0.01° at the equator gives distanceZ = 0.01 × 111.19 ×
     * 1000 = 1111.9 m, so a 100 m radius gives 100 × 2.16 × 1080 / 1111.9 ≈ 209 px.
     */
    private fun updateCircleSize(radius: Int) {
        if (googleMap == null)
            return
        // The overlay stays hidden until it has been sized at least once.
        findViewById<View>(R.id.view_geofence_circle).visibility = View.VISIBLE
        val a = Point()
        //获取左上角经纬度
        val latLngA = googleMap!!.projection.fromScreenLocation(a)
        //获取右上角的经纬度
        a.x = resources.displayMetrics.widthPixels

        val latLngB = googleMap!!.projection.fromScreenLocation(a)
        // The cosine shrinks a degree of longitude with latitude; at 60° one degree spans about
        // 55.6 km instead of 111.19 km.
        val distanceZ: Double = (latLngB.longitude - latLngA.longitude) * 111.19 * 1000 *
            Math.cos(Math.toRadians(latLngA.latitude))
        var size: Double = radius * 2.16 * a.x / distanceZ
        // The pixel size is truncated to an Int and used for both width and height, so the overlay
        // stays circular.
        val layoutParams = LinearLayout.LayoutParams(size.toInt(), size.toInt())
        findViewById<View>(R.id.view_geofence_circle).layoutParams = layoutParams
    }

    /**
     * Reads the camera target as the new fence centre, resizes the overlay and schedules an
     * address lookup. It needs googleMap set, which holds because only map callbacks call it.
     */
    private fun updateCenterFromCamera() {
        if (editable) {
            // The recentre button appears only once the user moves the map in edit mode;
            // setEditable(false) hides it.
            findViewById<ShadowLayout>(R.id.reset).visibility = View.VISIBLE
        }
        val cameraPosition = googleMap!!.cameraPosition
        latLng = LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
        updateCircleSize(radius)
        scheduleAddressLookup()
    }

    /**
     * Assigned in onCreate; createGeofence relies on it being set.
     */
    lateinit var mGeofenceViewModel: GeofenceViewModel


    /**
     * Posts the encrypted place with the plain name, type and radius. A response with code 0
     * refreshes the shared list and closes the screen; other codes are only logged. The analytics
     * below fire as soon as the request is subscribed, whatever its outcome.
     */
    private fun createGeofence(circleId: Int, name: String, data: String) {
        val map = JSONObject()
        map.put("circle_id", circleId)
        map.put("fence_name", name)
        map.put("fence_type", geofenceType)
        map.put("fence_data", data)
        map.put("radius", radius)
        KLog.info(map.toString())

        val body = HttpParamUtils.getInstance().getPostBody(map.toString())
        GeofenceApiService.Builder.getApiServer()
            .postGeofenceCreate(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.code == 0) {
                    mGeofenceViewModel.requestGeofenceList(null)
                    // The screen is finished first; in guide mode finishActivitiesExcept then
                    // closes the remaining screens down to MainMapActivity.
                    finish()
                    if (guid) {
                        AnalyticsTracker.getInstance().trackEventParams("NewUserPlaceCreate")
                        AnalyticsTracker.getInstance().trackEventParams("NewUserMap")
                        GuidePrefs.finishGuide(getActivity())
                        MainApplication.getInstance().finishActivitiesExcept(MainMapActivity::class.java.name)
                    }
                }
                KLog.info(response.toString())
            }) { throwable ->
                // 40103: membership required, offer the upgrade instead
                val error = ApiErrorHandler.handleErrorWithCallback(throwable) { errorResponse ->
                    if ((errorResponse as ResponseBean<*>?)?.code == 40103) {
                        showUpgradeDialog()
                        // Returning true marks the error as handled by the upgrade dialog.
                        return@handleErrorWithCallback true
                    }
                    return@handleErrorWithCallback false
                }
                KLog.info(error.toString())
                KLog.error(throwable.localizedMessage)
            }

        // Buckets the radius for analytics, for example 200 → Level1, 1200 → Level3, 2000 →
        // Level4.
        var level = "Level0";
        if (radius <= 50)
            level = "Level0"
        else if (radius <= 500)
            level = "Level1"
        else if (radius <= 1000)
            level = "Level2"
        else if (radius <= 1500)
            level = "Level3"
        else
            level = "Level4"
        AnalyticsTracker.getInstance().trackEventParams(
            "PlaceDetailsPage_Save",
            "place_radius",
            level,
            "placepage_type",
            "CreatePlace"
        )

        AnalyticsTracker.getInstance().trackEventParams(
            "CreatePlace",
            "place_type",
            if (geofenceType == 0) "private" else "public",
            "place_radius",
            "${radius}",
            "place_name",
            "${name}",
            "add_source",
            addSource

        )
    }

    /**
     * Members see nothing here. For others, the discount callback opens BillingActivity tagged
     * with KEY_FROM "Place".
     */
    private fun showUpgradeDialog() {
        if (!AccountManager.getInstanceHolder().isMember) {
            DiscountHelp.showDiscount(
                this@GeofenceAddActivity
            ) {
                val intent = Intent(getActivity(), BillingActivity::class.java)
                intent.putExtra("KEY_FROM", "Place")
                startActivity(intent)
            }
        }
    }


    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        // camera moves right after a developer animation do not update the center
        map.setOnCameraMoveStartedListener { reason ->
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                // Programmatic moveCamera and animateCamera calls report this reason, so they
                // start the 500 ms window checked below.
                lastCameraMoveTime = System.currentTimeMillis()
            }
        }
        map.setOnCameraMoveListener {
            val now = System.currentTimeMillis()
            // Only user drags, or moves more than 500 ms after an app-started move, change the
            // centre here.
            if (now - lastCameraMoveTime > 500L) {
                updateCenterFromCamera()
            }
        }
        latLng = transformLatLng(getLocationLatLng())
        // This moveCamera is itself app-started, so it does not trigger updateCenterFromCamera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng!!, 15f))
        // Sizing runs 200 ms after the move above so the projection measured in updateCircleSize
        // reflects the new camera. A preset or picked address suppresses the lookup.
        handler.postDelayed({
            updateCircleSize(radius)
            if (findViewById<TextView>(R.id.text_address).text.isNullOrEmpty()) {
                scheduleAddressLookup()
            }
        }, 200)
        // Applies any gesture state that setEditable requested before the map was ready.
        if (gesturesDisabled) {
            disableMapGestures()
        } else {
            enableMapGestures()
        }
    }

    private lateinit var geocoder: Geocoder
    private var googleMap: GoogleMap? = null


    private fun initMapFragment() {
        // Throws if the layout has no SupportMapFragment with id map.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    private var addressLocation: Location? = null

    /**
     * Lookup order: the KEY_ADD_ADDRESS location, then the best last-known device fix, then
     * LocationUploader's last position when there is no fix or its latitude is exactly 0.0. The
     * result is raw; every caller here passes it through transformLatLng.
     */
    open fun getLocationLatLng(): LatLng {
        if (addressLocation != null) {
            return LatLng(addressLocation!!.latitude, addressLocation!!.longitude)
        }
        val it = AndroidLocationHelper.getBestLastKnownLocation(getActivity())
        if (it == null || it.latitude == 0.0) {
            val last = LocationUploader.getInstanceLazy().lastLatLng
            return last
        } else {
            val transformLatLng = LatLng(it.latitude, it.longitude)
            return transformLatLng
        }
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts.
     */
    private val addressLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result?.data?.let { data ->
            KLog.info("data = $data")
            val address = data.getParcelableExtra<Address>("address")
            KLog.info("address = $address")
            address?.let {
                findViewById<EditText>(R.id.et_place_address).visibility = View.GONE
                findViewById<TextView>(R.id.text_address).text =
                    AddressFormatter.formatAddress(it)
                // The picked address's coordinates become the centre as is, without
                // transformLatLng. No lookup is scheduled, so the formatted address text is kept.
                latLng = LatLng(it.latitude, it.longitude)
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng!!, 15f))
                updateCircleSize(radius)
            }
        }
    }

    /**
     * Main-thread handler shared by onMapReady's delayed sizing and the address lookup debounce.
     */
    private val handler = Handler(Looper.getMainLooper())
    private fun scheduleAddressLookup() {
        // Removing every callback debounces repeated calls. It also cancels onMapReady's pending
        // 200 ms sizing if that has not run yet.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            BackgroundExecutor.runInBackground {
                try {
                    // latLng is read when the background task runs, so the most recent centre is
                    // looked up. getShortAddress takes longitude first.
                    val address = LocationUploader.getInstanceLazy().getShortAddress(
                        latLng!!.longitude,
                        latLng!!.latitude
                    )
                    KLog.info("address=$address $latLng")
                    runOnUiThread {
                        if (!address.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.et_place_address).visibility = View.GONE
                            findViewById<TextView>(R.id.text_address).text = address
                        } else {
                            // With no address found, the manual address field is shown again and
                            // the text is cleared.
                            findViewById<EditText>(R.id.et_place_address).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.text_address).text = ""
                        }
                    }
                } catch (e: Exception) {
                    // A failed lookup is only logged and leaves the address views unchanged.
                    KLog.error("exception:$e")
                }
            }
        }, 500)
    }

    /**
     * Encrypts the place before asking, so a circle with no key is rejected quietly with just a
     * log. The circle id is captured now and reused when the dialog is confirmed.
     */
    open fun confirmSave(name: String, address: String) {

        val cacheManager = CircleCacheManager.getInstance()
        val circleId = cacheManager.curCircleId
        val data = buildEncryptedPlace(circleId, address)
        if (data.isEmpty()) {
            KLog.error("circle key is empty")
            return
        }
        DialogFactory.getInstance().showDialog(getActivity(),
            String.format(getString(R.string.added), name),
            String.format(getString(R.string.geofence_save_tips), CircleCacheManager.getInstance().curCircle.name),
            R.string.ok, R.string.cancel,
            object : DialogFactory.DialogListener {
                override fun onCancel() {
                    AnalyticsTracker.getInstance()
                        .trackEventParams("CreatePlacePopupResult", "is_createplace", "false")
                }

                override fun onConfirm(dialog: CustomDialog?, text: String?) {
                    AnalyticsTracker.getInstance()
                        .trackEventParams("CreatePlacePopupResult", "is_createplace", "true")
                    createGeofence(circleId, name, data)
                }
            })
    }

    /**
     * Edit mode enables the inputs and map gestures and hides the zoom buttons. View mode disables
     * them, hides the recentre button and shows the zoom buttons in place of pinch zoom.
     */
    protected fun setEditable(editable: Boolean) {
        this.editable = editable
        if (editable) {
            findViewById<ImageView>(R.id.image_save).setBackgroundResource(R.drawable.ic_place_save)
            findViewById<SeekBar>(R.id.seekbar).isEnabled = true
            findViewById<EditText>(R.id.text_geofence_name).isEnabled = true
            findViewById<EditText>(R.id.et_place_address).isEnabled = true
            findViewById<TextView>(R.id.text_address).isEnabled = true
            findViewById<ShadowLayout>(R.id.layout_edit).setLayoutBackground(Color.WHITE)
            findViewById<ShadowLayout>(R.id.layout_edit).setShadowColor(
                ContextCompat.getColor(
                    getActivity(), R.color.color_shadow_7
                )
            )
            enableMapGestures()
            findViewById<ShadowLayout>(R.id.zoom_layout).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.image_save).setBackgroundResource(R.drawable.ic_place_edit)
            findViewById<SeekBar>(R.id.seekbar).isEnabled = false
            findViewById<EditText>(R.id.text_geofence_name).isEnabled = false
            findViewById<EditText>(R.id.et_place_address).isEnabled = false
            findViewById<TextView>(R.id.text_address).isEnabled = false
            findViewById<ShadowLayout>(R.id.reset).visibility = View.GONE
            findViewById<ShadowLayout>(R.id.layout_edit).setLayoutBackground(
                ContextCompat.getColor(
                    getActivity(), R.color.color_f9f9f9
                )
            )
            // A shadow colour of 0 (fully transparent) removes the card's shadow in view mode.
            findViewById<ShadowLayout>(R.id.layout_edit).setShadowColor(0)
            disableMapGestures()
            findViewById<ShadowLayout>(R.id.zoom_layout).visibility = View.VISIBLE

        }
    }

    /**
     * The flag is recorded even when the map is still null; onMapReady applies it later.
     */
    public fun disableMapGestures() {
        gesturesDisabled = true
        googleMap?.uiSettings?.apply {
            isRotateGesturesEnabled = false
            isScrollGesturesEnabled = false
            isTiltGesturesEnabled = false
            isZoomGesturesEnabled = false
            isZoomControlsEnabled = false
            isScrollGesturesEnabledDuringRotateOrZoom = false
        }
    }

    public fun enableMapGestures() {
        gesturesDisabled = false
        googleMap?.uiSettings?.apply {
            // Rotation and the built-in zoom controls stay off even in edit mode.
            isRotateGesturesEnabled = false
            isScrollGesturesEnabled = true
            isTiltGesturesEnabled = true
            isZoomGesturesEnabled = true
            isZoomControlsEnabled = false
            isScrollGesturesEnabledDuringRotateOrZoom = true
        }
    }


    /**
     * Converts a radius to progress; SeekBar clamps values outside 0..2000, so a radius of 2500
     * shows as 2000.
     */
    fun setSeekBarProgress(radius: Int) {
        findViewById<SeekBar>(R.id.seekbar).progress = radius - minRadius//可以触发监听回调
    }

    /**
     * Returns the place as Gson JSON AES-encrypted with the circle's key, or "" when the circle
     * has no key. When the offset is enabled, the stored coordinates are converted back to WGS,
     * the inverse of transformLatLng. Requires latLng to be set.
     */
    fun buildEncryptedPlace(circleId: Int, address: String): String {
        val key = CipherManager.getInstance().getCircleKey(circleId)
        if (key.isNotEmpty()) {
            val place = GeofencePlace()
            place.latitude = latLng!!.latitude
            place.longitude = latLng!!.longitude
            if (LocationConverter.offsetEnabled) {
                val wgsLatLng =
                    LocationConverter.toWgsLocation(latLng!!.latitude, latLng!!.longitude)
                place.latitude = wgsLatLng.latitude
                place.longitude = wgsLatLng.longitude
            }
            place.address = address
            // encrypt
            return AesUtils.encryptAes(Gson().toJson(place), key)
        }
        return ""
    }

    /**
     * Inverse of setSeekBarProgress: progress plus minRadius gives the radius in metres.
     */
    fun getSeekBarRadius(): Int {
        return findViewById<SeekBar>(R.id.seekbar).progress + minRadius
    }

    /**
     * When LocationConverter.offsetEnabled is set, converts to the offset map coordinates, with
     * gcjCoordinates returning [latitude, longitude]; otherwise the point is returned unchanged.
     */
    open fun transformLatLng(it: LatLng): LatLng {

        var lat = it.latitude
        var lng = it.longitude
        if (LocationConverter.offsetEnabled) {
            val latLng = LocationConverter.gcjCoordinates(
                lat,
                lng
            )
            KLog.info("getTransformLatLng = $lat,$lng ${latLng[0]},${latLng[1]}")
            lat = latLng[0]
            lng = latLng[1]
        }
        return LatLng(lat, lng)
    }

    companion object {
    }
}

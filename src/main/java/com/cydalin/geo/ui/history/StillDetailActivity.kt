/*
 * Shows one still record in detail. It reads a member and a StillRecordBean from JSON intent
 * extras and hands the record's coordinates to a StillMapHelper, which draws once the map fragment
 * is ready. It then fills the address and duration text. Tapping the add-places row opens a
 * geofence screen prefilled with the record's place, and the location button recenters the map
 * through the same helper.
 */
package com.cydalin.geo.ui.history

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.StillRecordBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.geofence.GeofenceAddActivity
import com.cydalin.geo.ui.geofence.GeofenceTypeActivity
import com.cydalin.geo.ui.widget.shadow.ShadowLayout

class StillDetailActivity : BaseBackActivity() {
    private lateinit var mDriveDetailMapContainer: StillMapHelper
    private var member: CircleBean.Member? = null

    override fun getLayoutResId(): Int = R.layout.activity_still_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup sits in one catch of Throwable. Any exception prints its stack trace and skips
        // every later step, leaving the screen partly filled.
        try {
            val gson = Gson()
            member =
                gson.fromJson(intent.getStringExtra(KEY_MEMBER), CircleBean.Member::class.java)
            val layoutStill = findViewById<LinearLayout>(R.id.layout_still)
            layoutStill.visibility = View.VISIBLE
            val bean =
                gson.fromJson(intent.getStringExtra(KEY_STILL_BEAN), StillRecordBean::class.java)
            mDriveDetailMapContainer = StillMapHelper(
                findViewById<RelativeLayout>(R.id.rl_still_detail), member, bean.latitude, bean.longitude
            )
            val supportMapFragment = (supportFragmentManager.findFragmentById(R.id.map)
                    as SupportMapFragment?)
            supportMapFragment?.getMapAsync(mDriveDetailMapContainer)

            val address = bean.name
            // The record's own name comes first. Only when it is null or empty is an address
            // looked up from the coordinates. If that also yields nothing, the view keeps its
            // layout text.
            if (!TextUtils.isEmpty(address)) {
                findViewById<TextView>(R.id.text_still_address).text = address
            } else {
                // lookupAddress takes longitude first and latitude second, the reverse of the
                // order passed to the map helper.
                val fallbackAddress = LocationUploader.instance.lookupAddress(
                    bean.longitude, bean.latitude
                )
                if (!fallbackAddress.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.text_still_address).text = fallbackAddress
                }
            }

            if (!TextUtils.isEmpty(bean.durationTime)) {
                findViewById<TextView>(R.id.text_still_time).text = bean.durationTime
            }
            if (bean.isFence) {
                findViewById<LinearLayout>(R.id.add_places).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.add_places)
                    .setOnClickListener { this.onAddPlacesClick(bean) }
            }

            // This listener is registered last, so it exists only once mDriveDetailMapContainer
            // has been initialised.
            findViewById<ShadowLayout>(R.id.image_location_reset).setOnClickListener { this.onResetLocationClick() }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the type chooser when isCircleHolder is true and the add screen otherwise, and
     * forwards the record's source, address name and position as extras.
     */
    private fun onAddPlacesClick(bean: StillRecordBean) {
        val destIntent: Intent = if (bean.isCircleHolder) {
            Intent(this@StillDetailActivity, GeofenceTypeActivity::class.java)
        } else {
            Intent(this@StillDetailActivity, GeofenceAddActivity::class.java)
        }
        destIntent.putExtra("KEY_add_source", bean.from)
        destIntent.putExtra("KEY_ADD_ADDRESS_NAME", bean.address)

        val location = Location("")
        location.latitude = bean.latitude
        location.longitude = bean.longitude
        destIntent.putExtra("KEY_ADD_ADDRESS", location)
        startActivity(destIntent)
    }

    private fun onResetLocationClick() {
        mDriveDetailMapContainer.resetCamera()
    }

    companion object {
        /**
         * Callers must pass both extras as JSON strings; onCreate decodes them with Gson.
         */
        const val KEY_MEMBER = "KEY_MEMBER"
        const val KEY_STILL_BEAN: String = "KEY_STILL_BEAN"
    }
}

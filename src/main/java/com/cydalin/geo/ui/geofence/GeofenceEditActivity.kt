/*
 * Lets the user view and edit an existing geofence by reusing the add-geofence screen. onCreate
 * reads the fence from the "KEY_BEAN" JSON extra and fills the name, type, radius and address from
 * it. getLocationLatLng then centres on the stored place. confirmSave builds the place data for
 * the current circle, posts the edited fence under the stored id and, on success, refreshes the
 * geofence list and closes.
 */
package com.cydalin.geo.ui.geofence

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.GeofenceBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.log.KLog as AppLog
import org.json.JSONObject

class GeofenceEditActivity : GeofenceAddActivity() {
    private var bean: GeofenceBean? = null

    companion object {}

    override fun confirmSave(name: String, address: String) {
        var circleId : Int = CircleCacheManager.getInstance().curCircleId
        // An empty result from buildEncryptedPlace means no usable circle key, so the save stops
        // here with no request sent.
        val place = buildEncryptedPlace(circleId, address)
        if (place.isEmpty()) {
            AppLog.error("circle key is empty")
            return
        }

        val object2 = JSONObject()
        object2.put("fence_name", name)
        object2.put("fence_type", this.geofenceType)
        object2.put("fence_data", place)
        object2.put("radius", radius)
        AppLog.info(object2.toString())

        var body2 = HttpParamUtils.getInstance().getPostBody(object2.toString())
         // The edit is addressed by the stored fence id. The network call runs on the io scheduler
         // and its result is handled on the main thread.
         GeofenceApiService.Builder.getApiServer().postGeofenceEdit(bean!!.id.toString(), body2)
             .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
             .subscribe({ responseBean ->
                 if (responseBean.code == 0) {
                     // This runs only when the response code is 0. For any other code the response
                     // is only logged and the screen stays open.
                     mGeofenceViewModel.requestGeofenceList(null)
                     finish()
                 }
                 AppLog.info(responseBean.toString())
             }, {
                 AppLog.info(ApiErrorHandler.handleErrorWithBody(it, true).toString())
                 AppLog.error(it.localizedMessage)
             })


        // Bucket the radius into a level for analytics
        var level = if (radius <= 50) { "Level0"
        } else if (radius <= 500) { "Level1"
        } else if (radius <= 1000) { "Level2"
        } else if (radius <= 1500) { "Level3"
        } else { "Level4" }

        // For example, a radius of 600 is above 500 and at most 1000, so it is tracked as Level2.
        // This event fires right after the request is subscribed, before any response arrives, so
        // it is recorded whatever the outcome.
        AnalyticsTracker.getInstance().trackEventParams("PlaceDetailsPage_Save", "place_radius",
           level, "placepage_type","EditPlace")
    }

    override fun getLocationLatLng(): LatLng {
        Log.d("TTTTTTTTT","edit getLatLng")
        // The stored place's coordinates are used only when both the fence and its place are
        // present. Otherwise the add screen's own location is used.
        bean?.let {
            bean?.place?.run {
                return LatLng(this.latitude, this.longitude)
            }
        }

        return super.getLocationLatLng()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = intent?.getStringExtra("KEY_BEAN")
        try {
            // If the extra is missing or malformed, the exception is caught and bean stays null,
            // so none of the fields below are filled in.
            bean = Gson().fromJson(json, GeofenceBean::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The flag defaults to true when the extra is absent. Only an explicit false hides the
        // save button.
        this.actionEnabled = intent.getBooleanExtra("KEY_CAN_EDIT", true)
        if (!actionEnabled) {
            findViewById<ImageView>(R.id.image_save).visibility = View.GONE
        }
        setEditable(false)
        bean?.run {
            findViewById<EditText>(R.id.text_geofence_name).setText(fence_name)
            geofenceType = fence_type
            setSeekBarProgress(radius)

            // With a stored place, the editable address field is hidden and the address is shown
            // as plain text instead.
            place?.run {
                findViewById<EditText>(R.id.et_place_address).visibility = View.GONE
                findViewById<TextView>(R.id.text_address).text = address
            }
        }
    }
}

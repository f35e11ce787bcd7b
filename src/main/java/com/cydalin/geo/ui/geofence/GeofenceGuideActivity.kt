/*
 * Shows a guide screen with preset place names: home, school, work, gym and grocery store. Tapping
 * a preset first checks the current circle's key and then opens a screen for adding that place.
 * Circles that the account owns go to the type picker, and other circles go straight to the add
 * screen. Both routes pass the guide flag and the chosen name. Skipping marks the guide as shown
 * and opens the main map.
 */
package com.cydalin.geo.ui.geofence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.GuidePrefs
import com.cydalin.geo.ui.circle.MainMapActivity

class GeofenceGuideActivity : BaseBackActivity() {
    private lateinit var mCircleViewModel: CircleViewModel

    override fun getLayoutId() = R.layout.circle_geofence_guide

    private fun navigateToGeofence(context: Context, geofenceName: String) {
        // When the key check fails, no screen is opened.
        if (!CircleKeyValidator.checkCircleKey(context, mCircleViewModel.curCircleId2)) {
            return
        }
        // If the current circle has not been loaded yet, the tap does nothing.
        val circleBean: CircleBean? = mCircleViewModel.curCircleLive.getValue()
        if (circleBean != null) {
            if (AccountManager.getInstanceHolder().isOwnCircle(circleBean)) {
                val intent = Intent(context, GeofenceTypeActivity::class.java)
                intent.putExtra("KEY_GUID", true)
                intent.putExtra("KEY_GEOFENCE_NAME", geofenceName)
                startActivity(intent)
            } else {
                val intent = Intent(context, GeofenceAddActivity::class.java)
                intent.putExtra("KEY_GUID", true)
                intent.putExtra("KEY_GEOFENCE_NAME", geofenceName)
                startActivity(intent)
            }
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application instance is the ViewModelStoreOwner here. This ties the CircleViewModel
        // to the application rather than to this activity, so other screens that use the same
        // owner share the same instance.
        mCircleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
        ).get<CircleViewModel>(CircleViewModel::class.java)
        // Skipping records the guide as shown, sends two analytics events and opens the main map.
        findViewById<TextView>(R.id.text_skip).setOnClickListener(View.OnClickListener { v: View? ->
            GuidePrefs.markGuideShown(v!!.context)
            AnalyticsTracker.getInstance().trackEventParams("NewUserMap")
            AnalyticsTracker.getInstance().trackEventParams("NewUserPlaceSkip")
            startActivity(Intent(v.context, MainMapActivity::class.java))
        })
        findViewById<LinearLayout>(R.id.layout_add_home).setOnClickListener(View.OnClickListener { v: View? ->
            navigateToGeofence(
                v!!.context, getString(R.string.geofence_home)
            )
        })
        findViewById<LinearLayout>(R.id.layout_add_school).setOnClickListener(View.OnClickListener { v: View? ->
            navigateToGeofence(
                v!!.context, getString(R.string.geofence_school)
            )
        })
        findViewById<LinearLayout>(R.id.layout_add_work).setOnClickListener(View.OnClickListener { v: View? ->
            navigateToGeofence(
                v!!.context, getString(R.string.geofence_work)
            )
        })
        findViewById<LinearLayout>(R.id.layout_add_gym).setOnClickListener(View.OnClickListener { v: View? ->
            navigateToGeofence(
                v!!.context, getString(R.string.geofence_gym)
            )
        })
        findViewById<LinearLayout>(R.id.layout_add_grocery_store).setOnClickListener(
            View.OnClickListener { v: View? ->
                navigateToGeofence(
                    v!!.context, getString(R.string.geofence_grocery_store)
                )
            })
        // This page-view event is sent once each time the activity is created.
        AnalyticsTracker.getInstance().trackEventParams("NewUserPlacePage")
    }
}

/*
 * Lets the user choose a private or a public geofence, then opens the add-geofence screen. The two
 * option rows only set geofenceType and swap their highlight and check mark. The OK button
 * forwards the incoming name, guide flag and optional extras, adds the chosen type, logs an
 * analytics event and closes this screen.
 */
package com.cydalin.geo.ui.geofence

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.BaseBackActivity

class GeofenceTypeActivity : BaseBackActivity() {
    /**
     * Starts at 0, so pressing OK without touching either option sends type 0. Only 0 and 1 are
     * ever assigned.
     */
    private var geofenceType =0 //0:私人围栏，1：公共围栏

    override fun getLayoutId(): Int {
        return R.layout.activity_geofence_type
    }

    override fun getBackgroundResId(): Int {
        return R.mipmap.create_circle_bg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Button>(R.id.button_ok).setOnClickListener{view->
            var name = intent.getStringExtra("KEY_GEOFENCE_NAME")
            // The name is read above, before this declaration. From here on, intent means the
            // outgoing one, so incoming extras are read through getIntent().
            val intent = Intent(getContext(), GeofenceAddActivity::class.java)
            // A null or empty name is not forwarded.
            name?.let{
                if (it.isNotEmpty()) {
                    intent.putExtra("KEY_GEOFENCE_NAME", it)
                }
            }
            intent.putExtra("KEY_GUID", getIntent().getBooleanExtra("KEY_GUID", false))
            intent.putExtra("KEY_GEOFENCE_TYPE", geofenceType)
            // Each optional extra is copied only when the incoming intent has it; otherwise the
            // outgoing intent leaves that key out.
            if(getIntent().hasExtra("KEY_add_source")){
                intent.putExtra("KEY_add_source", getIntent().getStringExtra("KEY_add_source"))
            }
            if(getIntent().hasExtra("KEY_ADD_ADDRESS_NAME")){
                intent.putExtra("KEY_ADD_ADDRESS_NAME", getIntent().getStringExtra("KEY_ADD_ADDRESS_NAME"))
            }
            if(getIntent().hasExtra("KEY_ADD_ADDRESS")){
                intent.putExtra("KEY_ADD_ADDRESS", getIntent().getParcelableExtra<Location>("KEY_ADD_ADDRESS"))
            }
            if(geofenceType==1){
                AnalyticsTracker.getInstance().trackEventParams("PlaceTypePage_Next","Type","public")
            }else{
                AnalyticsTracker.getInstance().trackEventParams("PlaceTypePage_Next","Type","private")
            }
            startActivity(intent)
            // Finishing removes this screen from the back stack, so going back from the add screen
            // skips it.
            finish()
        }

        // Each option listener sets the type and then shows it: the chosen row gets the normal
        // stroke and a visible check, and the other row gets the disabled stroke and a hidden
        // check.
        findViewById<RelativeLayout>(R.id.button_private).setOnClickListener{view->
            geofenceType = 0
            findViewById<RelativeLayout>(R.id.button_private).setBackgroundResource(R.drawable.shape_create_stroke_nor)
            findViewById<RelativeLayout>(R.id.button_public).setBackgroundResource(R.drawable.shape_create_stroke_disable)
            findViewById<ImageView>(R.id.image_check_private).visibility= View.VISIBLE
            findViewById<ImageView>(R.id.image_check_public).visibility= View.GONE
        }
        findViewById<RelativeLayout>(R.id.button_public).setOnClickListener{view->
            geofenceType = 1    //公共
            findViewById<RelativeLayout>(R.id.button_public).setBackgroundResource(R.drawable.shape_create_stroke_nor)
            findViewById<RelativeLayout>(R.id.button_private).setBackgroundResource(R.drawable.shape_create_stroke_disable)
            findViewById<ImageView>(R.id.image_check_private).visibility= View.GONE
            findViewById<ImageView>(R.id.image_check_public).visibility= View.VISIBLE
        }
    }

}

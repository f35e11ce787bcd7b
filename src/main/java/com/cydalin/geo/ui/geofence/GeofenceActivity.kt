/*
 * Hosts a GeofenceFragment in a single container and gives that fragment the first chance to
 * handle the back key, so back can leave the fragment's edit mode before closing the screen.
 */
package com.cydalin.geo.ui.geofence

import android.os.Bundle
import android.view.KeyEvent
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.ui.set.BaseCircleActivity

class GeofenceActivity : BaseCircleActivity() {
    private var fragment:GeofenceFragment ?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_activity)
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it
        // and this field is taken from it.
        if (savedInstanceState == null) {
            fragment = GeofenceFragment.newInstance().also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, it)
                    .commitNow()
            }
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.container) as? GeofenceFragment
        }
    }

    /**
     * The back key is intercepted on its down event. If the fragment reports that it left edit
     * mode, the press is consumed. Otherwise, or when no fragment was found, the key is handled
     * normally.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null&& event.action==KeyEvent.ACTION_DOWN) {
            KLog.info("ACTION_DOWN")
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (fragment?.exitEditModeIfActive()==true) {
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}

package com.cydalin.geo.ui.set

import android.os.Bundle
import android.view.KeyEvent
import app.log.KLog
import com.cydalin.geo.R

class CircleSettingActivity : BaseCircleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_activity)
        // After recreation the fragment is restored by the manager and this field is
        // looked up from it.
        if (savedInstanceState == null) {
            fragment = CircleSettingFragment.create()
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        } else {
            (supportFragmentManager.findFragmentById(R.id.container) as? CircleSettingFragment)?.let { fragment = it }
        }
    }

    private lateinit var fragment: CircleSettingFragment

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            KLog.info("ACTION_DOWN")
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // The guard covers the case where no fragment was found. There the back key falls
                // through to the default handling.
                if (::fragment.isInitialized) {
                    // The back press is consumed whenever the fragment reports isMapReady.
                    if (fragment.isMapReady()) {
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}

/*
 * Hosts CircleSettingLocationFragment in a single container and lets it block the back key while
 * its presenter reports being active; otherwise key handling falls through to the default.
 */
package com.cydalin.geo.ui.set

import android.os.Bundle
import android.view.KeyEvent
import app.log.KLog
import com.cydalin.geo.R

class CircleSettingLocationActivity : BaseCircleActivity() {
    private var fragment: CircleSettingLocationFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_activity)
        // The fragment is created only on first launch. After recreation the fragment manager
        // restores it, and this field is looked up from it.
        if (savedInstanceState == null) {
            fragment = CircleSettingLocationFragment.newInstance()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment!!)
                    .commitNow()
        } else {
            // The safe cast leaves the field null if the container holds another fragment, and
            // back then behaves normally.
            fragment = supportFragmentManager.findFragmentById(R.id.container) as? CircleSettingLocationFragment
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Key-up and null events skip this check and go straight to the default handling.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            KLog.info("ACTION_DOWN")
            if (keyCode == KeyEvent.KEYCODE_BACK && fragment != null) {
                if (fragment!!.isPresenterActive()) {
                    // Consuming the event keeps the default back handling from running while the
                    // presenter is active.
                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }
}

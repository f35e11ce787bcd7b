/*
 * Hosts CircleSettingMemberFragment in a plain container and lets it claim the back key. On first
 * creation a new fragment is committed; after recreation the restored one is reused.
 */
package com.cydalin.geo.ui.set

import android.os.Bundle
import android.view.KeyEvent

import app.log.KLog

import com.cydalin.geo.R

class CircleSettingMemberActivity : BaseCircleActivity() {

    private lateinit var fragment: CircleSettingMemberFragment

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_activity)
        // The system re-adds saved fragments on recreation, so a new one is added only on the
        // first creation; commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            fragment = CircleSettingMemberFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        } else {
            (supportFragmentManager.findFragmentById(R.id.container) as? CircleSettingMemberFragment)?.let {
                fragment = it
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

            // The back key is checked only on ACTION_DOWN.
            if (event?.action == KeyEvent.ACTION_DOWN) {
                KLog.info("ACTION_DOWN")
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The field stays unset if no restored fragment was found in the container
                    if (this::fragment.isInitialized) {
                        if (fragment.isSettingAdmin()) {
                            // Returning true consumes the key, so the default back handling in
                            // super never runs.
                            return true
                        }
                    }
                }
            }

        return super.onKeyDown(keyCode, event)
    }
}

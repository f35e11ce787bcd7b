/*
 * A billing screen that routes to the entry screen with the current user info after closing, and
 * asks EventManager to show its event dialog once created.
 */
package com.cydalin.geo.ui.billing

import android.os.Bundle
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.ui.event.EventManager
import com.cydalin.geo.ui.StartupNavigator

class GuideBillingActivity : BillingActivity() {

    /**
     * Holds what showEventDialog returned in onCreate.
     */
    private var shown = false

    override fun closeActivity() {
        super.closeActivity()
        // Runs after the parent's close logic, passing an empty string as the last argument.
        StartupNavigator.routeToEntry(this, AccountManager.getInstanceHolder().userInfo, "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val eventManager = EventManager.getOrCreate(this)
        shown = eventManager.showEventDialog(supportFragmentManager)
    }

}

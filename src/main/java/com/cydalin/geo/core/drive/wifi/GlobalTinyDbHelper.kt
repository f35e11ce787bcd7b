/*
 * Lazily creates one PrefsStore named "GlobalTinyDbHelp" from the app context on the first
 * getTinyDb call and reuses it afterwards.
 */
package com.cydalin.geo.core.drive.wifi

import app.log.AppEnvironment
import app.util.PrefsStore

object GlobalTinyDbHelper {
    private var tinyDb: PrefsStore? = null
    fun getTinyDb(): PrefsStore {
        if (tinyDb == null) {
            tinyDb = PrefsStore(AppEnvironment.getContext(), "GlobalTinyDbHelp")
        }
        return tinyDb!!
    }
}

/*
 * Holds one process-wide Dialog reference in its companion, null by default.
 */
package com.cydalin.geo.ui.account

import android.app.Dialog

abstract class DialogHolder {
    companion object {
        var currentDialog: Dialog? = null
    }
}

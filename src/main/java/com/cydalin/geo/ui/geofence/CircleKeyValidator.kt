/*
 * Checks that a key is stored locally for the given circle. If none is stored, it shows a confirm
 * dialog that explains the missing key and returns false; otherwise it returns true.
 */
package com.cydalin.geo.ui.geofence

import android.content.Context
import com.cydalin.geo.R
import app.json.CipherManager
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory

object CircleKeyValidator {
    fun checkCircleKey(context: Context, circleId: Int): Boolean {
        val localKey = CipherManager.getInstance().getCircleKey(circleId)
        if (localKey.isEmpty()) {
            DialogFactory.getInstance().showDialogWithFlag(
                context,
                context.getString(R.string.circle_key_empty),
                context.getString(R.string.circle_key_empty_msg),
                R.string.ok,
                R.string.cancel,
                true,
                object : DialogFactory.DialogListener {
                    override fun onCancel() {
                    }

                    override fun onConfirm(viewDialog: CustomDialog, text: String) {
                        viewDialog.dismiss()
                    }
                })
            // The dialog is shown without waiting for the user, so the caller gets false right
            // away and should stop.
            return false
        }
        return true
    }
}

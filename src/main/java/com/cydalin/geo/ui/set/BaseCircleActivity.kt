/*
 * Shows pending push messages as dialogs while an activity of this type is started. The listener
 * is registered in onStart and removed in onStop, so a stopped activity gets no messages.
 */
package com.cydalin.geo.ui.set

import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.cydalin.geo.R
import com.cydalin.geo.core.PushMessageCenter
import com.cydalin.geo.ui.BaseActivity

open class BaseCircleActivity : BaseActivity() {
    override fun onStart() {
        super.onStart()
        PushMessageCenter.getInstance().registerPendingListener(circleListener)
    }

    override fun onStop() {
        super.onStop()
        PushMessageCenter.getInstance().removePendingListener(circleListener)
    }

    private val circleListener = PushMessageCenter.PendingMessagesListener { list ->
        if (list.isNotEmpty()) {
            for (e in list) {
                val event = e.event
                if ("join_succeeded" != event) {
                    // runOnUiThread puts the dialog on the main thread whatever thread delivers
                    // the list. Messages whose event is join_succeeded get no dialog.
                    this.runOnUiThread {
                        DialogFactory.getInstance().showDialogWithFlag(getActivityContext(), e.title, e.body, R.string.ok, R.string.cancel, true, JoinDialogCallback())
                    }
                }
            }
        }
    }

    /**
     * Confirm only dismisses the dialog; cancel does nothing.
     */
    class JoinDialogCallback : DialogFactory.DialogListener {
        override fun onCancel() {
        }

        override fun onConfirm(
            viewDialog: CustomDialog,
            text: String
        ) {
            viewDialog.dismiss()
        }
    }
}

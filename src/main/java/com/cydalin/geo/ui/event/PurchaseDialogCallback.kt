/*
 * Answers the retry prompt after a failed purchase. Cancel closes the event dialog. Confirm closes
 * the prompt and resends the purchase through the fragment's billing model, if it has one.
 */
package com.cydalin.geo.ui.event

import com.android.billingclient.api.Purchase
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory

class PurchaseDialogCallback(private val fragment: EventDialogFragment, private val purchase: Purchase): DialogFactory.DialogListener {
    override fun onCancel() {
        fragment.dismissDialog()
    }

    override fun onConfirm(viewDialog: CustomDialog, text: String) {
        viewDialog.dismiss()
        EventDialogFragment.getBillingViewModel(fragment)?.notifyPaymentServer(purchase)
    }

}

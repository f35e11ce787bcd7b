/*
 * Handles the response to a share-URL request. On code 0, it appends the returned web_url to a
 * localized tip, logs the result, closes the dialog and opens the system share chooser with that
 * plain text. Any other code does nothing, so the dialog stays open.
 */
package com.cydalin.geo.ui.account

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.cydalin.geo.R
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.ShareLocationBean
import app.ui.dialog.CustomDialog
import app.log.KLog

internal class LocationShareDialogGetShareUrlDisposable1(private val mContext: AppCompatActivity, private val dialog: CustomDialog) : (ResponseBean<ShareLocationBean>) -> Unit {
    override fun invoke(responseBean: ResponseBean<ShareLocationBean>) {
        if (responseBean.code == 0) {
            val theText = mContext.getString(R.string.tip_share_location) + responseBean.data.web_url
            KLog.debug("share url = $theText")
            dialog.dismiss()
            val theIntent = Intent(Intent.ACTION_SEND)
            theIntent.type = "text/plain"
            theIntent.putExtra(Intent.EXTRA_TEXT, theText)
            // The chooser title is the empty string passed here.
            mContext.startActivity(Intent.createChooser(theIntent, ""))
        }
    }
}

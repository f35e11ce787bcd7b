/*
 * Checks a server for a newer app release and, when one qualifies, builds a dialog that offers to
 * open the store listing or skip that release. requestNewVersion fetches the release on an IO
 * thread and passes a successful response to showUpgradeDialog on the main thread.
 * showUpgradeDialog filters by version and by the skipped version kept in TinyDb. The dialog's
 * buttons lead to dismissDialog, openMarket or skipVersion, and each of these dismisses it.
 */
package com.cydalin.geo.ui.upgrade

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cydalin.geo.R
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.drive.wifi.GlobalTinyDbHelper
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.UpgradeBean

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory

object UpgradeHelper {
    var checkEnabled = true
    
    fun requestNewVersion(context: Context) {
        // Observing on the main thread matters because showUpgradeDialog inflates views and
        // changes the dialog window.
        ApiService.Builder.getApiServer().requestNewVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // Only a response code of 0 reaches the dialog, but the response is logged
                // whatever its code.
                if (it.code == 0) {
                    showUpgradeDialog(context, it.data as UpgradeBean)
                }
                KLog.info("$it")
            }, {
                KLog.info("${ApiErrorHandler.handleError(it)}")
                KLog.error(it.localizedMessage)
            })
    }

    private fun showUpgradeDialog(context: Context, bean: UpgradeBean) {
        val skipVersion = GlobalTinyDbHelper.getTinyDb().getString("KEY_PRE_NEW_VERSION")
        // With the fixed old version, a server version of 2.6.0 passes (same major, 5 < 6) but
        // 2.5.9 does not, since only the first two parts are compared. A version equal to the
        // stored skipped one is also dropped.
        if (!isVersionNewer(context, bean.version, "2.5.8") || skipVersion==bean.version) {
            return
        }
        try {
            var customDialog: CustomDialog?
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null)
            val dialogFactory = DialogFactory.getInstance()
            // The context must be an Activity; any other kind makes the cast throw, and the
            // surrounding catch only logs it.
            customDialog = dialogFactory.createCommonDialog(view, context as Activity)

            val confirm = view.findViewById<TextView>(R.id.tv_confirm)
            val cancel = view.findViewById<TextView>(R.id.tv_cancel)

            val tv_content = view.findViewById<TextView>(R.id.tv_content)
            var text: String? = bean.body
            if (text != null && text.isNotEmpty()) {
                tv_content.text = bean.body
            }

            val version_text = view.findViewById<TextView>(R.id.text_version)
            version_text.text = context.getString(R.string.version, bean.version)

            view.findViewById<View>(R.id.image_close).setOnClickListener { v -> dismissDialog(customDialog,v) }

            confirm.setOnClickListener { v -> openMarket(context, customDialog,v)}
            cancel.setOnClickListener { v -> skipVersion(bean, customDialog,v) }

            // Zero padding plus MATCH_PARENT width stretch the dialog across the screen width.
            val window = customDialog?.window
            if (window != null) {
                window.decorView.setPadding(0, 0, 0, 0)
                val layoutParams = window.attributes
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                window.attributes = layoutParams
            }
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
    }

    private fun skipVersion(bean: UpgradeBean, customDialog: CustomDialog?, view: View?) {
        // Only this one version is stored, so a later release still shows the dialog.
        GlobalTinyDbHelper.getTinyDb().putString(
            "KEY_PRE_NEW_VERSION",
            bean.version
        )
        customDialog?.dismiss()
    }
    private fun dismissDialog(customDialog: CustomDialog?, view: View?) {
        customDialog?.dismiss()
    }

    private fun openMarket(context: Context, customDialog: CustomDialog?, view: View?) {
        try {
            // The market scheme is tried first; if starting it throws, for instance when nothing
            // handles that scheme, the Play Store web URL is tried instead.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + (context as Activity).packageName)
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (ex: Throwable) {
            try {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + (context as Activity).packageName)
                    )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        customDialog?.dismiss()
    }

    /**
     * is new version need upgrade
     */
    fun isUpgradeNeeded(context: Context, oldView: String): Boolean {
        // The fixed version is passed as the new one, so the result is true when oldView is older
        // in major or minor.
        return isVersionNewer(context, "2.5.8", oldView)
    }

    /**
     * is version needs upgrade
     */
    fun isVersionNewer(
        context: Context,
        newView: String,
        oldView: String
    ): Boolean {
        val newVersion: List<String> = newView.split(".")
        val oldVersion: List<String> = oldView.split(".")
        val NEW_VERSION_TOTAL = 3
        // Both strings must split into exactly three parts, otherwise the result is false rather
        // than an error. Non-numeric parts make toInt throw.
        if (newVersion.size != oldVersion.size || newVersion.size != NEW_VERSION_TOTAL) {
            return false
        }
        var version = false
        // A newer major wins outright and an equal major needs a newer minor; the third part is
        // never read.
        if (oldVersion[0].toInt() < newVersion[0].toInt()) {
            version = true
        } else if (oldVersion[0].toInt() == newVersion[0].toInt()
            && oldVersion[1].toInt() < newVersion[1].toInt()
        ) {
            version = true
        }
        return version
    }

    fun resetCheck() {
        checkEnabled = true
    }
}

/*
 * Runs a set of startup prompts once until resetPrompt is called: notification permission,
 * location service, a keep-alive check, then a clock check. The clock check runs in the
 * background. It reads the Date header of an HTTP response and compares it with the device clock.
 * When automatic time is off and the two differ by more than two minutes, it posts a dialog to the
 * main thread that can open the system date settings. canPrompt is the only state the calls share.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.util.BackgroundExecutor
import app.util.DateUtils2
import app.util.PermissionSettings
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.ui.permission.KeepAliveFaqTool2
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

object NetworkTimeChecker {

    /**
     * The dialog is requested from the background fetch, so it is handed to the main looper
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cleared by runStartupChecks and set again only by resetPrompt.
     */
    private var canPrompt = true

    fun resetPrompt() {
        canPrompt = true
    }

    private fun checkNetworkTimeAsync(context: Context) {
        BackgroundExecutor.runInBackground {
            fetchNetworkTime(context)
        }
    }

    private fun fetchNetworkTime(context: Context) {
        var connection: URLConnection? = null
        try {
            // The host comes from the geo.api.host system property, with a fixed host used when
            // that property is unset.
            connection = URL(System.getProperty("geo.api.host") ?: "https://www.google.com").openConnection()
            connection.connect()
            // date is 0 when the response has no Date header, and the check below then skips the
            // comparison.
            val serverTime = connection.date
            if (serverTime > 0) {
                val localTime = System.currentTimeMillis()
                // Whole seconds regardless of which clock is ahead; a device 200,000 ms behind
                // gives 200.
                val interval = Math.abs(localTime - serverTime) / 1000
                // With no default value, getInt throws when the setting is missing; the empty
                // catch then ends the check silently.
                val autoTime = Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.AUTO_TIME
                )
                val properties = JSONObject().apply {
                    put("auto_time", autoTime.toString())
                    put("geo_interval", interval)
                }
                AnalyticsTracker.getInstance().trackEvent("EventAutoTime", properties)
                KLog.info("autoTime=${autoTime} interval=${interval}")
                // The dialog appears only when automatic time is 0 and the clocks differ by more
                // than 120 seconds; otherwise the result is only logged.
                if (autoTime == 0 && interval > 2 * 60) {
                    mainHandler.post {
                        postTimeDialog(context, serverTime)
                    }
                }
            }
        } catch (ignored: Exception) {
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    private fun postTimeDialog(context: Context, serverTime: Long) {
        showTimeDiffDialog(context, serverTime)
    }

    /**
     * The {xxxx} placeholder in the title string is replaced with the server time formatted by
     * DateUtils2.
     */
    private fun showTimeDiffDialog(context: Context, serverTime: Long) {
        val template = context.getString(R.string.time_diff_title)
        val formatted = DateUtils2.get24MinTimeString(context, serverTime)
        val title = template.replace("{xxxx}", formatted)

        DialogFactory.getInstance().showDialog(
            context,
            "",
            title,
            R.string.set,
            R.string.cancel,
            DateSettingsListener(context)
        )
    }

    class DateSettingsListener(private val context: Context) : DialogFactory.DialogListener {
        override fun onCancel() {
        }

        /**
         * Dismisses first, then opens the system date settings; if that activity can't start, the
         * error is logged, not thrown.
         */
        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
            try {
                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                context.startActivity(intent)
            } catch (e: Exception) {
                KLog.error("exception:$e")
            }
        }
    }

    class PermissionDialogListener(private val context: Context) : DialogFactory.DialogListener {
        override fun onCancel() {}

        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
            PermissionSettings.openSettings(context)
        }
    }

    /**
     * Marks the checks as done before running them, so later calls return at once until
     * resetPrompt. Each failed check shows its own dialog, so the notification and GPS prompts can
     * both appear in one call.
     */
    fun runStartupChecks(mContext: Context) {
        if (!canPrompt) return
        canPrompt = false

        // Check notification permission
        var notification: Boolean = PermissionSettings.isGranted(mContext)
        if (!notification) {
            DialogFactory.getInstance().showDialog(
                mContext,
                mContext.getString(R.string.permission_notify_title),
                mContext.getString(R.string.permission_notify_info),
                R.string.ok,
                R.string.cancel,
                PermissionDialogListener(mContext)
            )
        }

        // Check GPS permission
        var gps: Boolean = PermissionCheck.isLocationServiceEnabled(mContext)
        if (!gps) {
            LocationAbnormalDialogs.showGpsDisabledDialog(mContext)
        }

        //need kill setting
        KeepAliveFaqTool2.checkAndShow(mContext)

        checkNetworkTimeAsync(mContext)
    }
}

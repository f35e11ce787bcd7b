/*
 * Shows the full-width guide dialogs raised when a circle member's location is abnormal, plus a
 * system-style dialog for a disabled location service. Each layout-based show method inflates the
 * shared dialog_permission_guide layout and fills its title, content and confirm texts. It then
 * wires the confirm and close views to private handlers, which launch an activity (battery
 * settings or an SMS compose screen), dismiss the dialog and log an analytics event. The three
 * layout-based flows log "LocationAbnormalPopup" when shown, the "_Text" variant on confirm and
 * the "_close" variant on close. User_Type is "Me" for the battery dialog about oneself and
 * "Others" for dialogs about another member.
 */
package com.cydalin.geo.ui.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.permission.BatteryOptimizationHelper
import com.cydalin.geo.ui.set.LocationError

/**
 * Holds no state: each call builds a new dialog, and the handlers receive that dialog and the
 * activity through the click lambdas.
 */
object LocationAbnormalDialogs {


    /**
     * 请求关闭省电优化
     */
    fun showBatteryOptDialog(activity: Activity?) {
        // A null activity shows nothing and logs no event; showSendTextDialog and
        // showLocationErrorDialog open with the same guard.
        if (activity == null) {
            return
        }

        // The battery request action is used only from API 24 up. Below that, or when the app
        // already ignores optimisations, or when no activity can handle the intent, the method
        // returns without a dialog or an event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!BatteryOptimizationHelper.isIgnoringBatteryOptimizations(activity)) {
                val dozeIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The request action needs a package: URI naming this app so the settings screen
                // targets it.
                dozeIntent.data = Uri.parse("package:" + activity.packageName)
                if (BatteryOptimizationHelper.isIntentResolvable(activity, dozeIntent)) {
                    // The shown event is logged only after every check has passed, so it counts
                    // only dialogs that are actually built.
                    AnalyticsTracker.getInstance()
                        .trackEventParams(
                            "LocationAbnormalPopup",
                            "abnormal_type",
                            "BatteryOpt",
                            "User_Type",
                            "Me"
                        )

                    val layoutInflater = LayoutInflater.from(activity)
                    val view = layoutInflater.inflate(R.layout.dialog_permission_guide, null)
                    val dialog: CustomDialog? =
                        DialogFactory.getInstance().createCommonDialog(view, activity)
                    // Zero decor padding plus MATCH_PARENT width makes the dialog span the screen;
                    // this step is skipped when the factory returns no dialog or no window.
                    val window: Window? = dialog?.window
                    window?.let {
                        it.decorView.setPadding(0, 0, 0, 0)
                        val attr = it.attributes
                        attr.width = WindowManager.LayoutParams.MATCH_PARENT
                        it.attributes = attr
                    }

                    view.findViewById<TextView>(R.id.tv_title).text =
                        activity.getString(R.string.battery_set_title)
                    view.findViewById<TextView>(R.id.tv_content).text =
                        activity.getString(R.string.battery_set_tip)
                    view.findViewById<TextView>(R.id.tv_confirm).text =
                        activity.getString(R.string.change_now)
                    // The intent built above is captured by this lambda and started only when
                    // confirm is clicked.
                    view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
                        onBatteryOptConfirm(activity, dozeIntent, dialog, it)
                    }
                    view.findViewById<ImageView>(R.id.image_close).setOnClickListener {
                        onBatteryOptClose(dialog, it)
                    }
                }
            }
        }
    }

    private fun onBatteryOptConfirm(
        activity: Activity,
        dozeIntent: Intent,
        dialog: CustomDialog?,
        view: View?
    ) {
        // A failed launch is only logged; the dialog is still dismissed and the confirm event is
        // still logged.
        try {
            activity.startActivity(dozeIntent)
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
        dialog?.dismiss()

        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup_Text",
                "abnormal_type",
                "BatteryOpt",
                "User_Type",
                "Me"
            )
    }

    /**
     * Closes without opening settings and logs the close event for the "Me" case.
     */
    private fun onBatteryOptClose(
        dialog: CustomDialog?,
        view: View
    ) {
        dialog?.dismiss()

        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup_close",
                "abnormal_type",
                "BatteryOpt",
                "User_Type",
                "Me"
            )
    }

    /**
     * Shown when another member has battery optimisation on: the confirm button invites the user
     * to text that member rather than opening settings.
     */
    fun showSendTextDialog(activity: Activity?, name: String) {
        if (activity == null) {
            return
        }

        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup",
                "abnormal_type",
                "BatteryOpt",
                "User_Type",
                "Others"
            )

        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.dialog_permission_guide, null)
        val dialog: CustomDialog? = DialogFactory.getInstance().createCommonDialog(view, activity)
        val window: Window? = dialog?.window
        window?.let {
            it.decorView.setPadding(0, 0, 0, 0)
            val attr = it.attributes
            attr.width = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = attr
        }

        view.findViewById<TextView>(R.id.tv_title).text =
            activity.getString(R.string.battery_set_title)
        view.findViewById<TextView>(R.id.tv_content).text =
            activity.getString(R.string.battery_share_text)
        // Every occurrence of the literal placeholder username in send_text becomes the member's
        // name, e.g. "Text username" with name "X" gives "Text X".
        view.findViewById<TextView>(R.id.tv_confirm).text =
            activity.getString(R.string.send_text).replace("username", name)
        // The SMS body is resolved once here, when the dialog is built, not at click time.
        val confirmText = activity.getString(R.string.battery_set_tip)
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onSendTextConfirm(confirmText, activity, dialog, it)
        }
        view.findViewById<ImageView>(R.id.image_close).setOnClickListener {
            onSendTextClose(dialog, it)
        }
    }

    private fun onSendTextConfirm(
        confirmText: String,
        activity: Activity,
        dialog: CustomDialog?,
        view: View?
    ) {
        // smsto: with no number opens a compose screen where the user picks the recipient; the
        // sms_body extra pre-fills the message text.
        val uri = Uri.parse("smsto:")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", confirmText)
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
        dialog?.dismiss()

        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup_Text",
                "abnormal_type",
                "BatteryOpt",
                "User_Type",
                "Others"
            )
    }

    private fun onSendTextClose(dialog: CustomDialog?, view: View?) {
        dialog?.dismiss()
        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup_close",
                "abnormal_type",
                "BatteryOpt",
                "User_Type",
                "Others"
            )
    }

    /**
     * Listener for the GPS-disabled prompt: confirm closes the dialog first, then opens the system
     * location source settings and logs any launch failure; cancel does nothing here.
     */
    class GpsSettingsCallback(private val context: Context) :
        DialogFactory.DialogListener {

        override fun onConfirm(dialog: CustomDialog, text: String) {
            dialog.dismiss()
            try {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                context.startActivity(intent)
            } catch (e: Exception) {
                KLog.error("exception:$e")
            }
        }

        override fun onCancel() {
        }
    }

    /**
     * Unlike the other show methods, this one takes a non-null Context, passes button labels as
     * string ids to DialogFactory.showDialog, and logs no analytics event.
     */
    fun showGpsDisabledDialog(context: Context) {
        val message = context.getString(R.string.permission_gps)
        DialogFactory.getInstance().showDialog(
            context, context.getString(R.string.permission_gps_disable),
            message, R.string.ok, R.string.cancel, GpsSettingsCallback(context)
        )
    }

    fun showLocationErrorDialog(
        activity: Activity?,
        locationError: LocationError,
        name: String
    ) {
        if (activity == null) {
            return
        }

        // Every error other than PERMISSION_CLOSE is labelled PreciseLocation. Both click handlers
        // reuse this label, so the shown, confirm and close events match.
        val action = if (locationError == LocationError.PERMISSION_CLOSE) {
            "LocationService"
        } else {
            "PreciseLocation"
        }
        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup",
                "abnormal_type",
                action,
                "User_Type",
                "Others"
            )

        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.dialog_permission_guide, null)
        val dialog: CustomDialog? = DialogFactory.getInstance().createCommonDialog(view, activity)
        val window: Window? = dialog?.window
        window?.let {
            it.decorView.setPadding(0, 0, 0, 0)
            val attr = it.attributes
            attr.width = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = attr
        }

        // The title comes from the error's own textId.
        view.findViewById<TextView>(R.id.tv_title).setText(locationError.textId)
        // Only PERMISSION_CLOSE and PRECISE_CLOSE set the content text and the message, both with
        // the username placeholder replaced. For any other error the content keeps the layout's
        // text and sendMsg stays empty.
        var sendMsg = ""
        view.findViewById<TextView>(R.id.tv_confirm).text =
            activity.getString(R.string.send_text).replace("username", name)
        if (locationError == LocationError.PERMISSION_CLOSE) {
            view.findViewById<TextView>(R.id.tv_content).text =
                activity.getString(R.string.permission_close_tip).replace("username", name)
            sendMsg = activity.getString(R.string.permission_close_text).replace("username", name)
        } else if (locationError == LocationError.PRECISE_CLOSE) {
            view.findViewById<TextView>(R.id.tv_content).text =
                activity.getString(R.string.precise_close_tip).replace("username", name)
            sendMsg = activity.getString(R.string.precise_close_text).replace("username", name)
        }

        // sendMsg is captured after the branches above have assigned it.
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onLocationErrorConfirm(sendMsg, activity, dialog, action, it)
        }
        view.findViewById<ImageView>(R.id.image_close).setOnClickListener {
            onLocationErrorClose(dialog, action, it)
        }
    }

    private fun onLocationErrorConfirm(
        sendMsg: String,
        activity: Activity,
        dialog: CustomDialog?,
        action: String,
        view: View?
    ) {
        val uri = Uri.parse("smsto:")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        // One substring of the message is replaced with another before it becomes the SMS body; a
        // message without that substring is sent unchanged.
        intent.putExtra("sms_body", sendMsg.replace("https://share.example", "https://share.example/mVFa"))
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
        dialog?.dismiss()

        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup_Text",
                "abnormal_type",
                action,
                "User_Type",
                "Others"
            )
    }

    private fun onLocationErrorClose(
        dialog: CustomDialog?,
        action: String,
        view: View?
    ) {
        dialog?.dismiss()
        AnalyticsTracker.getInstance()
            .trackEventParams(
                "LocationAbnormalPopup_close",
                "abnormal_type",
                action,
                "User_Type",
                "Others"
            )
    }
}

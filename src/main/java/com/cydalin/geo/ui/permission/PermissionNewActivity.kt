/*
 * Runs the onboarding screen that walks the user through location, activity recognition and
 * battery-optimization exemption, plus two extra settings items shown only when
 * MiPermissionHelper.isMiui() is true. Taps start permission requests or settings screens, and the
 * results come back through onRequestPermissionsResult and onActivityResult. Those callbacks
 * re-read the actual permission state, redraw each item's row and recompute whether the Continue
 * button is enabled. Per-item deny counters and denied flags decide when a refusal is treated as
 * final, in which case a separate denied page is opened instead. Continue, or a confirmed skip,
 * starts MainMapActivity and finishes this screen.
 */
package com.cydalin.geo.ui.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cydalin.geo.R
import com.cydalin.geo.cmp.CmpHelper
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.MainMapActivity
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.ui.dialog.LoadingDialog
import app.ui.dialog.NonCancelableLoadingDialog
import app.ui.dialog.ToastUtil
import kotlinx.android.synthetic.main.activity_new_permission.*
import app.log.KLog
import org.json.JSONObject
import java.util.LinkedList

/**
 * @description 授权界面
 */
class PermissionNewActivity : BaseBackActivity() {
    /**
     * Only ever set to true, never reset, so once a location denial has been judged final every
     * later location result opens the denied page again.
     */
    private var locationDenied = false
    /**
     * Counts location results that were not judged final; it is compared against maxDenyCount.
     */
    private var locationDenyCount = 0
    private var recognitionDenied = false
    private var recognitionDenyCount = 0
    /**
     * The request codes tell the callbacks apart; locationRequestCode and recognitionRequestCode
     * are also used to start the denied pages, so returning from those pages lands in
     * onActivityResult.
     */
    private val locationRequestCode = 0x01
    private val backgroundRequestCode = 0x02
    private val recognitionRequestCode = 0x03
    private val batteryRequestCode = 0x04
    /**
     * These start as true so that non-MIUI devices never block canContinue; on MIUI, onCreate sets
     * them to false, and each goes back to true as soon as its settings page is launched, because
     * the code never reads those settings back.
     */
    private var miStartGranted = true
    private var miBgGranted = true
    /**
     * Example: three location results with a denial that still allows a rationale take
     * locationDenyCount from 0 to 3; on the fourth, 3 >= 3 makes any denial final and the denied
     * page opens.
     */
    private val maxDenyCount = 3

    override fun getLayoutId() = R.layout.activity_new_permission

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        AnalyticsTracker.getInstance().trackEventParams("PermissionsPage")
        // This first pass uses checkError = true, so the error lines stay hidden before the user
        // has tried anything.
        updateLocationItem(true)
        updateRecognitionItem(true)
        updateItem3Status(true)
        text_item1_enable.setOnClickListener {
            requestLocationPermissions()
        }
        text_item2_enable.setOnClickListener {
            // ACTIVITY_RECOGNITION is a runtime permission only above API 28; on older devices
            // this tap does nothing, and isActivityRecognitionGranted already reports true.
            if (Build.VERSION.SDK_INT > 28) {
                val permissions = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                ActivityCompat.requestPermissions(this, permissions, recognitionRequestCode)
            }
        }
        text_item3_enable.setOnClickListener {
            requestIgnoreBatteryOptimization()
        }
        //小米特殊权限设置
        if (MiPermissionHelper.isMiui()) {
            layout_mi_start.visibility = View.VISIBLE
            layout_mi_bg.visibility = View.VISIBLE
            layout_shadow.visibility = View.VISIBLE
            miBgGranted = false
            miStartGranted = false
        } else {
            layout_mi_start.visibility = View.GONE
            layout_mi_bg.visibility = View.GONE
            layout_shadow.visibility = View.GONE
            miBgGranted = true
            miStartGranted = true
        }
        text_item4_enable.setOnClickListener {
            ToastUtil.showResToast(it.context, R.string.permission_mi_start_toast, 1)
            MiPermissionHelper.openMiAutoStart(it.context)
            // The item is marked done as soon as the settings page opens, not when the user
            // actually changes the setting.
            miStartGranted = true
            refreshContinueButton()
        }
        text_item5_enable.setOnClickListener {
            ToastUtil.showResToast(it.context, R.string.permission_mi_bg_toast, 1)
            MiPermissionHelper.openMiBgSettings(it.context)
            miBgGranted = true
            refreshContinueButton()
        }
        button_continue.setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("PermissionsPage_ClickContinue")
            goToMainMap()
        }
        text_skip.setOnClickListener {
            // When everything is already satisfied, skip goes straight on; otherwise the missing
            // items are logged and a confirmation dialog is shown.
            if (canContinue()) {
                goToMainMap()
            } else {
                val jsonObject = JSONObject()
                var count = 0
                // This branch is reached when only the MIUI flags are false, and in that case the
                // event is sent with an empty object.
                if (isLocationGranted() && isActivityRecognitionGranted() && isBatteryIgnored()) {
                    //do nothing
                } else {
                    if (!isLocationGranted()) {
                        jsonObject.put("unopen_Location", "Location")
                        count += 1
                    }
                    if (!isActivityRecognitionGranted()) {
                        jsonObject.put("unopen_Notification", "Motion")
                        count += 1
                    }
                    if (!isBatteryIgnored()) {
                        jsonObject.put("unopen_Battery", "optimizing battery")
                        count += 1
                    }
                    // Example: with location and battery missing, the event carries two unopen_
                    // keys and unopen_num "2".
                    jsonObject.put("unopen_num", count.toString())
                }
                AnalyticsTracker.getInstance().trackEvent("PermissionsPage_Pop_ClickSkip", jsonObject)
                showSkipDialog(this)
            }
        }
        refreshContinueButton()
        // The loading dialog is shown only when shouldShowCmp returns true, and every callback
        // dismisses it, so it never stays up after any outcome.
        CmpHelper(this).apply {
            if (this.shouldShowCmp()) {
                progressDialogHelper.show()
                this.showIfNeeded(object : CmpHelper.CmpCallback {
                    override fun onFailed() {
                        progressDialogHelper.dismiss()
                    }

                    override fun onDismissed() {
                        progressDialogHelper.dismiss()
                    }

                    override fun onOpen() {
                        progressDialogHelper.dismiss()
                    }
                })
            }
        }
    }

    /**
     * Confirm and the close icon only dismiss the dialog and leave the user on this page; cancel
     * dismisses it and proceeds to the map anyway.
     */
    fun showSkipDialog(context: Activity) {
        AnalyticsTracker.getInstance().trackEventParams("PermissionsPage_Pop")
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_permission_skip, null)
        val dialog = DialogFactory.getInstance().createCommonDialog(layout, context)
        // Zero decor padding together with a MATCH_PARENT width lets the dialog layout span the
        // full window width.
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
        }

        layout.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("PermissionsPage_Pop_ClickEnable")
            dialog.dismiss()
        }
        layout.findViewById<ImageView>(R.id.image_close).setOnClickListener {
            dialog.dismiss()
        }
        layout.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
            goToMainMap()
        }
    }

    /**
     * A returning screen (a denied page or battery settings) may have changed permissions, so
     * every item is re-evaluated with errors visible and the button is recomputed, whatever the
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        updateLocationItem(false)
        updateRecognitionItem(false)
        updateItem3Status(false)
        refreshContinueButton()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == (locationRequestCode)) {
            // On API 30+, once every foreground permission is granted, background location must be
            // asked for separately; the flow therefore calls requestLocationPermissions again,
            // which now takes its dialog branch.
            if (shouldRequestBackgroundLocation()) {
                requestLocationPermissions()
            } else {
                updateLocationItem(false)
            }

            val l = grantResults.size
            for (i in 0 until l) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    val permission = permissions[i]
                    // A denial is final when the system will no longer show a rationale, or when
                    // the user has already gone through maxDenyCount rounds.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permission
                        ) || locationDenyCount >= maxDenyCount
                    ) {
                        if (!locationDenied) {
                            locationDenied = true
                        }
                    }
                }
            }
            if (locationDenied) {
                openLocationDeniedPage()
            } else {
                // This runs after every result that was not judged final, even when every
                // permission was granted.
                locationDenyCount++
            }
        }
        if (requestCode == (backgroundRequestCode)) {
            updateLocationItem(false)
        }
        if (requestCode == (recognitionRequestCode)) {
            updateRecognitionItem(false)

            val l = grantResults.size
            for (i in 0 until l) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    val permission = permissions[i]
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permission
                        ) || recognitionDenyCount >= maxDenyCount
                    ) {
                        if (!recognitionDenied) {
                            recognitionDenied = true
                        }
                    }
                }
            }
            if (recognitionDenied) {
                openRecognitionDeniedPage()
            } else {
                recognitionDenyCount++
            }
        }
        if (requestCode == batteryRequestCode) {
            updateItem3Status(false)
        }
        refreshContinueButton()
    }

    /**
     * Builds the list of location permissions still to request. Fine location is always checked,
     * coarse only above API 28, and background only on API 29, where it can be requested together
     * with the others. Example: with nothing granted, API 29 gives [FINE, COARSE, BACKGROUND], API
     * 31 gives [FINE, COARSE] and API 28 gives [FINE].
     */
    private fun getMissingPermissions(): Array<String> {
        val list: MutableList<String> = LinkedList()
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val version = Build.VERSION.SDK_INT
        if (version > 28) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                list.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
            // sdk < 30
            if (version < 30) {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
        }
        return list.toTypedArray<String>()
    }

    private fun isBatteryIgnored() = BatteryOptimizationHelper.isIgnoringBatteryOptimizations(mContext)

    /**
     * Continue needs all three system permissions plus both MIUI flags.
     */
    private fun canContinue() =
        isLocationGranted() && isActivityRecognitionGranted() && isBatteryIgnored() && miBgGranted && miStartGranted

    /**
     * Location counts as granted only when fine location is granted and, from API 29 (Q) on,
     * background location as well.
     */
    private fun isLocationGranted() = ContextCompat.checkSelfPermission(
        this, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
        this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    ) != PackageManager.PERMISSION_GRANTED)

    private fun isActivityRecognitionGranted(): Boolean {
        if (Build.VERSION.SDK_INT <= 28) {
            return true
        }
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only on API 30+ when getMissingPermissions is empty and background location is still
     * not granted.
     */
    private fun shouldRequestBackgroundLocation(): Boolean {
        return getMissingPermissions().isEmpty() && Build.VERSION.SDK_INT > 29 && ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * If the item is still missing, checkError = false shows its error line, while true (the first
     * display) keeps it hidden; updateLocationItem and updateRecognitionItem follow the same
     * pattern.
     */
    private fun updateItem3Status(checkError: Boolean) {
        if (isBatteryIgnored()) {
            text_item3_enable.visibility = View.INVISIBLE
            image_item3_enable.visibility = View.VISIBLE
            permission_item3_error.visibility = View.GONE
        } else {
            text_item3_enable.visibility = View.VISIBLE
            image_item3_enable.visibility = View.GONE
            if (checkError) {
                permission_item3_error.visibility = View.GONE
            } else {
                permission_item3_error.visibility = View.VISIBLE
            }
        }
    }

    private fun openLocationDeniedPage() {
        startActivityForResult(
            Intent(this, PermissionLocationDeniedActivity::class.java), locationRequestCode
        )
    }

    private fun updateLocationItem(checkError: Boolean) {
        if (isLocationGranted()) {
            text_item1_enable.visibility = View.INVISIBLE
            image_item1_enable.visibility = View.VISIBLE
            permission_item1_error.visibility = View.GONE
        } else {
            text_item1_enable.visibility = View.VISIBLE
            image_item1_enable.visibility = View.GONE
            if (checkError) {
                permission_item1_error.visibility = View.GONE
            } else {
                permission_item1_error.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Finishing here means Back from the map does not return to this screen.
     */
    private fun goToMainMap() {
        startActivity(Intent(this, MainMapActivity::class.java))
        finish()
    }

    private fun refreshContinueButton() {
        button_continue.isEnabled = canContinue()
    }

    private fun openRecognitionDeniedPage() {
        startActivityForResult(
            Intent(
                this, PermissionRecognitionDeniedActivity::class.java
            ), recognitionRequestCode
        )
    }

    private fun updateRecognitionItem(checkError: Boolean) {
        if (isActivityRecognitionGranted()) {
            text_item2_enable.visibility = View.INVISIBLE
            image_item2_enable.visibility = View.VISIBLE
            permission_item2_error.visibility = View.GONE
        } else {
            text_item2_enable.visibility = View.VISIBLE
            image_item2_enable.visibility = View.GONE
            if (checkError) {
                permission_item2_error.visibility = View.GONE
            } else {
                permission_item2_error.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Below API 24, or when no activity resolves the intent, nothing is launched and the item
     * stays unchecked; otherwise the outcome is picked up by the item refresh in onActivityResult.
     */
    private fun requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:${mContext.packageName}")
            val isResolve =
                BatteryOptimizationHelper.isIntentResolvable(mContext, intent)
            if (isResolve) {
                mContext.startActivityForResult(intent, batteryRequestCode)
            }
        }
    }

    private fun requestLocationPermissions() {
        val permissions = getMissingPermissions()
        if (permissions.isNotEmpty()) {
            // An exception from the request is only logged; no item is updated.
            try {
                ActivityCompat.requestPermissions(this, permissions, locationRequestCode)
            } catch (exception: Exception) {
                KLog.error("exception:$exception")
            }
        } else if (Build.VERSION.SDK_INT > 29 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // On API 30+, background location is requested only after the user confirms this
            // explanation dialog; cancel leaves everything as it is.
            DialogFactory.getInstance()
                .showDialog(mContext, "", getString(R.string.permission_denied_title), R.string.set, R.string.cancel
                    , object : DialogFactory.DialogListener {
                        override fun onConfirm(dialog: CustomDialog?, text: String?) {
                            dialog?.dismiss()
                            ActivityCompat.requestPermissions(
                                mContext, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), backgroundRequestCode
                            )
                        }

                        override fun onCancel() {
                        }
                    })
        }
    }

    /**
     * Makes the loading dialog on this page the non-cancelable variant, so the user cannot dismiss
     * it while the CmpHelper flow is pending.
     */
    override fun createProgressDialogHelper(): LoadingDialog {
        return NonCancelableLoadingDialog(this)
    }
}

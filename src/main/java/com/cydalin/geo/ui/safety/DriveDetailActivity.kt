/*
 * Shows the details of one recorded trip. onCreate reads two JSON strings, a trip summary and the
 * trip's data (track points, brake and over-speed events, addresses), and parses them with Gson.
 * It hands the points and events to DriveDetailMapContainer and fills the text views, using
 * different fields for vehicle and non-vehicle trips. It also sends one analytics event. Tapping a
 * counter steps through that kind of event on the map, and the popup dialogs appear once the
 * container stops selecting. A missing start or end address is looked up from the first or last
 * track point.
 */
package com.cydalin.geo.ui.safety

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.util.DateUtils2
import app.util.PrefsStore
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.DriveRecordBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.history.HistoryMapFragment
import com.cydalin.geo.ui.widget.shadow.ShadowLayout

/**
 * 驾驶行为详情页
 */
class DriveDetailActivity : BaseBackActivity() {

    /**
     * Keys for the intent extras. If KEY_USE_SP is present, the data JSON is read from the prefs
     * store under that key instead of from the KEY_DATA extra.
     */
    companion object {
        //页面间传递数据
        const val KEY_DRIVE: String = "KEY_DRIVE"

        //事件信息，主要是事件坐标位置
        const val KEY_DATA: String = "KEY_DATA"

        //SP键值，进页面传递给处理的key
        const val KEY_USE_SP: String = "KEY_USE_SP"
    }

    /** 地图容器 */
    private lateinit var mDriveDetailMapContainer: DriveDetailMapContainer

    /**
     * Layout for this screen; it holds the map fragment with id map and every view looked up in
     * onCreate.
     */
    override fun getLayoutResId(): Int {
        return R.layout.activity_drive_detail
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup shares one try block, so the first exception prints its stack trace and skips
        // every later step, leaving the remaining views and listeners unset.
        try {
            var intentDrive: String? = intent.getStringExtra(KEY_DRIVE)
            // The data JSON comes either from the PrefsStore named KEY_USE_DB_NAME, when the
            // KEY_USE_SP extra is present, or directly from the KEY_DATA extra.
            var intentData: String = if (intent.hasExtra(KEY_USE_SP)) {
                intent.putExtra(KEY_USE_SP, "aaa")
                val mTinyDb = PrefsStore(this@DriveDetailActivity, "KEY_USE_DB_NAME")
                mTinyDb.getString(DriveDetailActivity.KEY_USE_SP)
            } else {
                intent.getStringExtra(KEY_DATA).toString()
            }

            // driveBean supplies the times, distance, type and event counts; driveDataBean
            // supplies the track points, event lists and addresses.
            val gson = Gson()
            val driveBean = gson.fromJson(intentDrive, DriveRecordBean::class.java)
            val driveDataBean = gson.fromJson(intentData, DriveRecordDataBean::class.java)

            // The cast is nullable, so the container is built even when no fragment with id map is
            // found.
            val mapFragment: SupportMapFragment? = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
            mDriveDetailMapContainer = DriveDetailMapContainer(this, mapFragment)
            // The container gets its points and events here, before any click listener below can
            // call selectNextSpeed or selectNextBraking.
            mDriveDetailMapContainer.setData(driveDataBean.location, driveBean.distance, driveDataBean.brake, driveDataBean.over_speed)

            var pageFrom = "Safety"
            if (intent.hasExtra("page_from")) {
                pageFrom = intent.getStringExtra("page_from").toString()
            }
            // IN_VEHICLE maps to "Drive", ON_BICYCLE maps to "Cycle", and any other type stays
            // "Walk".
            var reportType = "Walk"
            if (driveBean.type == ActivityEnum.IN_VEHICLE.value) {
                reportType = "Drive"
            } else if (driveBean.type == ActivityEnum.ON_BICYCLE.value) {
                reportType = "Cycle"
            }
            // A null event list counts as zero. For example, 2 brakes with a null over_speed list
            // give 2 + 0 > 0, so is_event is "true".
            val bkcount = driveDataBean.brake?.size ?: 0
            val ovcount = driveDataBean.over_speed?.size ?: 0
            AnalyticsTracker.getInstance().trackEventParams(
                "DriveSinglePage_DetailPage",
                "is_event", (bkcount + ovcount > 0).toString(),//是否存在事件报告
                "page_from", pageFrom,
                "report_type", reportType,
            )

            // A non-vehicle trip hides the bottom info, relabels the top-speed field as drive time
            // and shows the duration. For example, start 1,000,000 ms and end 1,600,000 ms give
            // 600 seconds.
            if (driveBean.type != ActivityEnum.IN_VEHICLE.value) {
                findViewById<LinearLayout>(R.id.bottom_info_layout).visibility = View.GONE
                findViewById<TextView>(R.id.tv_top_speed).text = getString(R.string.drive_time)
                val duration: Long = (driveBean.end_time - driveBean.start_time) / 1000
                findViewById<TextView>(R.id.text_time).text = DateUtils2.formatDuration(this, duration.toInt())
            } else {
                // A vehicle trip shows its highest speed, formatted, followed by the lower-case
                // speed unit.
                findViewById<TextView>(R.id.text_time).text = DriveUnitUtils.formatSpeed(this, driveBean.high_speed.toFloat()) + DriveUnitUtils.getSpeedUnitLower(this)
            }
            // Each tap asks the container to select the next over-speed event. Only when it
            // returns false does the explanation popup appear.
            findViewById<TextView>(R.id.text_speed_over).setOnClickListener { v: View ->
                if (mDriveDetailMapContainer.selectNextSpeed()) {
                    return@setOnClickListener
                } else {
                    showHighSpeedPopup()
                }
            }
            findViewById<ImageView>(R.id.speed_info).setOnClickListener { v: View ->
                showHighSpeedPopup()
            }
            // This works like the over-speed counter, but steps through the brake events instead.
            findViewById<TextView>(R.id.text_braking).setOnClickListener { v: View ->
                if (mDriveDetailMapContainer.selectNextBraking()) {
                    return@setOnClickListener
                } else {
                    showHardBrakingPopup()
                }
            }
            findViewById<ImageView>(R.id.braking_info).setOnClickListener { v: View ->
                showHardBrakingPopup()
            }
            // The placeholder is shown first and replaced only by a non-empty lookup result. That
            // result is also written back into driveDataBean. The lookup runs as a direct call
            // inside onCreate.
            if (driveDataBean.start_address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.text_start).text = getString(R.string.drive_unknown)

                val addr = resolveStartAddress(driveDataBean)
                if (addr.isNotEmpty()) {
                    findViewById<TextView>(R.id.text_start).text = addr
                    driveDataBean.start_address = addr
                }
            } else {
                findViewById<TextView>(R.id.text_start).text = driveDataBean.start_address
            }
            // This mirrors the start-address logic, but uses the last track point.
            if (driveDataBean.end_address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.text_end).text = getString(R.string.drive_unknown)

                val addr = resolveEndAddress(driveDataBean)
                if (addr.isNotEmpty()) {
                    driveDataBean.end_address = addr
                    findViewById<TextView>(R.id.text_end).text = addr
                }
            } else {
                findViewById<TextView>(R.id.text_end).text = driveDataBean.end_address
            }
            findViewById<TextView>(R.id.text_start_time).text = DateUtils2.formatHourMinute(driveBean.start_time)
            findViewById<TextView>(R.id.text_end_time).text = DateUtils2.formatHourMinute(driveBean.end_time)
            findViewById<TextView>(R.id.text_distance).text = DriveUnitUtils.formatDistance(this, driveBean.distance)
            // The counters show brake_num and over_speed_num from the summary. These are not the
            // sizes of the event lists used for the analytics flag.
            findViewById<TextView>(R.id.text_speed_over).text = driveBean.over_speed_num.toString()
            findViewById<TextView>(R.id.text_braking).text = driveBean.brake_num.toString()
            // The reset button refits the camera to all markers.
            findViewById<ShadowLayout>(R.id.image_location_reset).setOnClickListener { v: View ->
                mDriveDetailMapContainer.fitCameraToMarkers()
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    /**
     * It logs which popup was shown, then opens the dialog with a callback that only dismisses it.
     */
    private fun showHardBrakingPopup() {
        AnalyticsTracker.getInstance().trackEventParams("DriveEventPopup", "event_type", "HardBraking")
        val dialog: DialogFactory = DialogFactory.getInstance()
        dialog.showHardBrakingDialog(getActivityContext(), HardBrakingDialogCallback())
    }

    private fun showHighSpeedPopup() {
        AnalyticsTracker.getInstance().trackEventParams("DriveEventPopup", "event_type", "HighSpeed")
        val dialog: DialogFactory = DialogFactory.getInstance()
        dialog.showHighSpeedDialog(getActivityContext(), HighSpeedDialogCallback())
    }

    /**
     * Confirm dismisses the dialog if one is passed; cancel does nothing.
     */
    class HardBrakingDialogCallback : DialogFactory.DialogListener {
        override fun onConfirm(dialog: CustomDialog?, dialogParams: String?) {
            dialog?.dismiss()
        }

        override fun onCancel() {

        }
    }

    /**
     * This has the same behavior as HardBrakingDialogCallback, but is used for the high-speed
     * dialog.
     */
    class HighSpeedDialogCallback : DialogFactory.DialogListener {
        override fun onConfirm(dialog: CustomDialog?, dialogParams: String?) {
            dialog?.dismiss()
        }

        override fun onCancel() {

        }
    }

    /**
     * It returns the address looked up for the first track point, passing longitude before
     * latitude. It returns "" when the bean, the point list or the first point is null or empty,
     * or when the lookup throws. Errors are logged under HistoryMapFragment's tag.
     */
    fun resolveStartAddress(bean: DriveRecordDataBean?): String {
        try {
            val locations = bean?.location
            if (locations.isNullOrEmpty()) {
                return ""
            }
            val location: DriveRecordLocation? = locations[0]
            return if (location != null) {
                LocationUploader.instance.getAddress(location.longitude, location.latitude)
            } else {
                ""
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            KLog.error(HistoryMapFragment.getTag2(), th)
        }
        return ""
    }

    /**
     * This matches resolveStartAddress except that it uses locations.last(); the empty check above
     * keeps last() from throwing on an empty list.
     */
    fun resolveEndAddress(bean: DriveRecordDataBean?): String {
        try {
            val locations = bean?.location
            if (locations.isNullOrEmpty()) {
                return ""
            }
            val location: DriveRecordLocation? = locations.last()
            return if (location != null) {
                LocationUploader.instance.getAddress(location.longitude, location.latitude)
            } else {
                ""
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            KLog.error(HistoryMapFragment.getTag2(), th)
        }
        return ""
    }
}

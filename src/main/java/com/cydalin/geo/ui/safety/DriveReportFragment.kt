/*
 * Shows a weekly driving report for one circle: it reads the circle id from its arguments,
 * requests the report for the week chosen in a shared WeekViewModel, and shows the result in two
 * bar charts and three summary numbers. A week change sets needsUpdate, refreshes the arrows and
 * label, and calls tryUpdate. tryUpdate requests only while the fragment is resumed and has a
 * view, and onResume calls the same gate, so a change seen while paused is fetched on the next
 * resume. requestReport shows a spinner and disables retry, then its callback switches between the
 * error and content layouts, sends one analytics event after the first finished request, and hides
 * the spinner. The report data itself arrives through SafetyViewModel's LiveData, and bindReport
 * draws it.
 */
package com.cydalin.geo.ui.safety

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.network.bean.DriveReportBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.widget.BarChartView
import org.json.JSONException
import org.json.JSONObject

class DriveReportFragment : BaseFragment() {

    /**
     * Stays 0 when the arguments have no "circle_id", since Bundle.getInt falls back to 0.
     */
    private var circleId: Int = 0
    /**
     * Kept so hideLoading can cancel the rotation that showLoading started; each request replaces
     * it.
     */
    private var loadingAnimation: Animation? = null

    /**
     * Starts true so the first resume fetches a report; tryUpdate clears it just before
     * requesting, and every week change sets it again.
     */
    private var needsUpdate: Boolean = true
    private lateinit var safetyViewModel: SafetyViewModel
    // The analytics event is sent only for the first finished request.
    private var reportPending: Boolean = true
    private lateinit var weekViewModel: WeekViewModel

    override fun getLayoutId(): Int = R.layout.circle_drive_report_fragment

    val menuId: Int
        get() = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            circleId = it.getInt("circle_id")
        }
        // SafetyViewModel lives in this fragment's own store, but WeekViewModel lives in the
        // activity's store, so the chosen week is shared with anything else that asks the activity
        // for it.
        safetyViewModel = ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(SafetyViewModel::class.java)
        weekViewModel = ViewModelProvider(requireActivity().viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(WeekViewModel::class.java)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        KLog.info("onHiddenChanged $hidden")
    }

    override fun onResume() {
        super.onResume()
        KLog.info("onResume")
        tryUpdate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        KLog.info("onViewCreated")

        // LiveData delivers a value it already holds as soon as the view owner starts, so this can
        // also run on first display and not only on later week changes.
        weekViewModel.getWeekIndexData().observe(viewLifecycleOwner) {
            needsUpdate = true
            updateWeekControls(view)
            tryUpdate()
        }

        // Retry calls requestReport directly, so it skips the needsUpdate and isResumed checks in
        // tryUpdate.
        view.findViewById<TextView>(R.id.text_retry).setOnClickListener {
            requestReport(view)
        }

        // A null report is ignored, so the charts keep whatever they last showed.
        safetyViewModel.getReport().observe(viewLifecycleOwner) { v ->
            v?.let { bindReport(view, it) }
        }

        view.findViewById<TextView>(R.id.text_speed).text = getString(R.string.drive_speed_top)
        view.findViewById<TextView>(R.id.text_braking).text = getString(R.string.drive_distance)
        view.findViewById<ImageView>(R.id.image_speed).setImageResource(R.drawable.ic_drive_top_speed)
        view.findViewById<ImageView>(R.id.image_braking).setImageResource(R.drawable.ic_drive_distance)

        // The arrows only move the week; the change reaches this fragment through the week
        // observer above.
        view.findViewById<ImageView>(R.id.image_left).setOnClickListener {
            weekViewModel.previousWeek()
        }
        view.findViewById<ImageView>(R.id.image_right).setOnClickListener {
            weekViewModel.nextWeek()
        }

        updateWeekControls(view)

        requireView().findViewById<BarChartView>(R.id.braking_bar_view).setBarColor(R.drawable.bar_shape_high_red)

        view.findViewById<ImageView>(R.id.image_faq_speed).setOnClickListener { clickedView: View ->
            DialogFactory.getInstance().showDialogWithFlag(clickedView.context, getString(R.string.drive_speed_high), getString(R.string.drive_speed_high_tip), R.string.ok, R.string.cancel, true, SpeedTipDismissListener())
        }

        view.findViewById<ImageView>(R.id.image_faq_braking).setOnClickListener { clickedView: View ->
            DialogFactory.getInstance().showDialogWithFlag(clickedView.context, getString(R.string.drive_braking), getString(R.string.drive_braking_tip), R.string.ok, R.string.cancel, true, BrakingTipDismissListener())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(circleId: Int): DriveReportFragment {
            return DriveReportFragment().apply {
                arguments = Bundle().apply {
                    putInt("circle_id", circleId)
                }
            }
        }
    }

    private fun requestReport(view: View) {
        // Retry can't be tapped while a request is running, so taps can't start overlapping
        // requests; the callback makes it clickable again first.
        view.findViewById<TextView>(R.id.text_retry).isClickable = false

        showLoading(view)
        // The callback's flag is true on success and picks the layout to show.
        safetyViewModel.requestDriveReport(weekViewModel.getWeekStartTime(), weekViewModel.getWeekEndTime(), circleId) { flag ->
            view.findViewById<TextView>(R.id.text_retry).isClickable = true

            if (flag) {
                view.findViewById<LinearLayout>(R.id.layout_error).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.layout_drive_bar).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.layout_drive_count).visibility = View.VISIBLE
            } else {
                view.findViewById<LinearLayout>(R.id.layout_error).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.layout_drive_bar).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.layout_drive_count).visibility = View.GONE
            }

            // Only the first finished request sends the event, whether it failed or succeeded;
            // later week changes and retries send nothing.
            if (isReportPending()) {
                setReportPending(false)

                try {
                    if (flag) {
                        // A success with no report in the LiveData is still sent, but with all
                        // three counts set to zero.
                        if (safetyViewModel.getReport().value != null) {
                            safetyViewModel.getReport().value?.let { report ->
                                JSONObject().run {
                                    put("Result", "Success")
                                    put("drive_number", report.total_drives)
                                    // The event sends sums, not lists: a high_speed of [1, 0, 2,
                                    // 0, 0, 0, 3] is sent as 6.
                                    put("speed_number", sumNumbers(report.high_speed))
                                    put("brake_number", sumNumbers(report.hard_brake))
                                    AnalyticsTracker.getInstance().trackEvent("DriveAllPage", this)
                                }
                            }
                        } else {
                            JSONObject().run {
                                put("Result", "Success")
                                put("drive_number", 0)
                                put("speed_number", 0)
                                put("brake_number", 0)
                                AnalyticsTracker.getInstance().trackEvent("DriveAllPage", this)
                            }
                        }
                    } else {
                        JSONObject().run {
                            put("Result", "Fail")
                            AnalyticsTracker.getInstance().trackEvent("DriveAllPage", this)
                        }
                    }
                } catch (e: JSONException) {
                    // A JSONException from put is only logged; hideLoading below still runs.
                    KLog.error(e.localizedMessage)
                }
            }
            hideLoading(view)
        }
    }

    /**
     * Returns 0 for a null or empty list, or else the total of its items; for example, [2, 0, 5]
     * gives 7.
     */
    private fun sumNumbers(list: List<Int>?): Int {
        var j = 0
        if (list != null && list.isNotEmpty()) {
            for (next in list) {
                j += next.toInt()
            }
        }
        return j
    }

    private fun hideLoading(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_progress).visibility = View.GONE
        // Cancels the animation saved by the last showLoading; if none was started, nothing is
        // cancelled.
        loadingAnimation?.cancel()
    }

    private fun showLoading(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_progress).visibility = View.VISIBLE

        // A new animation is loaded on each call and overwrites the saved reference.
        loadingAnimation = AnimationUtils.loadAnimation(view.context, R.anim.rotate_loading)
        view.findViewById<ImageView>(R.id.dialog_img).startAnimation(loadingAnimation)
    }

    /**
     * Confirm closes the braking help dialog; cancel does nothing here.
     */
    private class BrakingTipDismissListener : DialogFactory.DialogListener {

        override fun onCancel() {
        }

        override fun onConfirm(dialog: CustomDialog?, text: String?) {
            dialog?.dismiss()
        }
    }

    private fun bindReport(view: View, reportBean: DriveReportBean) {
        // A null or empty list is drawn as seven zero bars, so the chart always gets data.
        if (reportBean.high_speed == null || reportBean.high_speed?.isEmpty() != false) {
            requireView().findViewById<BarChartView>(R.id.speed_bar_view).setNumberList(listOf(0, 0, 0, 0, 0, 0, 0))
        } else {
            requireView().findViewById<BarChartView>(R.id.speed_bar_view).setNumberList(reportBean.high_speed)
        }

        if (reportBean.hard_brake == null || reportBean.hard_brake?.isEmpty() != false) {
            requireView().findViewById<BarChartView>(R.id.braking_bar_view).setNumberList(listOf(0, 0, 0, 0, 0, 0, 0))
        } else {
            requireView().findViewById<BarChartView>(R.id.braking_bar_view).setNumberList(reportBean.hard_brake)
        }

        view.findViewById<TextView>(R.id.text_count_number).text = reportBean.total_drives.toString()
        // The view with id text_braking_number shows total distance, because onViewCreated
        // relabels that slot as distance.
        view.findViewById<TextView>(R.id.text_braking_number).text = DriveUnitUtils.formatDistance(view.context, reportBean.total_distance)
        // Formatted speed followed by the upper-case speed unit, with nothing between them.
        view.findViewById<TextView>(R.id.text_speed_number).text = String.format("%s%s", DriveUnitUtils.formatSpeed(view.context, reportBean.top_speed), DriveUnitUtils.getSpeedUnitUpper(view.context))
    }

    private fun updateWeekControls(view: View) {
        // The left arrow's image follows getCanGoForward and the right arrow's follows
        // getCanGoBack; a null value leaves that arrow's image as it is.
        val flag = weekViewModel.getCanGoForward().value

        if (flag != null) {
            if (flag) {
                view.findViewById<ImageView>(R.id.image_left).setImageResource(R.drawable.ic_arrow_left_nor)
            } else {
                view.findViewById<ImageView>(R.id.image_left).setImageResource(R.drawable.ic_arrow_left_hide)
            }
        }
        val flag2 = weekViewModel.getCanGoBack().value
        if (flag2 != null) {
            if (flag2) {
                view.findViewById<ImageView>(R.id.image_right).setImageResource(R.drawable.ic_arrow_right_nor)
            } else {
                view.findViewById<ImageView>(R.id.image_right).setImageResource(R.drawable.ic_arrow_right_hide)
            }
        }
        view.findViewById<TextView>(R.id.text_week).text = weekViewModel.getWeekLabel(view.context)
    }

    fun isReportPending(): Boolean {
        return this.reportPending
    }

    fun setReportPending(pending: Boolean) {
        this.reportPending = pending
    }

    private fun tryUpdate() {
        // When not resumed, needsUpdate stays true, so the next onResume makes the request.
        if (needsUpdate && isResumed) {
            KLog.debug("tryUpdate")
            view?.let {
                // Cleared before requesting, so a second call, such as onResume right after the
                // week observer, doesn't fetch the same week twice.
                needsUpdate = false
                requestReport(it)
            }
        }
    }

    /**
     * Confirm closes the speed help dialog; cancel does nothing here.
     */
    private class SpeedTipDismissListener : DialogFactory.DialogListener {

        override fun onCancel() {
        }

        override fun onConfirm(dialog: CustomDialog?, text: String?) {
            dialog?.dismiss()
        }
    }
}

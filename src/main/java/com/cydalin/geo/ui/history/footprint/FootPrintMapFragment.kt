/*
 * Shows one circle member's location history for a single day on a map, in a scrollable list and
 * on a seekbar, and lets the user step between days. onCreate reads the circle and member ids,
 * finds the member in the shared circle view model, starts the history load and asks for
 * geofences. onViewCreated wires MapViewContainer, FootPrintListViewContainer and the seekbar
 * together, then turns each placesLiveData emission into an address list and a detail list and
 * pushes them to all three. Day changes go through requestByDay behind a membership check and a
 * date window, and they use the loading indicator that only exists after the delayed post in
 * onViewCreated has run.
 */
package com.cydalin.geo.ui.history.footprint

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import app.util.BackgroundExecutor
import app.util.DensityUtils

import com.google.android.gms.maps.SupportMapFragment
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.DriveRecordBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.BaseFullFragment
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.MapZoomController
import com.cydalin.geo.ui.geofence.GeofenceViewModel
import com.cydalin.geo.ui.history.HistoryTimelineBuilder
import com.cydalin.geo.ui.history.LoadingIndicator

import java.util.Calendar

import kotlin.Pair
import kotlin.math.abs

/**
 * Create it through newInstance so that onCreate finds the circle and member ids under the
 * argument keys it reads.
 */
class FootPrintMapFragment : BaseFullFragment() {

    /**
     * Scoped to this fragment's own viewModelStore, so its loaded days and start time are
     * discarded with the fragment.
     */
    private lateinit var historyViewModel: FootPrintViewModel

    private lateinit var handler: Handler

    /**
     * Stays null when the circle is not loaded yet or has no member whose uid matches memberId.
     */
    private var currentMember : CircleBean.Member? = null
    /**
     * The circle and geofence view models use the application instance as their store owner, so
     * they are shared with other screens.
     */
    private lateinit var circleViewModel: CircleViewModel
    private lateinit var geofenceViewModel: GeofenceViewModel
    /**
     * Built in onViewCreated, so it is null before that and callers use safe calls.
     */
    private var mapViewContainer : MapViewContainer? =  null

    /**
     * Assigned only inside the 20 ms delayed post in onViewCreated; any show or hide before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var progressDialogHelper: LoadingIndicator

    override fun getLayoutId(): Int {
        return R.layout.fragment_foot_print_new
    }


    private var circleId : String = ""

    private var memberId : String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument makes getString return null, and toString then yields the text
            // "null" rather than an empty string.
            circleId = it.getString("param").toString()
            memberId = it.getString("param2").toString()
        }

        circleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )
            .get(CircleViewModel::class.java)

        // Compares uids as strings; if several members match, the last one wins.
        circleViewModel.getCurCircleLive().value?.member?.forEach {
            if (it.uid.toString() == memberId) {
                currentMember = it
            }
        }

        historyViewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )
            .get(FootPrintViewModel::class.java)


        // The third argument is true only when the member's client_type is 3, and false when
        // currentMember is null.
        historyViewModel.loadHistory(circleId,memberId, currentMember?.client_type==3,  System.currentTimeMillis())
        handler = Handler(Looper.getMainLooper())


        geofenceViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )
            .get(GeofenceViewModel::class.java)

        // The result arrives through getGeofences, which is observed in onViewCreated to refresh
        // the list and reset the map.
        geofenceViewModel.requestGeofenceList(null)


    }



    /**
     * Fragment show and hide transactions do not recreate the view, so map settings are reapplied
     * each time the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            mapViewContainer?.applyMapSettings()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        initViews()

        // The container is the OnMapReadyCallback, so the map arrives asynchronously after
        // setMember and the listeners below are already set.
        mapViewContainer = MapViewContainer(this, view, historyViewModel)
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(mapViewContainer!!)

        // 设置地图显示联系人
        mapViewContainer?.setMember(currentMember)



        mapViewContainer?.let {
            //列表
            val itemsContainer = FootPrintListViewContainer(view,
                it,
                currentMember,
                circleViewModel,
                geofenceViewModel,
                object : FootPrintListViewContainer.FootPrintCallback {
                    // Fades the seekbar out as the list scrolls; with 40dp at density 2 the
                    // maximum is 80px, so offset 20 gives alpha 0.75 and offset 80 or more hides
                    // it. It comes back only if the seekbar is enabled.
                    override fun onScrollChanged(expanded: Boolean, offset: Int) {
                        if (historyViewModel.placesLiveData.value != null) {
                            val maxValue: Int =
                                DensityUtils.dp2px(getContext(), 40f)
                            view.findViewById<LinearLayout>(R.id.layout_seekbar)
                                .setAlpha((maxValue - offset).coerceAtLeast(0) / maxValue.toFloat())
                            if (view.findViewById<LinearLayout>(R.id.layout_seekbar).getAlpha() == 0.0f) {
                                view.findViewById<LinearLayout>(R.id.layout_seekbar)
                                    .setVisibility(View.INVISIBLE)
                            } else if (view.findViewById<SeekBar>(R.id.seekbar).isEnabled()) {
                                view.findViewById<LinearLayout>(R.id.layout_seekbar)
                                    .setVisibility(View.VISIBLE)
                            }
                        }
                    }

                    override fun onDateClick() {
                        this@FootPrintMapFragment.onDateClick()
                    }

                    override fun onPreviousDate() {
                        moveToPreviousDay()
                    }

                    override fun onNextDate() {
                        moveToNextDay()
                    }
                })

            // Map zoom events keep the list selection and the seekbar position in step with the
            // map.
            it.setCallback(CircleSelectionListener(itemsContainer, view, it))



            view.findViewById<SeekBar>(R.id.seekbar)
                .setOnSeekBarChangeListener(ProgressChangeListener(it))

            // The empty listener consumes taps on the seekbar strip so they do not fall through to
            // the views behind it.
            view.findViewById<LinearLayout>(R.id.layout_seekbar).setOnClickListener {
                //拦截
            }

            // Setting progress from code reports fromUser as false, so ProgressChangeListener
            // ignores it and the point has to be selected explicitly.
            view.findViewById<TextView>(R.id.text_start).setOnClickListener { _ ->

                view.findViewById<SeekBar>(R.id.seekbar).progress = 0

                it.selectPosition(view.findViewById<SeekBar>(R.id.seekbar).progress)


            }

            view.findViewById<TextView>(R.id.text_end).setOnClickListener { _ ->

                view.findViewById<SeekBar>(R.id.seekbar).progress = view.findViewById<SeekBar>(R.id.seekbar).max

                it.selectPosition(view.findViewById<SeekBar>(R.id.seekbar).progress)

            }


            historyViewModel.placesLiveData.observe(viewLifecycleOwner){ data ->

                val hisData = historyViewModel.driveData
                if (data != null) {
                    // The background block posts straight back to the main looper, so building the
                    // timeline and updating the views both run on the main thread.
                    BackgroundExecutor.runInBackground {
                        handler.post {


                            val member = currentMember
                            val pathAddress = ArrayList<TimePlace>()
                            val pathDetail = ArrayList<TimePlace>()

                            if (data.isNotEmpty() || hisData.drives.isNotEmpty()) {

                                // Members whose brand is "apple" get their timeline from
                                // collectDisplayEntries; all other members get it from
                                // collectAllSorted.
                                val sortedItems = if (member?.brand == "apple") {
                                    HistoryTimelineBuilder.collectDisplayEntries(data, hisData)
                                } else {
                                    HistoryTimelineBuilder.collectAllSorted(data, hisData)
                                }

                                // Index counts positions in the reversed order. A drive adds all
                                // its points to pathDetail, but its first point reaches
                                // pathAddress only at index 0 and its last point only at the final
                                // index. For [drive A, place P, drive B] pathAddress is A.first,
                                // P, B.last.
                                sortedItems.reversed().forEachIndexed { index, raw ->
                                    when (raw) {
                                        is TimePlace -> {
                                            pathAddress.add(raw)
                                            pathDetail.add(raw)
                                        }

                                        else -> {
                                            // Every entry that is not a TimePlace is assumed to be
                                            // a Pair of drive record and drive data.
                                            val drive = (raw as Pair<DriveRecordBean, DriveRecordDataBean>).second
                                            val path = drive.location
                                            // Drives with fewer than two points are skipped
                                            // entirely and add nothing to either list.
                                            if (path == null || path.size < 2) return@forEachIndexed
                                            //轨迹添加
                                            path.forEach {
                                                pathDetail.add(it.toTimePlace())
                                            }

                                            if (index == 0) {
                                                pathAddress.add(path.first().toTimePlace())
                                            }
                                            if (index == sortedItems.size - 1) {
                                                pathAddress.add(path.last().toTimePlace())
                                            }

                                        }
                                    }
                                }

                                //地图更新
                                it.setPlaces(pathAddress, pathDetail)

                                //列表更新
                                itemsContainer.updateList(pathAddress, pathDetail)

                                //进度
                                view.findViewById<SeekBar>(R.id.seekbar).max = pathDetail.size - 1
                                // Max was just set to pathDetail.size - 1, so progress indexes
                                // pathDetail directly; with a single point, max is 0 and the bar
                                // is disabled below.
                                view.findViewById<SeekBar>(R.id.seekbar).progress = 0
                                view.findViewById<SeekBar>(R.id.seekbar).isEnabled =
                                    pathDetail.size > 1


                                // The copy holds the same TimePlace objects as pathAddress, so
                                // addresses written in the background show up in the list after
                                // refreshItemsOnResume.
                                val pathList = ArrayList<TimePlace>()

                                pathList.addAll(pathAddress)

                                BackgroundExecutor.runInBackground {
                                    var shouldRefresh = false
                                    pathList.forEach {
                                        if (it.address.isNullOrEmpty()) {
                                            // getFullAddress takes longitude first, then latitude.
                                            it.address = LocationUploader.instance.getFullAddress(it.longitude, it.latitude);
                                            if (!it.address.isNullOrEmpty()) {
                                                shouldRefresh = true
                                            }
                                        }
                                    }


                                    // The list is redrawn and the map reset only when at least one
                                    // missing address was actually resolved.
                                    if (shouldRefresh) {
                                        handler.post {
                                            itemsContainer.refreshItemsOnResume()
                                            it.reset()
                                        }
                                    }
                                }


                            } else {

                                //地图更新
                                it.setPlaces(listOf(), listOf())

                                //列表更新
                                itemsContainer.updateList(listOf(), listOf())

                                //进度
                                view.findViewById<SeekBar>(R.id.seekbar).max = 0
                                view.findViewById<SeekBar>(R.id.seekbar).progress = 0
                                view.findViewById<SeekBar>(R.id.seekbar).isEnabled = false

                            }

                            // The seekbar strip is shown only when there are at least two detail
                            // points to scrub through.
                            if (view.findViewById<SeekBar>(R.id.seekbar).isEnabled) {
                                view.findViewById<LinearLayout>(R.id.layout_seekbar)
                                    .setVisibility(View.VISIBLE)
                            } else {
                                view.findViewById<LinearLayout>(R.id.layout_seekbar)
                                    .setVisibility(View.INVISIBLE)
                            }
                        }
                    }
                }

            }


            // A changed geofence list redraws the list and resets the map with the same data.
            geofenceViewModel!!.getGeofences().observe(viewLifecycleOwner) { data ->
                itemsContainer.refreshItems()
                it.reset()
            }

        }

        // The date label shows the week line only when the text contains "-", and each arrow dims
        // to 0.3 when a one-day step that way is not allowed.
        historyViewModel.startLiveData.observe(viewLifecycleOwner) {

            requireView().findViewById<TextView>(R.id.text_date)?.text = it
            if (it.contains("-")) {
                requireView().findViewById<TextView>(R.id.text_week)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.text_week)?.visibility = View.GONE
            }

            if (isRightAllowed(TIME_DAY_MS)) requireView().findViewById<ImageView>(R.id.image_date_right)?.alpha = 1f else requireView().findViewById<ImageView>(R.id.image_date_right)?.alpha = 0.3f
            if (isLeftAllowed(TIME_DAY_MS)) requireView().findViewById<ImageView>(R.id.image_date_left)?.alpha = 1f else requireView().findViewById<ImageView>(R.id.image_date_left)?.alpha = 0.3f
        }

        historyViewModel.endLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.text_week)?.text = it;
        }



        // The indicator is created here, so day navigation must not run before this post has
        // executed; it then loads today's history.
        handler.postDelayed({

            progressDialogHelper =
                LoadingIndicator(requireView().findViewById<LinearLayout>(R.id.layout_progress))

            progressDialogHelper.show()

            historyViewModel.requestByDay(System.currentTimeMillis()) {
                progressDialogHelper.hide()
            }

        }, 20)

    }

    /**
     * Allowed while the previous day's start is still later than 61 days before now. With
     * startTime at now minus 59 days the check passes; with now minus 60 days it fails.
     * Multiplying by 61L keeps the product in Long, since 61 × 86,400,000 exceeds Int's maximum.
     */
    private fun isLeftAllowed(dayMs: Int): Boolean {
        val curShowTime = historyViewModel.startTime
        return (curShowTime - dayMs) > (System.currentTimeMillis() - TIME_DAY_MS * 61L)
    }

    /**
     * Allowed only while the next day's start lies before the current time.
     */
    private fun isRightAllowed(dayMs: Int): Boolean {
        val curShowTime = historyViewModel.startTime
        return (curShowTime + dayMs) < System.currentTimeMillis()
    }


    /**
     * Integer division truncates, so a date 3.5 days away is reported as "3", and abs makes past
     * and future dates count the same way.
     */
    private fun logDateSelection(newMs: Long) {
        val diffDays = abs(System.currentTimeMillis() - newMs) / TIME_DAY_MS
        AnalyticsTracker.getInstance().trackEventParams("FootPrint_ClickDateDone", "record_distance", diffDays.toString())
    }

    /**
     * Returns true and shows the discount offer only when the circle is loaded, the account is not
     * a member and the circle has no VIP member. With no circle loaded, nothing is blocked.
     */
    private fun isVipRequired(): Boolean {
        val circle = circleViewModel.getCurCircleLive().value
        if (circle != null && !AccountManager.getInstance().isMember() && !circle.has_vip_member) {
            activity?.let {
                DiscountHelp.showDiscount(it) {
                    Intent(it, BillingActivity::class.java).apply {
                        putExtra("KEY_FROM", "Record")
                        it.startActivity(this)
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * The click event is tracked even when the membership check stops the move.
     */
    private fun moveToPreviousDay() {
        AnalyticsTracker.getInstance().trackEventParams("FootPrint_ClickDate")
        if (isVipRequired()) return
        if (isLeftAllowed(TIME_DAY_MS)) {
            val newMs = historyViewModel.startTime - TIME_DAY_MS
            logDateSelection(newMs)
            progressDialogHelper.show()
            historyViewModel.requestByDay(newMs) {
                progressDialogHelper.hide()
            }
        }
    }

    private fun moveToNextDay() {
        AnalyticsTracker.getInstance().trackEventParams("FootPrint_ClickDate")
        if (isVipRequired()) return
        if (isRightAllowed(TIME_DAY_MS)) {
            val newMs = historyViewModel.startTime + TIME_DAY_MS
            logDateSelection(newMs)
            progressDialogHelper.show()
            historyViewModel.requestByDay(newMs) {
                progressDialogHelper.hide()
            }
        }
    }

    /**
     * Opens the date picker only when the membership check does not block it.
     */
    private fun onDateClick() {
        if (isVipRequired()) return
        showDatePickerDialog()
    }

    /**
     * Inside apply, time already refers to the new TimePlace, so end_time equals the start time
     * and each drive point has zero duration.
     */
    private fun DriveRecordLocation.toTimePlace(): TimePlace {
        return TimePlace().apply {
            time = this@toTimePlace.time
            end_time = time
            latitude = this@toTimePlace.latitude
            longitude = this@toTimePlace.longitude
        }
    }


    private fun showDatePickerDialog() {
        AnalyticsTracker.getInstance().trackEventParams("FootPrint_ClickDate")

        val calendar = Calendar.getInstance().apply { timeInMillis = historyViewModel.startTime }
        val datePickerDialog = DatePickerDialog(
            requireView().findViewById<TextView>(R.id.text_date).context,
            { _, year, monthOfYear, dayOfMonth ->

                val selectedDateTime = Calendar.getInstance()
                selectedDateTime[Calendar.YEAR] = year
                selectedDateTime[Calendar.MONTH] = monthOfYear
                selectedDateTime[Calendar.DATE] = dayOfMonth

                logDateSelection(selectedDateTime.timeInMillis)

                progressDialogHelper.show()
                historyViewModel.requestByDay(selectedDateTime.timeInMillis) {
                    progressDialogHelper.hide()
                }
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DATE]
        )

        // The picker allows 60 days back, while the arrow buttons use the 61-day bound in
        // isLeftAllowed.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.datePicker.minDate = (System.currentTimeMillis() - (60L * TIME_DAY_MS))
        datePickerDialog.show()
    }





    /**
     * Moves the map selection during a user drag and again on release; progress set from code is
     * ignored because fromUser is false.
     */
    class ProgressChangeListener(private val mapViewContainer: MapViewContainer) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {
            if (fromUser) {
                mapViewContainer.selectPosition(seekBar!!.progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            mapViewContainer.selectPosition(seekBar!!.progress)
        }
    }

    /**
     * Receives map zoom events and mirrors the selected index onto the list and the seekbar.
     */
    class CircleSelectionListener(
        private val itemsContainer: FootPrintListViewContainer,
        private val view: View,
        private val mapViewContainer: MapViewContainer,
    ) :
        MapZoomController.ZoomCallback {
        override fun onZoom(index: Int, show: Boolean) {
            itemsContainer.setSelectedIndex(index, show)

            // Progress is written only when it differs; the change reports fromUser as false, so
            // it does not loop back into selectPosition.
            if (view.findViewById<SeekBar>(R.id.seekbar).progress != mapViewContainer.getSelectedPosition()) {
                view.findViewById<SeekBar>(R.id.seekbar).progress = mapViewContainer.getSelectedPosition()
            }
        }
    }





    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        /**
         * The argument keys "param" and "param2" must match the ones read in onCreate.
         */
        fun newInstance(circleId: String, memberId: String) =
            FootPrintMapFragment().apply {
                arguments = Bundle().apply {
                    putString("param", circleId)
                    putString("param2", memberId)
                }
            }
    }


}

/**
 * 86,400,000 fits in an Int, and callers multiply it by Long values such as 60L and 61L before any
 * product could overflow.
 */
private const val TIME_DAY_MS = 1000 * 60 * 60 * 24

/*
 * Shows one circle member's location history for a single day as a map plus a place list, with
 * arrows and a date picker to move between days. onCreate reads the circle and member ids from the
 * arguments, picks out the member from the application-wide CircleViewModel and hands the ids to a
 * fragment-scoped HistoryViewModel. Every day change goes through HistoryViewModel.loadHistory
 * under a loading dialog. The resulting dateLiveData, timeLiveData and placesLiveData observers
 * then update the header, map and list. Day changes are reachable only when
 * redirectToBillingIfNeeded returns false.
 */
package com.cydalin.geo.ui.history.old

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.util.BackgroundExecutor
import com.google.android.gms.maps.SupportMapFragment
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.BaseFullFragment
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.circle.MapZoomController
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import image.AvatarLoader
import java.util.Calendar
import kotlin.math.abs

class HistoryMapFragmentOld : BaseFullFragment() {
    private var param1: String = ""
    private var memberUid: String = ""
    private var member: CircleBean.Member? = null
    private lateinit var circleViewModel: CircleViewModel
    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var handler: Handler

    override fun getLayoutId(): Int {
        return R.layout.fragment_history_maps_old
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If a key is absent, getString returns null and toString turns it into the text
            // "null", so the fields are never empty after this point.
            param1 = requireArguments().getString(ARG_PARAM1).toString()
            memberUid = requireArguments().getString(ARG_PARAM2).toString()
        }
        // Scoped to the application rather than this fragment, so curCircleLive holds the circle
        // already loaded by other screens.
        circleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        ).get(CircleViewModel::class.java)
        circleViewModel.curCircleLive.value?.let {
            // If several members share the uid, the last one in the list is kept.
            it.member?.forEach { member ->
                if (member.uid.toString() == memberUid) {
                    this.member = member
                }
            }
        }
        historyViewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        ).get(HistoryViewModel::class.java)
        // Must run before any loadHistory call, which happens in onViewCreated.
        historyViewModel.setIds(param1, memberUid)
        val looper: Looper = Looper.getMainLooper()
        // Lets the background address lookup below post its list refresh back to the main thread.
        handler = Handler(looper)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar()
        back()
        getLoadingDialog().show()
        historyViewModel.loadHistory(System.currentTimeMillis()) {
            getLoadingDialog().dismiss()
        }
        member?.let {
            requireView().findViewById<TextView>(R.id.text_name).text = it.username
            AvatarLoader.loadAvatar(
                requireView().findViewById<ImageView>(R.id.image_avatar).context,
                it.avatar,
                it.username,
                requireView().findViewById<ImageView>(R.id.image_avatar)
            )
        }

        historyViewModel.dateLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.text_date).text = it
            // Presumably a full date string containing "-" shows the week label, and any other
            // text hides it.
            if (it.contains("-")) {
                requireView().findViewById<TextView>(R.id.text_week)
                    .setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<TextView>(R.id.text_week).setVisibility(View.GONE)
            }
            // Dims an arrow to 0.3 alpha when that step is not allowed; the click listeners check
            // the same condition again.
            if (canStepForward(oneDay)) {
                requireView().findViewById<ImageView>(R.id.image_date_right).alpha = 1.0f
            } else {
                requireView().findViewById<ImageView>(R.id.image_date_right).alpha = 0.3f
            }

            if (canStepBack(oneDay)) {
                requireView().findViewById<ImageView>(R.id.image_date_left).alpha = 1.0f
            } else {
                requireView().findViewById<ImageView>(R.id.image_date_left).alpha = 0.3f
            }
        }
        historyViewModel.timeLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.text_week).text = it
        }

        requireView().findViewById<ImageView>(R.id.image_date_right).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("RecordPageDate")
            if (!redirectToBillingIfNeeded()) {
                // Each arrow step moves the start time by exactly 86,400,000 ms, with no calendar
                // adjustment.
                if (canStepForward(oneDay)) {
                    val newTime = historyViewModel.getStartTime() + oneDay
                    reportDateChange(newTime)
                    getLoadingDialog().show()
                    historyViewModel.loadHistory(newTime) {
                        getLoadingDialog().dismiss()
                    }
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.image_date_left).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("RecordPageDate")
            if (!redirectToBillingIfNeeded()) {
                if (canStepBack(oneDay)) {
                    val newTime = historyViewModel.getStartTime() - oneDay
                    reportDateChange(newTime)
                    getLoadingDialog().show()
                    historyViewModel.loadHistory(newTime) {
                        getLoadingDialog().dismiss()
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.text_date).setOnClickListener {
            if (!redirectToBillingIfNeeded()) {
                showDatePickerDialog()
            }
        }

        requireView().findViewById<TextView>(R.id.text_week).setOnClickListener {
            if (!redirectToBillingIfNeeded()) {
                showDatePickerDialog()
            }
        }

        // Acts as the map-ready callback, so places shown before the map loads depend on how the
        // controller buffers them.
        val mapController = HistoryMapController(this, view, historyViewModel)
        val supportMapFragmentNew: SupportMapFragment? =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        supportMapFragmentNew?.getMapAsync(mapController)
        val historyListViewContainer = HistoryListViewContainer(this, view, mapController)
        val settingMap =
            MapTypeDialog(requireView().findViewById<ShadowLayout>(R.id.image_map_type)) {
                // Reapplies the map type whenever the dialog reports a change.
                mapController.applyMapSettings()
            }
        historyViewModel.placesLiveData.observe(viewLifecycleOwner) {
            val merger = PlaceMerger()
            val placeList = merger.mergePlaces(it as List<TimePlace>)
            var needUpdate = false
            placeList.forEach { place ->
                needUpdate = place.address.isNullOrEmpty()
                if (needUpdate) {
                    place.address =
                        LocationUploader.getInstance().lookupAddress(place.longitude, place.latitude)
                }
            }

            val asyncPlaceList = ArrayList<TimePlace>()
            // A new list holding the same TimePlace objects, so addresses written in the
            // background appear in the shown list once it is refreshed.
            asyncPlaceList.addAll(placeList)
            // Resolve still missing addresses off the main thread, then refresh the list
            BackgroundExecutor.runInBackground {
                var asyncNeedUpdate = false
                asyncPlaceList.forEach { place ->
                    if (place.address.isNullOrEmpty()) {
                        val fullAddress = LocationUploader.getInstance().getFullAddress(
                            place.longitude,
                            place.latitude
                        )
                        place.address = fullAddress
                        // A refresh is posted only when at least one lookup returned a non-empty
                        // address.
                        if (!fullAddress.isNullOrEmpty()) {
                            asyncNeedUpdate = true
                        }
                    }
                }
                if (asyncNeedUpdate) {
                    handler.post {
                        historyListViewContainer.refresh()
                    }
                }
            }
            mapController.showPlaces(placeList)
            val nowTime = System.currentTimeMillis()
            historyListViewContainer.setPlaceList(
                placeList,
                historyViewModel.getStartTime() < System.currentTimeMillis() && historyViewModel.getStartTime() > nowTime - 30L * oneDay
            )
        }
        // Zoom events from the map are forwarded to the list so it can mark the matching place.
        mapController.setCallback(ContainerCallback(historyListViewContainer))

        requireView().findViewById<ShadowLayout>(R.id.image_location_reset).setOnClickListener {
            mapController.resetCamera()
        }
    }

    override fun onDestroyView() {
        // Only calls super; the view lookups above all go through requireView, so nothing is held
        // here.
        super.onDestroyView()
    }

    private fun canStepBack(oneDay: Int): Boolean {
        // Allows a step back only while the new start stays inside a 31-day window from now. For
        // example, a start 30.5 days ago minus one day gives 31.5 days ago, which is refused.
        return historyViewModel.getStartTime() - oneDay > System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 31
    }

    private fun canStepForward(oneDay: Int): Boolean {
        // Refuses a step forward when the next day would start in the future. For example, a start
        // 20 hours ago plus 24 hours lands 4 hours ahead, so the step is refused.
        return historyViewModel.getStartTime() + oneDay < System.currentTimeMillis()
    }

    /**
     * Static nested class with no reference to the fragment; it only passes zoom level and origin
     * to the container.
     */
    class ContainerCallback(private val container: HistoryListViewContainer) :
        MapZoomController.ZoomCallback {
        override fun onZoom(zoom: Int, userInvoke: Boolean) {
            container.onSelect(zoom, userInvoke)
        }
    }

    private fun reportDateChange(newTime: Long) {
        // Whole days between now and the chosen time, truncated. For example, 36 hours gives 1,
        // and both past and future count as positive.
        val diff = abs(System.currentTimeMillis() - newTime) / (1000 * 60 * 60 * 24)
        AnalyticsTracker.getInstance()
            .trackEventParams("RecordPageDateDone", "record_distance", "$diff")
    }

    private fun redirectToBillingIfNeeded(): Boolean {
        circleViewModel.curCircleLive.value?.let {
            // Billing opens only when the account is not a member and the current circle has no
            // VIP member. With no circle loaded, the check falls through to false.
            if (!AccountManager.getInstanceHolder().isMember && !it.has_vip_member) {
                val intent = Intent(requireContext(), BillingActivity::class.java)
                intent.putExtra("KEY_FROM", "Record")
                startActivity(intent)
                // True tells the caller the tap was consumed and the date must not change.
                return true
            }
        }
        return false
    }

    private fun showDatePickerDialog() {
        AnalyticsTracker.getInstance().trackEventParams("RecordPageDate")
        val calendar = Calendar.getInstance()
        // The picker opens on the currently loaded day.
        calendar.timeInMillis = historyViewModel.getStartTime()
        val datepicker = DatePickerDialog(
            requireView().findViewById<TextView>(R.id.text_date).context,
            { picker, year, month, day ->
                val cal = Calendar.getInstance()
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DAY_OF_MONTH, day)
                reportDateChange(cal.timeInMillis)
                getLoadingDialog().show()
                historyViewModel.loadHistory(cal.timeInMillis) {
                    getLoadingDialog().dismiss()
                }
            }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE]
        )
        datepicker.datePicker.maxDate = System.currentTimeMillis()
        // The picker allows the last 30 days, while canStepBack allows 31, so the arrow can reach
        // one day the picker cannot.
        datepicker.datePicker.minDate = System.currentTimeMillis() - 30L * oneDay
        datepicker.show()
    }

    companion object {
        private const val ARG_PARAM1 = "param"
        private const val ARG_PARAM2 = "param2"

        /**
         * 86,400,000 ms fits in Int; multiply it by a Long when scaling to many days.
         */
        private const val oneDay: Int = 24 * 60 * 60 * 1000
    }
}

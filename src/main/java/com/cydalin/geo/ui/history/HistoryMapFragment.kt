/*
 * Shows one circle member's location history as a full-screen map above a timeline list of stays,
 * trips, date headers and one optional trailing row. onCreate reads the circle and member ids from
 * the arguments, finds the member in the shared CircleViewModel, and points a fragment-scoped
 * HistoryReportViewModel at a window of one day for non-VIP users or sixty days otherwise. Results
 * reach ItemAdapter.setDriveData through the view model's live data. setDriveData groups them by
 * date in a BackgroundExecutor task and posts the rows back through a main-looper handler. Binding
 * a row at or beyond the previous end asks for another page. Missing addresses are tried with
 * lookupAddress first, then with getFullAddress in a background task whose result is applied only
 * while the TextView's tag still matches. Expanded trip rows create DriveTrackMapController
 * instances that onDestroy destroys together.
 */
package com.cydalin.geo.ui.history

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.core.network.bean.ActivityEnum
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.DriveBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.core.network.bean.GeofenceBean
import com.cydalin.geo.core.network.bean.StillRecordBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.BaseFullFragment
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.MemberInfoHelper
import com.cydalin.geo.ui.circle.RelativeTimeFormatter
import com.cydalin.geo.ui.circle.MapNavigationHelper
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.geofence.GeofenceAddActivity
import com.cydalin.geo.ui.geofence.GeofenceTypeActivity
import com.cydalin.geo.ui.geofence.GeofenceViewModel
import com.cydalin.geo.ui.safety.DriveDetailActivity
import com.cydalin.geo.ui.safety.DriveTrackMapController
import com.cydalin.geo.ui.safety.DriveUnitUtils
import com.cydalin.geo.ui.set.LocationError
import com.cydalin.geo.ui.widget.BatteryView
import com.cydalin.geo.ui.widget.CoverRecyclerView
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import app.json.CipherManager
import image.AvatarLoader
import app.util.BackgroundExecutor
import app.util.DateUtils
import app.util.DateUtils2
import app.util.DensityUtils
import app.util.PrefsStore
import app.log.KLog
import com.gyf.immersionbar.ImmersionBar
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import kotlin.jvm.internal.Ref

/**
 * A simple [Fragment] subclass.
 * Use the [HistoryMapFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HistoryMapFragment : BaseFullFragment() {
    /**
     * Circle id taken from the ARG_PARAM1 argument. It stays empty when the fragment has no
     * arguments, and it is passed to both the history query and CipherManager.
     */
    private var circleId: String = ""
    private var memberId: String = ""
    /**
     * The member whose history is shown, matched by uid in onCreate. It stays null when the
     * current circle holds no member with that uid, and the header row then stops binding after
     * its map buttons.
     */
    private var member: CircleBean.Member? = null
    /**
     * Main-looper handler that the background address lookups use to post results back, so
     * TextViews are only touched on the main thread.
     */
    private lateinit var handler: Handler
    /**
     * Local copy of the geofence list. The observer in onViewCreated replaces it wholesale and
     * then rebinds every adapter row.
     */
    private val geofences = mutableListOf<GeofenceBean>()
    private lateinit var geofenceViewModel: GeofenceViewModel
    private lateinit var circleViewModel: CircleViewModel
    /**
     * True when CipherManager returns a non-empty key for this circle. It is only forwarded to
     * MemberInfoHelper.getAddressText when the header is bound.
     */
    private var hasKey = false

    /**
     * Set once the first reload callback has run. Before that, onResume skips the geofence refresh
     * and checkLoginState does nothing.
     */
    private var dataLoaded: Boolean = false
    /**
     * True when the last reload reported failure; checkLoginState then shows the retry dialog.
     */
    private var pendingDialog: Boolean = false

    /**
     * Scoped to this fragment's own viewModelStore, so each fragment instance keeps its own query
     * state. The circle and geofence view models are instead scoped to MainApplication and shared.
     */
    private lateinit var historyViewModel: HistoryReportViewModel

    /**
     * Order matters here: the circle view model must be set before getQueryStartTime runs, because
     * the VIP check inside it reads curCircleLive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            circleId = requireArguments().getString(ARG_PARAM1).toString()
            memberId = requireArguments().getString(ARG_PARAM2).toString()

            // circleId must be a numeric string for toInt(); hasKey only records whether the
            // returned key is non-empty.
            val key = CipherManager.getInstance().getCircleKey(circleId.toInt())
            hasKey = key.isNotEmpty()
        }
        // Using MainApplication as the ViewModelStoreOwner returns the same CircleViewModel
        // instance to every caller that uses that owner.
        val circleViewModel =
            ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application))[CircleViewModel::class.java]

        this.circleViewModel = circleViewModel
        // Scans every member of the current circle and keeps the last one whose uid string equals
        // memberId. If curCircleLive has no value yet, member stays null.
        circleViewModel.curCircleLive.value?.member?.forEach {
            if (it.uid.toString() == memberId) {
                member = it
            }
        }

        // Created before setup is called so that requestData in onViewCreated finds the view model
        // already configured.
        this.historyViewModel = ViewModelProvider(
            this.viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )[HistoryReportViewModel::class.java]

        // The start time is fixed by the VIP state at creation. onStart calls setup again if that
        // state later changes from non-VIP to VIP.
        historyViewModel.setup(circleId, memberId, getQueryStartTime())

        handler = Handler(Looper.getMainLooper())

        // Shared geofence view model. Its list feeds the observer below, and findFenceContaining
        // labels stay rows.
        val mViewModel =
            ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application))[GeofenceViewModel::class.java]
        this.geofenceViewModel = mViewModel
    }

    /**
     * Destroys every DriveTrackMapController created while binding expanded trip rows; controllers
     * are only added to mapContainers and are never removed earlier.
     */
    override fun onDestroy() {
        super.onDestroy()
        KLog.info("onDestroy")
        mapContainers.forEach {
            it.destroy()
        }
    }

    /**
     * Reapplies the map settings each time the fragment is shown again. Hiding it, or a null
     * mapContainer before onViewCreated, does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            mapContainer?.applyMapSettings()
        }
    }

    companion object {
        /**
         * Argument keys for the circle id and the member id, used by both newInstance and
         * onCreate.
         */
        private const val ARG_PARAM1 = "param"
        private const val ARG_PARAM2 = "param2"

        /**
         * Taken from the companion object's class, so the value is its simple name "Companion".
         * Every KLog call that passes getTag2() uses it.
         */
        private var logTag: String = Companion::class.java.simpleName

        /**
         * Packs both ids into the arguments bundle; onCreate reads them back under the same keys.
         */
        fun newInstance(circleId: String, memberId: String): HistoryMapFragment {
            val fragment = HistoryMapFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, circleId)
            args.putString(ARG_PARAM2, memberId)
            fragment.arguments = args
            return fragment
        }

        fun getTag2(): String {
            return logTag
        }

    }

    /**
     * Returns true when the user counts as non-VIP: a current circle exists, the account is not a
     * member, and the circle has no VIP member. With a null current circle it returns false, so
     * callers treat that case as VIP. The discount page is shown only when showDiscount is true
     * and an activity is attached, and its callback opens billing.
     */
    private fun checkVipAndShowDiscount(showDiscount: Boolean = true): Boolean {
        val accountManager = AccountManager.getInstanceHolder()

        val curCircle = circleViewModel.curCircleLive.value
        if (curCircle != null && !accountManager.isMember() && !curCircle.has_vip_member) {
            if (showDiscount) {
                // 如果没有VIP信息，显示折扣页
                activity?.let { act ->
                    DiscountHelp.showDiscount(act) {
                        openBillingActivity(act)
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Opens the subscription page with the source extra set to "Record".
     */
    private fun openBillingActivity(activity: FragmentActivity) {
        // 跳转到订阅页
        val intent = Intent(activity, BillingActivity::class.java)
        intent.putExtra("KEY_FROM", "Record")
        activity.startActivity(intent)
    }

    /**
     * Query window in milliseconds: non-VIP users get 1 × 86,400,000 ms (one day) before now,
     * others get 60 × 86,400,000 = 5,184,000,000 ms. The trailing L keeps the larger product in
     * Long range.
     */
    private fun getQueryStartTime(): Long {
        if (checkVipAndShowDiscount(false)) {
            return System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000L
        }
        return System.currentTimeMillis() - 60 * 24 * 60 * 60 * 1000L
    }

    /**
     * The inverse of the silent VIP check, so it shares the same rule that a missing current
     * circle counts as VIP.
     */
    private fun isVip() = !checkVipAndShowDiscount(false)

    /**
     * VIP state seen at the last onStart or onViewCreated. It starts true, so nothing reloads
     * until a non-VIP state has been recorded.
     */
    private var wasUnlocked: Boolean = true
    /**
     * Reloads only on a change from non-VIP to VIP. For example, returning from the billing page
     * after subscribing widens the window from one day to sixty and fetches again. A change from
     * VIP to non-VIP only updates the flag.
     */
    override fun onStart() {
        super.onStart()
        if (!wasUnlocked) {
            if (isVip()) {
                // 无订阅状态变化为订阅
                historyViewModel.setup(circleId, memberId, getQueryStartTime())
                requestData()
            }
        }
        wasUnlocked = isVip()
    }

    /**
     * Refreshes geofences on later resumes, so stay rows can pick up places added on another
     * screen. The first request is already made in onViewCreated, and this one waits until data
     * has loaded once.
     */
    override fun onResume() {
        super.onResume()
        if (dataLoaded) {
            geofenceViewModel.requestGeofenceList(null)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_history_maps
    }

    /**
     * Transparent status bar with dark icons, which fits the full-screen map layout.
     */
    private fun initStatusBar() = ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true, 0.2f).init()

    private lateinit var progressViewHelper: LoadingIndicator

    private lateinit var adapter: ItemAdapter

    private lateinit var footPrintStore: PrefsStore

    /**
     * The steps run in a fixed order. The progress indicator must exist before requestData shows
     * it, and the adapter must exist before the map holder is attached and the observers can
     * deliver data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wraps the layout_progress container. requestData shows it, and checkLoginState and
        // loadMoreDone hide it.
        progressViewHelper = LoadingIndicator(findCachedViewById(R.id.layout_progress) as LinearLayout)
        initStatusBar()
        // Sizes the status_view spacer to the status bar height, so content starts below the bar.
        adapterStatusBarHeight(view.findViewById<View>(R.id.status_view))

        footPrintStore = PrefsStore(view.context, "foot_print")
        (findCachedViewById(R.id.map_back) as ImageView?)?.setOnClickListener(::onMapBackClick)
        (findCachedViewById(R.id.drawer_recycle_view) as CoverRecyclerView).layoutManager = LinearLayoutManager(view.context)
        // One adapter instance serves the drawer list for this view's lifetime.
        adapter = ItemAdapter().also { (findCachedViewById(R.id.drawer_recycle_view) as CoverRecyclerView).adapter = it }
        (findCachedViewById(R.id.drawer_recycle_view) as CoverRecyclerView).itemAnimator = null
        (findCachedViewById(R.id.drawer_recycle_view) as CoverRecyclerView).setDoTouchEvent(object : CoverRecyclerView.TouchInterceptor {
            override fun intercept(ev: MotionEvent): Boolean {
                if (ev == null) return true
                return !isTouchInside(findCachedViewById(R.id.touch_view), ev.rawX.toInt(), ev.rawY.toInt())
            }
        })
        // Set before the map holder exists, so the header row can already show the member's name
        // and avatar.
        member?.let { adapter.setMember(it) }
        // A single HistoryMemberHolder serves as the map callback and backs the header buttons for
        // reset, map type and settings.
        mapContainer = HistoryMemberHolder(this, view, member)

        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(mapContainer)
        // attachMapView also rebinds row 0, so the header's map-type and reset buttons act on this
        // holder.
        adapter.attachMapView(mapContainer!!)

        // Each geofence emission replaces the local list and rebinds all rows, which lets stay
        // rows re-run findFenceContaining.
        geofenceViewModel.getGeofences().observe(viewLifecycleOwner) {
            this.geofences.clear()
            geofences.addAll(it)
            adapter.notifyDataSetChanged()
        }
        // Initial geofence fetch; onResume only repeats it after data has loaded.
        geofenceViewModel.requestGeofenceList(null)

        // Each history emission forwards the record and timeline to the adapter. The last page is
        // signalled when nextPage is empty.
        historyViewModel.liveData.observe(viewLifecycleOwner) {
            this@HistoryMapFragment.timePlaces = it
            this@HistoryMapFragment.driveBean = historyViewModel.driveBean
            adapter.setDriveData(driveBean, timePlaces, historyViewModel.nextPage.isEmpty())

            // setDriveData rebuilds rows only when both values are non-null. This extra refresh
            // still redraws the header and trailing row when the timeline is null or empty.
            if (timePlaces?.isNotEmpty() != true) {
                adapter.notifyDataSetChanged()
            }
        }
        // First load. It shows the progress view, and the reload callback hides it again through
        // checkLoginState.
        requestData()

        // Records the current VIP state so that the next onStart can detect an upgrade.
        wasUnlocked = isVip()
    }

    /**
     * Latest timeline and drive record delivered by the view model. The adapter receives them
     * directly, and these fields only hold the most recent values.
     */
    private var timePlaces: List<TimePlace>? = null
    private var driveBean: DriveBean? = null

    /**
     * Adapter position layout: position 0 is always the member header, positions 1..items.size map
     * to items[position - 1], and one trailing row follows when hasSubscribeItem is set. For
     * example, with 5 items and the flag set there are 7 rows, and position 6 is the trailing row.
     */
    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Once set, this flag is never cleared. Whether the trailing row is drawn as a subscribe
         * prompt or as an earlier-date row is decided at bind time from the VIP check.
         */
        private var hasSubscribeItem = false
        /**
         * Fixed view types: 1000 for the subscribe row, 100 for the earlier-date row and 3000 for
         * the member header. Item rows use their own type value, with -1 for date headers.
         */
        private val subscribeViewType = 1000

        private val moreViewType = 100
        private val memberViewType = 3000
        /**
         * Rows built by HistoryTimelineBuilder.groupByDate. Date headers have type -1, and the
         * other rows carry an activity type plus an optional header and detail.
         */
        private val items = mutableListOf<HistoryTimelineBuilder.DriveRecordItem>()

        /**
         * Maps each view type to a layout and holder class. Any type not matched by the branches,
         * for example the vehicle activity type, gets the drive layout and DriveItemViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder

            when (viewType) {
                memberViewType -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_header, parent, false)
                    viewHolder = MemberViewHolder(view)
                }

                -1 -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_list_header, parent, false)
                    viewHolder = HeaderViewHolder(view)
                }

                ActivityEnum.ON_BICYCLE.value -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_bicycle, parent, false)
                    viewHolder = BicycleItemViewHolder(view)
                }

                ActivityEnum.RUNNING.value, ActivityEnum.WALKING.value -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_foot, parent, false)
                    viewHolder = FootItemViewHolder(view)
                }

                ActivityEnum.STILL.value -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_still, parent, false)
                    viewHolder = StillItemViewHolder(view)
                }

                ActivityEnum.UNKNOWN.value -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_unkown, parent, false)
                    viewHolder = UnknownItemViewHolder(view)
                }

                subscribeViewType -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_subscribe, parent, false)
                    viewHolder = SubscribeItemViewHolder(view)
                }

                moreViewType -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_more, parent, false)
                    viewHolder = MoreDateViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_drive, parent, false)
                    viewHolder = DriveItemViewHolder(view)
                }
            }

            return viewHolder
        }

        /**
         * Set by attachMapView. The header's reset and map-type callbacks use it, so it must be
         * attached before those buttons are tapped.
         */
        lateinit var mapView: HistoryMemberHolder

        fun attachMapView(mapView: HistoryMemberHolder) {
            this.mapView = mapView
            notifyItemChanged(0)
        }

        /**
         * Member shown in the header row. It may be null, in which case binding of row 0 stops
         * early.
         */
        private var displayMember: CircleBean.Member? = null

        fun setMember(member: CircleBean.Member?) {
            this.displayMember = member
            this.notifyItemChanged(0)
        }

        /**
         * Main-looper handler the background grouping task posts its rebuilt rows to, because
         * items and notifications must change on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * preCount is read before any change so that the posted block can compute how many rows
         * the new data adds. The grouping runs in a BackgroundExecutor task, and only the posted
         * block touches items.
         */
        fun setDriveData(bean: DriveBean?, timePlaces: List<TimePlace>?, noMore: Boolean) {
            val preCount = itemCount
            // This flag is set here or together with the rebuilt items and never cleared, so the
            // trailing row stays after the last page arrives.
            if (noMore && (bean == null || timePlaces == null)) {
                hasSubscribeItem = true
                notifyDataSetChanged()
            }

            // With a null record or timeline nothing is rebuilt here.
            if (bean != null && timePlaces != null) {

                BackgroundExecutor.runInBackground {
                    try {
                        // Groups the timeline into rows for each date, each group led by a date
                        // header row of type -1.
                        val list = HistoryTimelineBuilder.groupByDate(timePlaces, bean)
                        val newDataList = mutableListOf<HistoryTimelineBuilder.DriveRecordItem>()

                        // Collects the date header rows. Their count is the number of days in the
                        // data, which drives both the non-VIP cut-off and the analytics value.
                        val list2 = arrayListOf<HistoryTimelineBuilder.DriveRecordItem>()
                        for (item in list) {
                            if (item.type == -1)
                                list2.add(item)
                        }
                        // A non-VIP user with two or more days keeps only the rows up to, but not
                        // including, the second date header. For example, [H1, a, b, H2, c]
                        // becomes [H1, a, b]. With a single day everything is kept.
                        if (list2.size >= 2) {
                            if (checkVipAndShowDiscount(false)) {
                                // 处理多天不是vip的状态逻辑
                                var hasAdded = false
                                for (item: HistoryTimelineBuilder.DriveRecordItem in list) {
                                    if (item.type == -1 && hasAdded) break
                                    newDataList.add(item)
                                    hasAdded = true
                                }
                            } else {
                                newDataList.addAll(list)
                            }
                        } else {
                            newDataList.addAll(list)
                        }

                        // Replaces the rows wholesale on the main thread. Later pages therefore
                        // arrive as the full regrouped list, not as a delta.
                        handler.post {
                            this.items.clear()
                            this.items.addAll(newDataList)
                            if (noMore)
                                hasSubscribeItem = true

                            KLog.info("preCount=$preCount itemCount=${this.itemCount}")

                            // Uses the difference in row count to choose the notification. For
                            // example, going from preCount 1 (header only) to 1 + 12 + 1 = 14 rows
                            // inserts 13 rows at position 1. An equal count refreshes only the
                            // last row, and a smaller count refreshes everything.
                            val preDataCount = this.itemCount - preCount
                            // Remembers the count from before this update. onBindViewHolder
                            // requests another page for any position at or beyond it.
                            lastCount = preCount

                            if (preDataCount == 0) {
                                if (preCount > 0) {
                                    this.notifyItemChanged(this.itemCount - 1)
                                }
                            } else if (preDataCount > 0) {
                                this.notifyItemRangeInserted(preCount, preDataCount)
                            } else {
                                this.notifyDataSetChanged()
                            }
                        }
                        // Reports the number of days loaded, tagged "Me" when the viewed member is
                        // the signed-in account and "Others" otherwise; memberId must be numeric
                        // for toInt().
                        if (AccountManager.getInstanceHolder()
                                .getMemberId() == memberId.toInt()
                        ) {
                            AnalyticsTracker.getInstance().trackEventParams(
                                "RecordPage",
                                "person_type",
                                "Me",
                                "history_day",
                                "${list2.size}")
                        } else {
                            AnalyticsTracker.getInstance().trackEventParams(
                                "RecordPage",
                                "person_type",
                                "Others",
                                "history_day",
                                "${list2.size}")
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Both dashed date strings are computed once, when the adapter is built, and are then
         * compared with the header names.
         */
        private val todayDate = DateUtils.formatDashedDate(System.currentTimeMillis())
        private val yesterdayDate = DateUtils.formatDashedDate(DateUtils.yesterdayStartMillis())


        /**
         * A date string equal to today's or yesterday's gets a fixed label. Any other date is
         * formatted from the millisecond time, so a header named with today's dashed date shows
         * R.string.earlier_today.
         */
        fun formatDateLabel(strDate: String, time: Long): String {
            if (todayDate == strDate) {//今天
                return getString(R.string.earlier_today)
            }
            if (yesterdayDate == strDate) {//昨天
                return getString(R.string.yesterday)
            }
            return DateUtils.formatDateLabel(time)
        }

        /**
         * For example, with 3 items the positions map as follows: 0 → 3000, 1..3 →
         * items[0..2].type, and 4 → 1000 for non-VIP users or 100 for VIP users.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0)
                return memberViewType

            if (position <= items.size)
                return items[position - 1].type

            if (checkVipAndShowDiscount(false))
                return subscribeViewType

            return moreViewType
        }

        /**
         * Both branches give 1 + items.size + trailing. With no items the result is 1 or 2, so the
         * header always shows.
         */
        override fun getItemCount(): Int {
            if (items.size <= 0) {
                return 1 + if (hasSubscribeItem) 1 else 0
            }
            return 1 + items.size + if (hasSubscribeItem) 1 else 0
        }

        /**
         * Binding any position at or beyond lastCount, or the last row, requests the next page.
         * For example, after rows grew from 1 to 14, binding position 1 already triggers loadMore.
         * What loadMore does with repeated calls is up to the view model.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, originItemPosition: Int) {
            if (originItemPosition >= lastCount || originItemPosition == this.itemCount - 1) {
                // 上次加载的最后一个或者将要加载最后一个，加载更多数据
                historyViewModel.loadMore {
                    loadMoreDone()
                }
            }

            // 如果开始加载后，滚动到底
            if (originItemPosition != 0) {
                // The progress view is shown only for the last row, and only while a load is
                // running with a further page still expected.
                if (originItemPosition == itemCount - 1) {
                    // 如果已经最后一个item
                    if (historyViewModel.isLoading) {
                        if (historyViewModel.nextPage.isNotEmpty()) progressViewHelper.show()
                    }
                }
            }

            try {
                // Index into items for positions after the header. It is -1 for the header row
                // itself.
                val itemPosition = originItemPosition - 1
                if (holder is MemberViewHolder) {
                    // The header's buttons are wired on every bind, before the null check, so
                    // reset and map type work even without a member.
                    holder.itemView.findViewById<ShadowLayout>(R.id.image_location_reset)
                        .setOnClickListener(::onLocationResetClick)
                    val mapTypeBtn =
                        holder.itemView.findViewById<ShadowLayout>(R.id.image_map_type)
                    MapTypeDialog(mapTypeBtn) {
                        mapView.applyMapSettings()
                    }

                    // Leaving here skips the name, address, time and battery views when no member
                    // is set.
                    displayMember ?: return
                    holder.itemView.findViewById<ShadowLayout>(R.id.image_nav)
                        .setOnClickListener(::onNavClick)
                    holder.itemView.findViewById<TextView>(R.id.text_name).text =
                        displayMember!!.username
                    AvatarLoader.load(holder.itemView.context,
                        displayMember!!.avatar,
                        displayMember!!.username,
                        holder.itemView.findViewById(R.id.image_avatar))
                    // Address and error state come from the fragment's member field, which
                    // onViewCreated also passed to setMember, so the two refer to the same object.
                    val addressText =
                        MemberInfoHelper.getAddressText(member!!, hasKey, holder.itemView.context)
                    holder.itemView.findViewById<TextView>(R.id.text_address).text = addressText
                    // An invalid place hides the time and battery views. Otherwise the address and
                    // last GPS time are cached, and stay rows compare against them.
                    if (MemberInfoHelper.isLocationInvalid(member!!.place)) {
                        holder.itemView.findViewById<TextView>(R.id.text_time).visibility = View.GONE
                        val layoutBattery =
                            holder.itemView.findViewById<LinearLayout>(R.id.layout_battery)
                        layoutBattery.visibility = View.GONE
                    } else {
                        this.lastAddress = addressText
                        this.lastGpsTime = displayMember!!.last_gps!!.time

                        val timeString =
                            RelativeTimeFormatter.formatSince(displayMember!!.last_gps?.time,
                                holder.itemView.context)
                        holder.itemView.findViewById<TextView>(R.id.text_time).text = timeString
                        holder.itemView.findViewById<TextView>(R.id.text_time).visibility =
                            View.VISIBLE
                        val layoutBattery =
                            holder.itemView.findViewById<LinearLayout>(R.id.layout_battery)
                        val textBattery = holder.itemView.findViewById<TextView>(R.id.text_battery)
                        val imageBattery =
                            holder.itemView.findViewById<BatteryView>(R.id.image_battery)
                        MemberInfoHelper.bindBattery(layoutBattery,
                            textBattery,
                            imageBattery,
                            member!!)
                    }

                    // A non-negative code shows the matching LocationError text in the accent
                    // color and hides the address and its icon. A negative code shows the address
                    // and hides the error text.
                    val errorCode = MemberInfoHelper.resolveError(member!!, holder.itemView.context)
                    if (errorCode >= 0) {
                        holder.itemView.findViewById<TextView>(R.id.text_location)
                            .setTextColor(ContextCompat.getColor(holder.itemView.context,
                                R.color.color_accent))
                        holder.itemView.findViewById<TextView>(R.id.text_location).text =
                            holder.itemView.context.getString(LocationError.fromValue(errorCode).textId)
                        holder.itemView.findViewById<TextView>(R.id.text_location).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<ImageView>(R.id.location_icon).visibility =
                            View.INVISIBLE
                        holder.itemView.findViewById<TextView>(R.id.text_address).visibility =
                            View.INVISIBLE
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.location_icon).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.text_address).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.text_location).visibility =
                            View.GONE
                    }
                } else if (holder is HeaderViewHolder) {
                    // Date header row: its name is the dashed date, and its time is used when the
                    // name is neither today nor yesterday.
                    val headerItem = items[itemPosition]
                    val date = formatDateLabel(headerItem.name, headerItem.time)
                    holder.dateView.text = date
                    val shadow = holder.itemView.findViewById<View>(R.id.group_shadow)
                    // The shadow shows only on the first row of the list, that is, at adapter
                    // position 1.
                    if (itemPosition == 0) {
                        shadow.visibility = View.VISIBLE
                    } else {
                        shadow.visibility = View.GONE
                    }

                } else if (holder is SubscribeItemViewHolder) {
                    val shadow = holder.itemView.findViewById<View>(R.id.group_shadow)
                    // The subscribe row gets the top shadow only when it sits directly under the
                    // header, which happens when no items are loaded.
                    if (originItemPosition == 1) {
                        shadow.visibility = View.VISIBLE
                    } else {
                        shadow.visibility = View.GONE
                    }
                    val tvSubscribe = holder.itemView.findViewById<TextView>(R.id.tv_subscribe)
                    tvSubscribe.setOnClickListener(::onSubscribeClick)
                } else if (holder is MoreDateViewHolder) {
                    // The earlier-date row labels the day before the oldest loaded date. With no
                    // items there is nothing to label, so it keeps its previous text.
                    if (items.size <= 0) return

                    val lastHeader = items.filter { it.type == -1 }.last()
                    val bigTime = lastHeader.time

                    // Steps back one day plus 10 seconds. For example, a header time T becomes T −
                    // 86,400,000 − 10,000 ms, which lands on the previous date.
                    val time = bigTime - 1000 * 3600 * 24 - 10000
                    val datestring = DateUtils.formatDashedDate(time)

                    KLog.info(getTag2(),
                        "time : ${time}  bigTIme :${lastHeader.name} datestring:${datestring}")


                    val string = formatDateLabel(datestring, time)
                    holder.dateView.text = string

                } else {
                    // Activity rows need a row above them. At list index 0 there is none, so the
                    // row is left unbound.
                    if (itemPosition <= 0) {
                        KLog.info(getTag2(), "position <=0 :$originItemPosition")
                        return
                    }

                    // The row above decides the spacing: directly under a date header the icon
                    // gets no top margin and the connecting top line is hidden; otherwise the
                    // margin is 26dp and the line is visible.
                    val upperData = items[itemPosition - 1]
                    val item = items[itemPosition]

                    try {
                        val lp =
                            holder.itemView.findViewById<ImageView>(R.id.iv_icon).layoutParams as ConstraintLayout.LayoutParams
                        if (upperData.type == -1) {
                            lp.topMargin = DensityUtils.dpToPx(holder.itemView.context, 0F)
                        } else {
                            lp.topMargin = DensityUtils.dpToPx(holder.itemView.context, 26F)
                        }
                        holder.itemView.findViewById<ImageView>(R.id.iv_icon).layoutParams = lp
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    //topline
                    val topLine = holder.itemView.findViewById<View>(R.id.top_line)
                    if (upperData.type == -1) {
                        topLine.visibility = View.GONE
                    } else {
                        topLine.visibility = View.VISIBLE
                    }

                    // Rows without a header pair have no times or type, so nothing beyond the
                    // spacing is bound.
                    if (item.header == null) return
                    val pair = item.header
                    val driveRecordData: DriveRecordDataBean? = item.detail
                    // Start and end as hour:minute. The duration in parentheses comes from the
                    // millisecond difference: 1,800,000 ms gives 1800 seconds.
                    val time =
                        String.format("%s - %s", DateUtils2.formatHourMinute(pair!!.start_time),
                            DateUtils2.formatHourMinute(pair.end_time))
                    val stopSeconds = ((pair.end_time - pair.start_time) / 1000).toInt()
                    val stopDuration = time
                    holder.itemView.findViewById<TextView>(R.id.text_time).text =
                        "$stopDuration( ${DateUtils2.formatDuration(holder.itemView.context, stopSeconds)})"

                    // Movement types get a template that contains the placeholder. Any other type
                    // uses the bare placeholder, so the text becomes just the address.
                    val tripText = when (pair.type) {
                        ActivityEnum.WALKING.value -> getString(R.string.trip_to)
                        ActivityEnum.RUNNING.value -> getString(R.string.trip_to)
                        ActivityEnum.ON_BICYCLE.value -> getString(R.string.trip_to)
                        ActivityEnum.IN_VEHICLE.value -> getString(R.string.drive_to)
                        else -> "{{address_name}}"
                    }

                    // Held in a Ref so the lambda passed to loadEndAddress fills in the same
                    // template when the address arrives later.
                    val tripString = Ref.ObjectRef<String>()
                    tripString.element = tripText
                    // Clearing the tag means an older background lookup for this recycled view no
                    // longer matches. loadEndAddress sets a new tag only if it starts a new
                    // background lookup.
                    holder.itemView.findViewById<TextView>(R.id.text_address).tag = null
                    // Shows the unknown-address text at once; the callback replaces the
                    // placeholder when an address is found.
                    if (driveRecordData?.end_address.isNullOrEmpty()) {
                        holder.itemView.findViewById<TextView>(R.id.text_address).text =
                            tripString.element.replace("{{address_name}}",
                                getString(R.string.drive_unknown))
                        loadEndAddress(driveRecordData,
                            holder.itemView.findViewById(R.id.text_address)) {
                            holder.itemView.findViewById<TextView>(R.id.text_address).text =
                                tripString.element.replace("{{address_name}}", it)
                        }
                    } else {
                        if (pair.type == ActivityEnum.STILL.value) {
                            KLog.info(getTag2(),
                                "${driveRecordData?.end_address.isNullOrEmpty()} ${driveRecordData?.end_address}")
                        }
                        holder.itemView.findViewById<TextView>(R.id.text_address).text =
                            tripString.element.replace("{{address_name}}",
                                driveRecordData?.end_address!!)
                    }

                    // Trip rows (drive, bicycle, foot) also show distance, start and end
                    // addresses, an expandable track map and a detail link.
                    if (holder is DriveItemViewHolder
                        || holder is BicycleItemViewHolder
                        || holder is FootItemViewHolder
                    ) {
                        holder.itemView.findViewById<TextView>(R.id.text_distance).text =
                            DriveUnitUtils.formatDistance(holder.itemView.context, pair.distance)
                        if (holder is DriveItemViewHolder) {
                            holder.itemView.findViewById<ImageView>(R.id.iv_icon)
                                .setBackgroundResource(R.drawable.ic_history_drive)
                            holder.itemView.findViewById<TextView>(R.id.text_speed_over).text =
                                String.format("%s%s %s",
                                    DriveUnitUtils.formatSpeed(holder.itemView.context, pair.high_speed.toFloat()),
                                    DriveUnitUtils.getSpeedUnitLower(holder.itemView.context),
                                    getString(R.string.drive_speed_top))

                            // Counts braking events and over-speed events as one total in the
                            // event text.
                            holder.itemView.findViewById<TextView>(R.id.text_braking).text =
                                String.format(holder.itemView.context.getString(R.string.drive_event),
                                    pair.brake_num + pair.over_speed_num)
                        } else if (holder is FootItemViewHolder) {
                            holder.itemView.findViewById<ImageView>(R.id.iv_icon)
                                .setBackgroundResource(R.drawable.ic_history_foot)

                        } else if (holder is BicycleItemViewHolder) {
                            holder.itemView.findViewById<ImageView>(R.id.iv_icon)
                                .setBackgroundResource(R.drawable.ic_history_bicycle)
                        }

                        // Same tag reset as the address line, so a late start address from a
                        // previous binding is dropped.
                        holder.itemView.findViewById<TextView>(R.id.text_start).tag = null
                        if (driveRecordData?.start_address.isNullOrEmpty()) {
                            holder.itemView.findViewById<TextView>(R.id.text_start).text =
                                getString(R.string.drive_unknown)
                            loadStartAddress(driveRecordData,
                                holder.itemView.findViewById(R.id.text_start))
                        } else {
                            holder.itemView.findViewById<TextView>(R.id.text_start).text =
                                driveRecordData?.start_address
                        }
                        holder.itemView.findViewById<TextView>(R.id.text_end).tag = null
                        if (driveRecordData?.end_address.isNullOrEmpty()) {
                            holder.itemView.findViewById<TextView>(R.id.text_end).text =
                                getString(R.string.drive_unknown)
                            loadEndAddress(driveRecordData,
                                holder.itemView.findViewById(R.id.text_end)) {
                                holder.itemView.findViewById<TextView>(R.id.text_end).text = it
                            }
                        } else {
                            holder.itemView.findViewById<TextView>(R.id.text_end).text =
                                driveRecordData?.end_address
                        }

                        // The expanded state lives on the item, so it survives rebinding and
                        // recycling.
                        holder.itemView.findViewById<CheckBox>(R.id.iv_detail).isChecked =
                            item.isChecked

                        // The map tap and the detail button share one listener. Non-VIP users get
                        // the discount page plus an analytics event. VIP users open
                        // DriveDetailActivity with the pair as JSON in the intent and the record
                        // JSON stored in preferences under the key the intent also carries.
                        val onClickListener: Ref.ObjectRef<View.OnClickListener> = Ref.ObjectRef()
                        onClickListener.element = object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (checkVipAndShowDiscount(true)) {
                                    AnalyticsTracker.getInstance().trackEventParams(
                                        "RecordTriggerBuy",
                                        "history_source",
                                        "Detail")
                                    return
                                }
                                try {
                                    val intent = Intent(
                                        holder.itemView.context, DriveDetailActivity::class.java
                                    )
                                    val gson = Gson()
                                    intent.putExtra("KEY_DRIVE", gson.toJson(pair))
                                    intent.putExtra("page_from", "Record")
                                    intent.putExtra("KEY_USE_SP", "aaa")
                                    PrefsStore(getContext(), "KEY_USE_DB_NAME")
                                        .putString2("KEY_USE_SP", gson.toJson(driveRecordData))
                                    holder.itemView.context.startActivity(intent)
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    KLog.error(getTag2(), "error:$e")
                                }

                            }
                        }

                        // A controller is reused through the map view's tag, so rebinding a
                        // recycled view does not create a second one. New controllers are added to
                        // mapContainers so onDestroy can release them.
                        if (item.isChecked) {
                            holder.itemView.findViewById<ShadowLayout>(R.id.map).visibility =
                                View.VISIBLE
                            var driveTrackMapController: DriveTrackMapController? = null
                            val tag = holder.itemView.findViewById<ShadowLayout>(R.id.map).tag
                            if (tag != null && tag is DriveTrackMapController) {
                                driveTrackMapController = tag
                            }
                            if (driveTrackMapController == null) {
                                driveTrackMapController = DriveTrackMapController(holder.itemView, false)
                                holder.itemView.findViewById<ShadowLayout>(R.id.map).tag =
                                    driveTrackMapController
                                mapContainers.add(driveTrackMapController)
                            }
                            driveTrackMapController.setOnMapClickListener {
                                onClickListener.element.onClick(null)
                            }
                            // Loads the record's locations, distance, braking and over-speed
                            // points into the track map. Any of these may be null when the record
                            // has no detail.
                            driveTrackMapController.setTrackData(driveRecordData?.location,
                                pair.distance,
                                driveRecordData?.brake,
                                driveRecordData?.over_speed)
                        } else {
                            holder.itemView.findViewById<ShadowLayout>(R.id.map).visibility =
                                View.GONE
                        }

                        // Toggles the expanded state on the item and rebinds this position, which
                        // shows or hides the track map.
                        holder.itemView.findViewById<LinearLayout>(R.id.detail_layout)
                            .setOnClickListener {
                                AnalyticsTracker.getInstance().trackEventParams(
                                    "RecordClickDetail",
                                    "report_type",
                                    when (holder) {
                                        is DriveItemViewHolder -> "Drive"
                                        is BicycleItemViewHolder -> "Cycle"
                                        else -> "Walk"
                                    })
                                val isChecked =
                                    !(holder.itemView.findViewById<CheckBox>(R.id.iv_detail)).isChecked
                                item.isChecked = isChecked
                                holder.itemView.findViewById<CheckBox>(R.id.iv_detail).isChecked =
                                    isChecked
                                notifyItemChanged(originItemPosition)
                            }

                        holder.itemView.findViewById<ShadowLayout>(R.id.map)
                            .setOnClickListener(onClickListener.element)
                    } else if (holder is UnknownItemViewHolder) {
                        // Reports how many whole days ago the row's date was. For example, 3.5
                        // days gives 3 after integer division by 86,400,000 ms.
                        holder.itemView.findViewById<ImageView>(R.id.iv_info).setOnClickListener {
                            val action1 = item
                            AnalyticsTracker.getInstance().trackEventParams(
                                "NonLocationRecordPop",
                                "record_distance",
                                ((System.currentTimeMillis() - DateUtils.parseDateToMillis(action1.name)) / 86400000L).toInt()
                                    .toString())
                            DialogFactory.getInstance()
                                .showUnknownLocationDialog(context, object : DialogFactory.DialogListener {
                                    override fun onConfirm(dialog: CustomDialog?, param: String?) {
                                        dialog?.dismiss()
                                    }

                                    override fun onCancel() {
                                    }
                                })
                        }
                    } else if (holder is StillItemViewHolder) {
                        // Stay rows label the place with a geofence name when the first recorded
                        // location falls inside a fence. In that case the add-place button is
                        // hidden.
                        val hasFindGeofence = Ref.BooleanRef()
                        val location = Ref.ObjectRef<List<DriveRecordLocation>?>()
                        location.element = driveRecordData?.location
                        holder.itemView.findViewById<ImageView>(R.id.iv_icon)
                            .setBackgroundResource(R.drawable.ic_history_stall)
                        holder.itemView.findViewById<LinearLayout>(R.id.add_places).visibility =
                            View.VISIBLE
                        if (!location.element.isNullOrEmpty()) {
                            val firstLocation = location.element!!.get(0)
                            if (firstLocation != null) {
                                val newGeofence = geofenceViewModel.findFenceContaining(
                                    firstLocation.latitude,
                                    firstLocation.longitude)
                                if (newGeofence != null) {
                                    holder.itemView.findViewById<TextView>(R.id.text_address).text =
                                        newGeofence.fence_name
                                    holder.itemView.findViewById<ImageView>(R.id.iv_icon)
                                        .setBackgroundResource(R.drawable.ic_history_home)
                                    holder.itemView.findViewById<LinearLayout>(R.id.add_places).visibility =
                                        View.GONE
                                    hasFindGeofence.element = true
                                }
                            }

                            // A stay that ended at or after the member's last GPS time shows the
                            // header's current address. This runs after the fence match, so it
                            // also replaces a fence name.
                            if (!lastAddress.isNullOrEmpty() && pair.end_time >= lastGpsTime) {
                                holder.itemView.findViewById<TextView>(R.id.text_address).text =
                                    lastAddress
                            }
                        }

                        // The add-place target depends on circle ownership: the owner gets
                        // GeofenceTypeActivity, others get GeofenceAddActivity. With no current
                        // circle the intent stays null, and a tap only records the analytics
                        // event.
                        val intentObject = Ref.ObjectRef<Intent?>()
                        val isCircleHolder = Ref.BooleanRef()
                        if (!hasFindGeofence.element) {
                            val curCircle = circleViewModel.curCircleLive.value
                            if (curCircle != null) {
                                if (AccountManager.getInstanceHolder().isOwnCircle(curCircle)) {
                                    intentObject.element = Intent(holder.itemView.context,
                                        GeofenceTypeActivity::class.java)
                                    isCircleHolder.element = true
                                } else {
                                    intentObject.element = Intent(holder.itemView.context,
                                        GeofenceAddActivity::class.java)
                                }
                                // The stay's end address and first recorded point are prefilled,
                                // so the new place starts at this stay.
                                if (driveRecordData != null) {
                                    intentObject.element!!.putExtra("KEY_ADD_ADDRESS_NAME",
                                        driveRecordData.end_address)
                                    val addLocations = driveRecordData.location
                                    if (!addLocations.isNullOrEmpty()) {
                                        val firstLocation = addLocations[0]
                                        if (firstLocation != null) {
                                            val m: Location = Location("")
                                            m.latitude = firstLocation.latitude
                                            m.longitude = firstLocation.longitude
                                            intentObject.element!!.putExtra("KEY_ADD_ADDRESS", m)
                                        }
                                    }
                                }
                                intentObject.element!!.putExtra("KEY_add_source", "Record")
                            }
                            holder.itemView.findViewById<LinearLayout>(R.id.add_places).setOnClickListener {
                                AnalyticsTracker.getInstance().trackEventParams("RecordClickAddPlace")
                                if (intentObject.element != null) {
                                    startActivity(intentObject.element)
                                }
                            }
                        }

                        // The detail bean is built from the text currently shown in the row. A
                        // late address or fence name is therefore included only if it arrived
                        // before the tap.
                        holder.itemView.setOnClickListener {
                            try {
                                val intent = Intent(holder.itemView.context, StillDetailActivity::class.java)
                                val gson = Gson()
                                val stillRecordBean: StillRecordBean = StillRecordBean()
                                stillRecordBean.name = holder.itemView.findViewById<TextView>(R.id.text_address).text.toString()
                                stillRecordBean.isFence = hasFindGeofence.element
                                stillRecordBean.durationTime = holder.itemView.findViewById<TextView>(R.id.text_time).text.toString()
                                stillRecordBean.isCircleHolder = isCircleHolder.element
                                stillRecordBean.address = driveRecordData?.end_address
                                stillRecordBean.from = "Record"
                                if (!location.element.isNullOrEmpty() && location.element!!.get(0) != null) {
                                    stillRecordBean.latitude = location.element!!.get(0).latitude
                                    stillRecordBean.longitude = location.element!!.get(0).longitude
                                }
                                intent.putExtra("KEY_STILL_BEAN", gson.toJson(stillRecordBean))
                                if (member != null) intent.putExtra("KEY_MEMBER", gson.toJson(member))
                                intent.putExtra("page_from", "Record")
                                holder.itemView.context.startActivity(intent)
                                AnalyticsTracker.getInstance().trackEventParams(
                                    "RecordClickDetail",
                                    "report_type",
                                    "Still")
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                KLog.error(getTag2(), "error:$e")
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                KLog.info("onBindViewHolder", e)
            }
        }

        /**
         * Called by the view model's loadMore callback; it hides the progress view shown for the
         * last row.
         */
        private fun loadMoreDone() {
            progressViewHelper.hide()
        }

        /**
         * Cached from the header binding, with a default of empty and 0. Stay rows bound before
         * the header use these defaults, so they keep their own address.
         */
        private var lastAddress: String = ""
        private var lastGpsTime: Long = 0

        /**
         * Row count from before the last data update. It starts at 0, so early binds also request
         * another page.
         */
        private var lastCount: Int = 0

        // region OnClickListener
        private fun onLocationResetClick(view: View) {
            // Recenters the map through the attached holder.
            mapView.resetCamera()
        }

        private fun onNavClick(view: View) {
            // Opens navigation to the member's last place, and does nothing when the member or
            // place is missing.
            val place = member?.place ?: return
            val open = LatLng(place.latitude,
                place.longitude)
            MapNavigationHelper.openNavigation(view.context, open)
        }

        /**
         * The tap is always recorded. The discount page appears only when the user is non-VIP.
         */
        private fun onSubscribeClick(view: View) {
            // 点击跳转订阅
            AnalyticsTracker.getInstance().trackEventParams("RecordTriggerBuy",
                "history_source",
                "Day")
            checkVipAndShowDiscount(true)
        }

        // endregion
    }

    /**
     * Map holder created in onViewCreated. It stays null before that, which is why onHiddenChanged
     * uses a safe call.
     */
    private var mapContainer: HistoryMemberHolder? = null

    /**
     * Runs after each reload callback. It hides the progress view and, on failure, offers a retry:
     * cancel closes the activity, and confirm reloads and clears dataLoaded.
     */
    private fun checkLoginState() {
        if (dataLoaded) {
            // 数据已返回
            progressViewHelper.hide()

            if (pendingDialog) {
                DialogFactory.getInstance()
                    .showHistoryLoadErrorDialog(this.getContext(), object : DialogFactory.DialogListener {
                        override fun onCancel() {
                            activity?.finish()
                        }

                        override fun onConfirm(dialog: CustomDialog?, param: String?) {
                            requestData()
                            dataLoaded = false
                        }
                    })
            }
        }
    }

    /**
     * Shows progress, then reloads. The callback records failure in pendingDialog and marks data
     * as loaded before the state check runs.
     */
    private fun requestData() {
        progressViewHelper.show()
        historyViewModel.reload { success ->
            pendingDialog = !success
            dataLoaded = true

            checkLoginState()
        }
    }

    private fun onMapBackClick(view: View) {
        activity?.finish()
    }

    /**
     * Cache of views looked up by id. It belongs to one view hierarchy and is cleared in
     * onDestroyView, so a recreated view never receives stale references.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Misses fall back to findViewById on the current view. Null results are not cached, so a
     * lookup made before the view exists is retried later.
     */
    fun findCachedViewById(id: Int): View? {
        var view: View? = viewCache[id]
        if (view != null) return view

        view = this.view?.findViewById(id)
        if (view != null) {
            viewCache[id] = view
        }

        return view
    }

    fun clearFindViewByIdCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    /**
     * View holders serve only as type markers for binding. Only the header and earlier-date rows
     * keep a direct reference, to their date TextView.
     */
    class MemberViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
    }

    class HeaderViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val dateView: TextView = mView.findViewById(R.id.text_date)
    }

    class MoreDateViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val dateView: TextView = mView.findViewById(R.id.text_date)
    }

    class SubscribeItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
    class UnknownItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
    class StillItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
    class FootItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
    class BicycleItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView)
    class DriveItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView)

    /**
     * Uses the view's on-screen position and measured size, with edges counted as inside. For
     * example, a view at (100, 200) sized 50×40 accepts x from 100 to 150 and y from 200 to 240.
     */
    fun isTouchInside(view: View?, x: Int, y: Int): Boolean {
        if (view == null) return false
        // 获取view的显示位置的坐标
        val loc = intArrayOf(0, 0)
        view.getLocationOnScreen(loc)
        val left = loc[0]
        val top = loc[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        // 判断点击的坐标是否在划定的区域里边
        return top <= y && y <= bottom && left <= x && x <= right
    }

    /**
     * Every track map controller created by expanded trip rows; onDestroy destroys each one.
     */
    private val mapContainers = mutableListOf<DriveTrackMapController>()

    /**
     * Runs inside the BackgroundExecutor task: fetches the full address for the start point and
     * posts it to the main thread only when it is non-empty.
     */
    private fun resolveStartAddress(
        address: Ref.ObjectRef<String?>,
        startLoc: DriveRecordLocation,
        fragment: HistoryMapFragment,
        view: TextView,
        bean: DriveRecordDataBean?,
    ) {
        address.element = LocationUploader.instance.getFullAddress(startLoc.longitude, startLoc.latitude)
        if (!address.element.isNullOrEmpty()) {
            fragment.handler.post {
                applyStartAddress(view, startLoc, address, bean)
            }
        }
    }

    /**
     * The same as the start lookup but for the end point; it also carries the caller's callback so
     * the posted step can fill the caller's text.
     */
    private fun resolveEndAddress(
        address: Ref.ObjectRef<String?>,
        endLoc: DriveRecordLocation,
        fragment: HistoryMapFragment,
        view: TextView,
        onAddressReturn: ((address: String) -> Unit),
        bean: DriveRecordDataBean?,
    ) {
        address.element = LocationUploader.instance.getFullAddress(endLoc.longitude, endLoc.latitude)
        if (!address.element.isNullOrEmpty()) {
            fragment.handler.post {
                applyEndAddress(view, endLoc, onAddressReturn, address, bean)
            }
        }
    }

    /**
     * Applies the result only while the view's tag still holds this start latitude. A rebind
     * clears or replaces the tag, so the result is dropped. On a match the address is also stored
     * on the record, so later binds skip the lookup.
     */
    private fun applyStartAddress(
        view: TextView,
        startLoc: DriveRecordLocation,
        address: Ref.ObjectRef<String?>,
        bean: DriveRecordDataBean?,
    ) {
        if (view.tag == startLoc.latitude) {
            view.text = address.element
            bean?.start_address = address.element
        }
    }

    /**
     * The same tag check as the start address. On a match the callback receives the address and it
     * is stored as the record's end address.
     */
    private fun applyEndAddress(
        view: TextView,
        endLoc: DriveRecordLocation,
        onAddressReturn: ((address: String) -> Unit),
        address: Ref.ObjectRef<String?>,
        bean: DriveRecordDataBean?,
    ) {
        if (view.tag == endLoc.latitude) {
            onAddressReturn(address.element!!)
            bean?.end_address = address.element
        }
    }

    /**
     * Returns "" when the record has no locations. Otherwise it tries lookupAddress for the first
     * location: a hit sets the text and the record field at once, and a miss tags the view with
     * the latitude and starts the full lookup. It returns the immediate result, which may be
     * empty.
     */
    fun loadStartAddress(bean: DriveRecordDataBean?, textView: TextView): String? {
        try {
            if (bean?.location.isNullOrEmpty()) return ""
            val startLoc = bean?.location!!.first()

            val address: Ref.ObjectRef<String?> = Ref.ObjectRef()
            address.element = LocationUploader.instance.lookupAddress(startLoc.longitude, startLoc.latitude)

            if (address.element.isNullOrEmpty()) {
                // 当前无地址或者地址不可查
                val fragment = this
                textView.tag = startLoc.latitude
                BackgroundExecutor.runInBackground {
                    resolveStartAddress(address, startLoc, fragment, textView, bean)
                }
            } else {
                textView.text = address.element
                bean?.start_address = address.element
            }
            return address.element
        } catch (e: Throwable) {
            e.printStackTrace()
            KLog.error(getTag2(), e)
        }

        return ""
    }

    /**
     * The same flow as loadStartAddress but with the last location. A hit is delivered through
     * onAddressReturn on the calling thread, and a miss is delivered later through the posted
     * applyEndAddress.
     */
    fun loadEndAddress(bean: DriveRecordDataBean?, textView: TextView, onAddressReturn: ((address: String) -> Unit)): String? {
        try {
            if (bean?.location.isNullOrEmpty()) return ""
            val endLoc = bean?.location!!.last()

            val address: Ref.ObjectRef<String?> = Ref.ObjectRef()
            address.element = LocationUploader.instance.lookupAddress(endLoc.longitude, endLoc.latitude)

            if (address.element.isNullOrEmpty()) {
                // 当前无地址或者地址不可查
                val fragment = this
                textView.tag = endLoc.latitude
                BackgroundExecutor.runInBackground {
                    resolveEndAddress(address, endLoc, fragment, textView, onAddressReturn, bean)
                }
            } else {
                onAddressReturn(address.element!!)
                bean?.end_address = address.element
            }
            return address.element
        } catch (e: Throwable) {
            e.printStackTrace()
            KLog.error(getTag2(), e)
        }

        return ""
    }

}

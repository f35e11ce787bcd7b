/*
 * Shows one circle member's drives for the selected week as a list, with a week header on top and
 * one row per drive. Creating the fragment reads the circle and member ids from its arguments.
 * Each new week from the shared week model marks the list as stale, and the next resume
 * re-requests drives through the per-fragment drive model. The list and the empty or error panels
 * are redrawn from the resulting drive data. Rows with no stored start or end address look one up,
 * and a background result is applied only if the row's TextView tag still holds the same latitude.
 */
package com.cydalin.geo.ui.safety

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.log.KLog
import app.util.BackgroundExecutor
import app.util.DateUtils2

import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.DriveBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.history.HistoryMapFragment

/**
 * Must be built through newInstance so that the circle id, member id and origin label reach
 * onCreate as arguments.
 */
class DriveMemberFragment : Fragment() {
    private lateinit var driveViewModel: DriveMemberViewModel
    private lateinit var weekViewModel: WeekViewModel
    private lateinit var circleViewModel: CircleViewModel

    /**
     * Both ids stay 0 when the fragment has no arguments.
     */
    private var circleId = 0
    private var memberId = 0

    /**
     * The latest drive data from the drive model; the adapter reads its drives, dataList and
     * totals when binding, and it is null until the first result arrives.
     */
    private var driveBean: DriveBean? = null
    private lateinit var adapter: ItemAdapter
    /**
     * Created anew on every showProgress call and cancelled by hideProgress.
     */
    private var loadingAnimation: Animation? = null
    /**
     * Origin label from the arguments, passed on as KEY_FROM when the billing screen is opened.
     */
    private var from = ""

    /**
     * Bound to the main looper so that addresses fetched in the background are written to views on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts true so the first resume loads drives; each new week index sets it again, and
     * tryUpdate clears it once a load starts.
     */
    private var needsUpdate = true

    companion object Factory {
        /**
         * The keys written here are the same ones onCreate reads; from becomes the FROM argument.
         */
        fun newInstance(circleId: Int, memberId: Int, from: String): DriveMemberFragment {
            val fragment = DriveMemberFragment()

            val bundle = Bundle()
            bundle.putInt("circle_id", circleId)
            bundle.putInt("member_id", memberId)
            bundle.putString("FROM", from)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Shows the progress overlay and spins dialog_img; hideProgress is its counterpart.
     */
    private fun showProgress(root: View) {
        root.findViewById<View>(R.id.layout_progress).visibility = View.VISIBLE
        loadingAnimation = AnimationUtils.loadAnimation(
            root.context, R.anim.rotate_loading
        )
        root.findViewById<View>(R.id.dialog_img).startAnimation(loadingAnimation)
    }

    private fun hideProgress(root: View) {
        root.findViewById<View>(R.id.layout_progress).visibility = View.GONE
        loadingAnimation?.cancel()
    }

    /**
     * Loads only when a reload is pending, the fragment is resumed and its view exists. The flag
     * is cleared before loading, so later resumes in the same week do not request again. The week
     * observer runs when the view lifecycle reaches started, before isResumed is true, so the
     * first load comes from the onResume call.
     */
    private fun tryUpdate() {
        if (needsUpdate && isResumed) {
            KLog.debug("tryUpdate $memberId")
            view?.let { root ->
                needsUpdate = false
                loadDrives(root)
            }
        }
    }

    /**
     * The drive list shows if the circle has a VIP member or the signed-in account is a member;
     * otherwise the billing prompt takes its place.
     */
    private fun updateBillingState(bean: CircleBean, root: View) {
        if (bean.has_vip_member || AccountManager.getInstance().isMember) {
            root.findViewById<LinearLayout>(R.id.layout_no_billing).visibility = View.GONE
            root.findViewById<RecyclerView>(R.id.drive_recycle_view).visibility = View.VISIBLE
        } else {
            root.findViewById<LinearLayout>(R.id.layout_no_billing).visibility = View.VISIBLE
            root.findViewById<RecyclerView>(R.id.drive_recycle_view).visibility = View.GONE
        }
    }

    /**
     * Retry is made unclickable while a request is running and becomes clickable again in the
     * callback, so repeated taps cannot start parallel loads.
     */
    private fun loadDrives(root: View) {
        root.findViewById<TextView>(R.id.text_retry).isClickable = false
        showProgress(root)
        // Asks for this member's drives between the shared week's start and end times; the new
        // data arrives through getDriveData, observed in onViewCreated.
        driveViewModel.requestMemberDrive(
            weekViewModel.getWeekStartTime(), weekViewModel.getWeekEndTime(), circleId, memberId
        ) {
            root.findViewById<TextView>(R.id.text_retry).isClickable = true
            // The boolean passed to the callback decides only whether the error panel shows; the
            // progress overlay is hidden in both cases.
            if (it) {
                root.findViewById<LinearLayout>(R.id.layout_error).visibility = View.GONE
            } else {
                root.findViewById<LinearLayout>(R.id.layout_error).visibility = View.VISIBLE
            }
            hideProgress(root)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { bundle ->
            circleId = bundle.getInt("circle_id")
            memberId = bundle.getInt("member_id")
            // If FROM is missing, the label falls back to "drive".
            from = bundle.getString("FROM", "drive")
        }
        // Scoped to this fragment's own store, so each member fragment holds its own drive data.
        driveViewModel = ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(DriveMemberViewModel::class.java)
        // Scoped to the activity, so every fragment in it shares one selected week and sees the
        // same week changes.
        weekViewModel = ViewModelProvider(requireActivity().viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(WeekViewModel::class.java)
        // Scoped to the application-level store owner, so the current circle is shared beyond this
        // activity.
        circleViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(CircleViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.circle_drive_member_fragment, container, false)
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        KLog.info("onHiddenChanged ${hidden} ${memberId}")
    }

    /**
     * Reapplies billing visibility from the current circle value in case membership changed while
     * the fragment was paused, then loads if a reload is pending.
     */
    override fun onResume() {
        super.onResume()
        KLog.info("onResume $memberId")
        circleViewModel.curCircleLive.value?.let { bean -> view?.let { updateBillingState(bean, it) } }
        tryUpdate()
    }

    /**
     * Wires the list, the observers and the click handlers; each observer uses viewLifecycleOwner,
     * so it is removed when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KLog.info("onViewCreated $memberId")
        view.findViewById<TextView>(R.id.text_retry).setOnClickListener {
            loadDrives(view)
        }

        view.findViewById<RecyclerView>(R.id.drive_recycle_view).layoutManager =
            LinearLayoutManager(view.context)
        adapter = ItemAdapter()
        view.findViewById<RecyclerView>(R.id.drive_recycle_view).adapter = adapter

        // Each new drive result replaces driveBean and redraws every row, including the header
        // totals; the no-data panel shows exactly when total_drives is 0.
        driveViewModel.getDriveData().observe(viewLifecycleOwner) {
            driveBean = it
            adapter.notifyDataSetChanged()
            if (it.total_drives == 0) {
                view.findViewById<LinearLayout>(R.id.layout_no_data).visibility = View.VISIBLE
            } else {
                view.findViewById<LinearLayout>(R.id.layout_no_data).visibility = View.GONE
            }
        }

        circleViewModel.curCircleLive.observe(viewLifecycleOwner) { bean ->
            updateBillingState(bean, view)
        }

        // A tap does nothing for members; for other users the discount helper is shown with a
        // callback that opens the billing screen with the origin label.
        view.findViewById<LinearLayout>(R.id.layout_billing).setOnClickListener {
            if (!AccountManager.getInstance().isMember) {
                DiscountHelp.showDiscount(it.context) {
                    val intent = Intent(it.context, BillingActivity::class.java)
                    intent.putExtra("KEY_FROM", from)
                    it.context.startActivity(intent)
                }
            }
        }

        // Any week change marks the list stale; the load runs at once if the fragment is resumed,
        // otherwise on its next resume.
        weekViewModel.getWeekIndexData().observe(viewLifecycleOwner) {
            needsUpdate = true
            tryUpdate()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Position 0 is always the header, and positions from 1 map to drives[position - 1].
     */
    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 0
        private val itemViewType = 1

        private val headerCount = 1

        /**
         * One header row plus one row per drive; with null drives only the header shows. For
         * example, 3 drives give 4 rows.
         */
        override fun getItemCount(): Int {
            return driveBean?.drives?.let {
                headerCount + driveBean!!.drives.size
            } ?: let {
                headerCount
            }
        }

        /**
         * Only the header view type is created at position 0; every later position gets the drive
         * row layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) headerViewType else itemViewType
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return if (viewType == headerViewType) {
                HeaderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_drive_list_header, parent, false)
                )
            } else {
                ItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_drive_list, parent, false)
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                // The totals block is hidden before each bind and shown again only when
                // total_drives is above 0, so a reused header never keeps old totals.
                holder.itemView.findViewById<LinearLayout>(R.id.layout_drive_count).visibility =
                    View.GONE
                driveBean?.let {
                    if (it.total_drives > 0) {
                        holder.itemView.findViewById<LinearLayout>(R.id.layout_drive_count).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.text_count_number).text =
                            "${it.total_drives}"
                        holder.itemView.findViewById<TextView>(R.id.text_speed_number).text =
                            "${it.over_speed_num}"
                        holder.itemView.findViewById<TextView>(R.id.text_braking_number).text =
                            "${it.brake_num}"
                    }
                }

                holder.itemView.findViewById<TextView>(R.id.text_week).text =
                    weekViewModel.getWeekLabel(holder.itemView.context)
                // The left arrow moves to the next week and its icon follows getCanGoForward; the
                // right arrow moves to the previous week and follows getCanGoBack.
                holder.itemView.findViewById<ImageView>(R.id.image_left).setOnClickListener {
                    weekViewModel.nextWeek()
                }

                holder.itemView.findViewById<ImageView>(R.id.image_right).setOnClickListener {
                    weekViewModel.previousWeek()
                }

                // If either flag has no value yet, that arrow keeps the icon it already had.
                weekViewModel.getCanGoForward().value?.let {
                    if (it) {
                        holder.itemView.findViewById<ImageView>(R.id.image_left)
                            .setImageResource(R.drawable.ic_arrow_left_nor)
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.image_left)
                            .setImageResource(R.drawable.ic_arrow_left_hide)
                    }
                }

                weekViewModel.getCanGoBack().value?.let {
                    if (it) {
                        holder.itemView.findViewById<ImageView>(R.id.image_right)
                            .setImageResource(R.drawable.ic_arrow_right_nor)
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.image_right)
                            .setImageResource(R.drawable.ic_arrow_right_hide)
                    }
                }
            } else if (holder is ItemViewHolder) {
                // Cleared first so a recycled row keeps no address, pending lookup or click
                // handler from the drive it showed before.
                holder.itemView.findViewById<TextView>(R.id.text_start).tag = null
                holder.itemView.findViewById<TextView>(R.id.text_end).tag = null
                holder.itemView.findViewById<TextView>(R.id.text_start).text =
                    getString(R.string.drive_unknown)
                holder.itemView.findViewById<TextView>(R.id.text_end).text =
                    getString(R.string.drive_unknown)
                holder.itemView.setOnClickListener(null)
                // A row is filled only when both drives and dataList are non-empty; otherwise it
                // keeps just the cleared placeholders.
                driveBean?.also { bean ->
                    bean.drives?.takeIf { it.isNotEmpty() }?.also { drives ->
                        bean.dataList?.takeIf { it.isNotEmpty() }?.also { locations ->
                            val index = position - headerCount

                            // index is position minus the header, so position 1 reads drives[0].
                            val drive = bean.drives[index]
                            holder.itemView.findViewById<TextView>(R.id.text_interval).text =
                                java.lang.String.format(
                                    "%s - %s",
                                    DateUtils2.formatHourMinute(drive.start_time),
                                    DateUtils2.formatHourMinute(drive.end_time)
                                )

                            // Start and end times are in milliseconds, so for example a 5,400,000
                            // ms gap gives 5400 seconds for the duration text.
                            val seconds = (drive.end_time - drive.start_time) / 1000
                            holder.itemView.findViewById<TextView>(R.id.text_time).text =
                                DateUtils2.formatDuration(holder.itemView.context, seconds.toInt())


                            holder.itemView.findViewById<TextView>(R.id.text_distance).text =
                                DriveUnitUtils.formatDistance(
                                    holder.itemView.context, drive.distance
                                )

                            holder.getSpeedOverText().text = java.lang.String.format(
                                "%s%s %s",
                                DriveUnitUtils.formatSpeed(
                                    holder.itemView.context, drive.high_speed.toFloat()
                                ),
                                DriveUnitUtils.getSpeedUnitLower(holder.itemView.context),
                                getString(R.string.drive_speed_top)
                            )

                            // Shows the sum of braking and speeding events, for example 2 brakes
                            // and 3 overspeeds give 5, formatted with the drive_event string.
                            holder.getBrakingText().text = java.lang.String.format(
                                holder.itemView.context.getString(R.string.drive_event),
                                drive.brake_num + drive.over_speed_num
                            )

                            holder.itemView.findViewById<TextView>(R.id.text_date).text =
                                DateUtils2.formatSlashDate(drive.start_time)

                            // The date header shows only when the day changes. If drives[0] and
                            // drives[1] format to the same slash date, row 1 hides layout_date,
                            // while row 0 always shows it together with the top spacer.
                            if (index > 0) {
                                holder.itemView.findViewById<View>(R.id.view_first_holder).visibility =
                                    View.GONE

                                val date =
                                    DateUtils2.formatSlashDate(bean.drives[index - 1].start_time)
                                if (holder.itemView.findViewById<TextView>(R.id.text_date).text.equals(
                                        date
                                    )
                                ) {
                                    holder.itemView.findViewById<LinearLayout>(R.id.layout_date).visibility =
                                        View.GONE
                                } else {
                                    holder.itemView.findViewById<LinearLayout>(R.id.layout_date).visibility =
                                        View.VISIBLE
                                }
                            } else {
                                holder.itemView.findViewById<View>(R.id.view_first_holder).visibility =
                                    View.VISIBLE
                                holder.itemView.findViewById<LinearLayout>(R.id.layout_date).visibility =
                                    View.VISIBLE
                            }

                            // dataList is matched to drives by index; a drive with no matching
                            // entry gets no addresses, no track and no click handler.
                            if (index < locations.size) {
                                val detailItem = bean.dataList[index]
                                // With no stored address, the placeholder stays until
                                // loadStartAddress fills it in, either at once from the lookup or
                                // later from the background fetch.
                                if (detailItem.start_address.isNullOrEmpty()) {
                                    holder.itemView.findViewById<TextView>(R.id.text_start).text =
                                        getString(R.string.drive_unknown)
                                    val tt = holder.itemView.findViewById<TextView>(R.id.text_start)
                                    loadStartAddress(
                                        detailItem, tt
                                    )
                                } else {
                                    holder.itemView.findViewById<TextView>(R.id.text_start).text =
                                        detailItem.start_address
                                }

                                if (detailItem.end_address.isNullOrEmpty()) {
                                    holder.itemView.findViewById<TextView>(R.id.text_end).text =
                                        getString(R.string.drive_unknown)

                                    val tt = holder.itemView.findViewById<TextView>(R.id.text_end)
                                    // The end address reaches the view only through this callback,
                                    // which sets text_end whether the address comes from the
                                    // lookup or from the fetch.
                                    loadEndAddress(
                                        detailItem, tt
                                    ) {
                                        holder.itemView.findViewById<TextView>(R.id.text_end).text =
                                            it
                                    }
                                } else {
                                    holder.itemView.findViewById<TextView>(R.id.text_end).text =
                                        detailItem.end_address
                                }

                                // Gives this row's holder view the recorded locations, the
                                // distance and the braking and speeding points of this drive.
                                DriveTrackMapController(holder.itemView).setTrackData(
                                    detailItem.location,
                                    drive.distance,
                                    detailItem.brake,
                                    detailItem.over_speed
                                )

                                // Opens the detail screen with the drive and its data record, both
                                // serialized with Gson into KEY_DRIVE and KEY_DATA.
                                holder.itemView.setOnClickListener {
                                    val intent =
                                        Intent(it.context, DriveDetailActivity::class.java)
                                    val gson = Gson()
                                    val json = gson.toJson(drive)
                                    intent.putExtra("KEY_DRIVE", json)
                                    intent.putExtra(
                                        "KEY_DATA", gson.toJson(detailItem)
                                    )
                                    it.context.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    class HeaderViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

    }

    /**
     * Looks up the two event TextViews once when the holder is created, so binds need no repeated
     * lookups for them.
     */
    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        private val speedOverText = mView.findViewById<TextView>(R.id.text_speed_over)
        private val brakingText = mView.findViewById<TextView>(R.id.text_braking)

        fun getSpeedOverText(): TextView {
            return speedOverText
        }

        fun getBrakingText(): TextView {
            return brakingText
        }
    }

    /**
     * Resolves the start address from the first recorded location. An empty or null location list
     * returns "" and leaves the view untouched. A non-empty result from lookupAddress is written
     * to the view and the record at once. Otherwise a background fetch runs, and its result is
     * applied on the main thread.
     */
    fun loadStartAddress(detailItem: DriveRecordDataBean?, textStart: TextView): String? {
        try {
            return if (detailItem?.location.isNullOrEmpty()) {
                ""
            } else {
                // run is inline, so the return inside it leaves loadStartAddress itself; the
                // trailing "" applies only when the first location is null.
                detailItem?.location!![0]?.run {
                    var address: String? = LocationUploader.instance.lookupAddress(this.longitude, this.latitude)
                    if (!address.isNullOrEmpty()) {
                        textStart.text = address
                        detailItem.start_address = address
                    } else {
                        // The latitude is stored as the view's tag to mark which location this
                        // view is waiting for. If the row is rebound in the meantime, its tag is
                        // cleared or replaced, so a late result for latitude 31.2 is dropped if
                        // the tag no longer equals 31.2.
                        textStart.tag = this.latitude
                        // The fetched address is also saved to the record, so later binds of this
                        // drive show it without another fetch.
                        BackgroundExecutor.runInBackground {
                            address = LocationUploader.instance
                                .getFullAddress(this.longitude, this.latitude)

                            if (!address.isNullOrEmpty()) {
                                handler.post {
                                    // Skip if the view has been rebound to another location meanwhile
                                    if (textStart.tag == this.latitude) {
                                        textStart.text = address
                                        detailItem.start_address = address
                                    }
                                }
                            }
                        }
                    }
                    // Returns the address as it stands when the task is queued; the background
                    // result reaches the view only through the posted block.
                    return address
                } ?: ""
            }
        } catch (th: Throwable) {
            // Any failure is logged and the method falls through to return "".
            th.printStackTrace()
            KLog.error(HistoryMapFragment.getTag2(), th)
        }

        return ""
    }

    /**
     * Mirrors loadStartAddress for the last recorded location, but hands the address to callback
     * instead of setting textEnd; textEnd is used only to hold the latitude tag for the staleness
     * check.
     */
    fun loadEndAddress(
        detailItem: DriveRecordDataBean?, textEnd: TextView, callback: (String) -> Unit
    ): String? {
        try {
            return if (detailItem?.location.isNullOrEmpty()) {
                ""
            } else {
                detailItem?.location!!.lastOrNull()?.run {
                    var address: String? = LocationUploader.instance.lookupAddress(this.longitude, this.latitude)
                    if (!address.isNullOrEmpty()) {
                        callback(address!!)
                        detailItem.end_address = address
                    } else {
                        // Same tag guard as the start address: the posted callback runs only while
                        // textEnd still carries this latitude.
                        textEnd.tag = this.latitude
                        BackgroundExecutor.runInBackground {
                            address = LocationUploader.instance
                                .getFullAddress(this.longitude, this.latitude)

                            if (!address.isNullOrEmpty()) {
                                handler.post {
                                    // Skip if the view has been rebound to another location meanwhile
                                    if (textEnd.tag == this.latitude) {
                                        callback(address!!)
                                        detailItem.end_address = address
                                    }
                                }
                            }
                        }
                    }
                    // This is a non-local return from loadEndAddress, so the value is the
                    // synchronous lookup result; the fetched address only reaches callback.
                    return address
                } ?: ""
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            KLog.error(HistoryMapFragment.getTag2(), th)
        }

        return ""
    }
}

/*
 * Shows one member's footprint places in a RecyclerView: a header row at position 0 holds the
 * member's name and avatar, date navigation and map buttons, and the places follow it in reverse
 * order. updateList replaces the data, resets the selection and sizes the list before a full
 * rebind. setSelectedIndex and the refresh methods rebind only the place rows. Row taps and the
 * bold selected row both use the index into placeList, not the adapter position. A touch
 * interceptor checks touches against touch_view, and a scroll listener reports top state and
 * offset through FootPrintCallback.
 */
package com.cydalin.geo.ui.history.footprint

import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.log.KLog
import app.util.DateUtils2
import app.util.DensityUtils

import image.AvatarLoader

import com.cydalin.geo.R
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.MapTypeDialog
import com.cydalin.geo.ui.geofence.GeofenceAddActivity
import com.cydalin.geo.ui.geofence.GeofenceTypeActivity
import com.cydalin.geo.ui.geofence.GeofenceViewModel
import com.cydalin.geo.ui.history.HistoryTimelineBuilder
import com.cydalin.geo.ui.widget.CoverRecyclerView
import com.cydalin.geo.ui.widget.shadow.ShadowLayout

/**
 * The callback may be null; every use of it is null-safe, so the list works without a listener.
 */
class FootPrintListViewContainer(
    mView: View,
    mMapViewContainer: MapViewContainer,
    private val member: CircleBean.Member?,
    mCircleViewModel: CircleViewModel,
    mGeofenceViewModel: GeofenceViewModel,
    private val callback: FootPrintCallback?
) {
    /**
     * Index selected after construction and after each updateList; 0 is the first element of
     * placeList, which the reversed list draws as its bottom row.
     */
    private val defaultSelectedIndex = 0
    private val rootView = mView
    private val mapViewContainer = mMapViewContainer
    private val circleViewModel: CircleViewModel = mCircleViewModel
    private val geofenceViewModel: GeofenceViewModel = mGeofenceViewModel
    private val recyclerView: CoverRecyclerView = rootView.findViewById(R.id.drawer_recycle_view)
    private val adapter = MemberAdapter()
    private var selectedIndex = defaultSelectedIndex
    /**
     * The same mutable instance is refilled in place by updateList, so the adapter always reads
     * the current data.
     */
    private var placeList =  mutableListOf<TimePlace>()
    /**
     * Only its size is read, to choose full height or wrap for the list and which spacer the
     * header shows.
     */
    private var linePlaceList: List<TimePlace>? = null


    init {
        recyclerView.layoutManager = LinearLayoutManager(mView.context)
        // With no item animator, the full-range change notifications sent on every selection
        // redraw rows in place without change animations.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter
        // Returns false for touches inside touch_view's screen bounds and true for all others;
        // CoverRecyclerView decides what the result does.
        recyclerView.setDoTouchEvent(object : CoverRecyclerView.TouchInterceptor {
            override fun intercept(event: MotionEvent): Boolean {
                if(event==null){
                    return true
                }
                var view = rootView.findViewById<View>(R.id.touch_view)
                var rawX = event.rawX
                var rawY = event.rawY
                // Raw coordinates are screen-relative, matching getLocationOnScreen in
                // isTouchInside, so the test holds wherever the list sits or scrolls.
                return !isTouchInside(view, rawX.toInt(), rawY.toInt())
            }
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically reads only the sign of its argument, so this asks whether
                // the list can still move toward its top; the callback receives true when it is at
                // the top.
                val canScrollUp = this@FootPrintListViewContainer.recyclerView.canScrollVertically(-100)
                val scrollOffset = getScrollOffset()
                callback?.onScrollChanged(!canScrollUp, scrollOffset)
            }
        })
        selectedIndex = defaultSelectedIndex
    }

    /**
     * Estimates pixels scrolled as first visible position times that row's height minus its top:
     * position 2 with 300 px rows and top -40 gives 640. The !! requires a laid-out first visible
     * row, as there is during onScrolled.
     */
    fun getScrollOffset():Int{
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        val firstView = layoutManager.findViewByPosition(firstPos)
        return firstPos*firstView!!.height - firstView.top
    }
    /**
     * Hit test in screen coordinates using the measured size; edges count as inside, and a null
     * view counts as outside, so the interceptor then returns true.
     */
    fun isTouchInside(view: View?, rawX: Int, rawY: Int): Boolean {
        if(view==null){
            return false
        }
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation);
        val viewLeft = viewLocation[0];
        val viewRight = viewLeft + view.measuredWidth;
        val viewTop = viewLocation[1];
        val viewBottom = viewTop + view.measuredHeight;
        return viewTop <= rawY && rawY <= viewBottom && viewLeft <= rawX && rawX <= viewRight;
    }

    /**
     * Item count is placeList.size + 1 because of the header, so the header is present even when
     * there are no places.
     */
    inner class MemberAdapter :RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        private val normalViewType = 0
        private val headerViewType = -1

        override fun getItemCount(): Int {
            return placeList.size+1
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return headerViewType
            }
            return normalViewType
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            if (viewType == headerViewType) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_footprint_header, viewGroup, false)
                return HeaderViewHolder(view)
            }
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_footprint_list, viewGroup, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            var context = viewHolder.itemView.context
            if (viewHolder is MemberViewHolder) {
                // The list is shown in reverse order, the header takes position 0
                var reltivePos = placeList.size - (position - 1) -1
                // Only the index-0 row hides its connector arrow; the else branch restores it on
                // recycled holders.
                if (reltivePos == 0) {
                    viewHolder.arrowView.visibility = View.GONE
                } else {
                    viewHolder.arrowView.visibility = View.VISIBLE
                }
                val place = placeList[reltivePos]
                viewHolder.itemView.setOnClickListener {
                    // The map container receives the placeList index, the same index space as
                    // selectedIndex.
                    mapViewContainer.focusPlace(reltivePos, false)
                }
                if (place.address.isNullOrEmpty()) {
                    viewHolder.addressView.text =viewHolder.itemView.resources.getString(R.string.location_address_error)
                } else {
                    viewHolder.addressView.text = place.address
                }

                // After the negation, isTimeStay is true for places that are not short stays; only
                // those rows get the duration, the time range, the stay marker and the geofence
                // handling.
                var isTimeStay = HistoryTimelineBuilder.isShortStay(place)
                isTimeStay = !isTimeStay
                // The end_time minus time difference is divided by 1000 and truncated to Int
                // before formatting; a difference of 5,400,000 gives 5400.
                val stayTimeMs = ((place.end_time -place.time)/1000).toInt()
                if (isTimeStay) {
                    viewHolder.itemView.findViewById<TextView>(R.id.text_time_range).text = "("+DateUtils2.formatDuration(viewHolder.itemView.context, stayTimeMs)+")"
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.text_time_range).text = ""
                }

                val timeStr: String
                if (isTimeStay) {
                    timeStr = FootPrintTimeFormatter.formatTimeRange(context, place)
                } else {
                    timeStr = FootPrintTimeFormatter.formatTime(context, place)
                }
                viewHolder.timeView.text = timeStr

                // Precedence: index 0 takes the start icon and the last index the end icon, even
                // for long stays; a single place gets the start icon.
                val imageResId =
                    if (reltivePos == 0) {
                        R.drawable.ic_mark_history_start1
                    } else if (reltivePos == placeList.size - 1) {
                        R.drawable.ic_mark_history_end1
                    } else if (isTimeStay) {
                        R.drawable.ic_mark_history_time1
                    } else {
                        R.drawable.ic_mark_history_dot2
                    }
                viewHolder.itemView.findViewById<ImageView>(R.id.image_type).setImageResource(imageResId)

                // Typefaces are set in both branches because recycled holders keep the previous
                // row's typeface.
                if (selectedIndex == reltivePos) {
                    viewHolder.addressView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                    viewHolder.timeView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                    viewHolder.itemView.findViewById<TextView>(R.id.text_time_range).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                } else {
                    viewHolder.addressView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                    viewHolder.timeView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                    viewHolder.itemView.findViewById<TextView>(R.id.text_time_range).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                }

                if (isTimeStay) {
                    // latitude must be non-null here or the !! throws. A containing geofence hides
                    // the add-place button and replaces the address text.
                    val geofenceBean = geofenceViewModel.findFenceContaining(place?.latitude!!, place.longitude)
                    if (geofenceBean != null) {
                        viewHolder.itemView.findViewById<LinearLayout>(R.id.add_places).visibility = View.GONE
                        var fenceName = geofenceBean.fence_name
                        // Name fallback goes fence name, then address, then the error string.
                        if (fenceName.isNullOrEmpty()) {
                            fenceName = place.address
                        }
                        if (fenceName.isNullOrEmpty()) {
                            viewHolder.addressView.text =viewHolder.itemView.resources.getString(R.string.location_address_error)
                        } else {
                            viewHolder.addressView.text = fenceName
                        }

                    } else {
                        viewHolder.itemView.findViewById<LinearLayout>(R.id.add_places).visibility = View.VISIBLE
                    }
                    // The listener is reattached on every bind, even when the button is hidden, so
                    // a recycled row always opens the screen for its current place.
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.add_places).setOnClickListener {
                        val circle = circleViewModel.curCircleLive.value
                        // Without a current circle the tap does nothing. For the user's own
                        // circle, the place's address and a Location with its coordinates go to
                        // GeofenceTypeActivity; for other circles they go straight to
                        // GeofenceAddActivity.
                        if (circle != null) {
                            val intent: Intent
                            if (AccountManager.instanceHolder.isOwnCircle(circle)) {
                                intent = Intent(viewHolder.itemView.context, GeofenceTypeActivity::class.java)
                            } else {
                                intent =Intent(viewHolder.itemView.context, GeofenceAddActivity::class.java)
                            }
                            intent.putExtra("KEY_add_source", "Record")
                            intent.putExtra("KEY_ADD_ADDRESS_NAME", place.address)
                            val address = Location("")
                            address.latitude = place?.latitude!!
                            address.longitude = place.longitude
                            intent.putExtra("KEY_ADD_ADDRESS", address)
                            context.startActivity(intent)
                        }
                    }
                } else {
                    // Rows that are short stays hide add_places, clearing state a recycled holder
                    // may carry.
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.add_places).visibility = View.GONE
                }
            } else if (viewHolder is HeaderViewHolder) {
                // With a null member, the name and avatar views are left as they are.
                if (member != null) {
                    viewHolder.itemView.findViewById<TextView>(R.id.text_name).text = member.username
                    AvatarLoader.loadAvatar(
                        viewHolder.itemView.context,
                        member.avatar,
                        member.username,
                        viewHolder.itemView.findViewById<ImageView>(R.id.image_avatar)
                    )
                }
                viewHolder.itemView.findViewById<ImageView>(R.id.image_date_right).setOnClickListener {
                    callback?.onNextDate()
                }
                viewHolder.itemView.findViewById<ImageView>(R.id.image_date_left).setOnClickListener {
                    callback?.onPreviousDate()
                }
                viewHolder.itemView.findViewById<TextView>(R.id.text_date).setOnClickListener {
                    callback?.onDateClick()
                }
                viewHolder.itemView.findViewById<TextView>(R.id.text_week).setOnClickListener {
                    callback?.onDateClick()
                }
                viewHolder.itemView.findViewById<ShadowLayout>(R.id.image_location_reset).setOnClickListener {
                    mapViewContainer.fitBounds()
                }
                // A new MapTypeDialog is built on each header bind around the map-type button,
                // with a lambda that reapplies the map settings.
                MapTypeDialog(viewHolder.itemView.findViewById<ShadowLayout>(R.id.image_map_type)){
                    mapViewContainer.applyMapSettings()
                }
                // The empty view's tag works as a first-bind flag. On the header view's first bind
                // it stays hidden even with no places, and the tag is set to true. Later binds
                // with an empty list then show it.
                if (!placeList.isNullOrEmpty()) {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
                } else if (viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_empty).tag == true) {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
                } else {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
                }
                viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_empty).tag = true
                // A line of more than one point shows map_spacing_view, sized in updateList;
                // otherwise map_spacing_holder is shown instead.
                if (linePlaceList != null && linePlaceList!!.size > 1) {
                    viewHolder.itemView.findViewById<View>(R.id.map_spacing_view).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<View>(R.id.map_spacing_holder).visibility = View.GONE
                } else {
                    viewHolder.itemView.findViewById<View>(R.id.map_spacing_holder).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<View>(R.id.map_spacing_view).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Caches the three views set on every bind; other row views are looked up by id each time.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addressView: TextView = itemView.findViewById(R.id.text_address)
        val timeView: TextView = itemView.findViewById(R.id.text_time)
        val arrowView: View = itemView.findViewById(R.id.layout_arrow)
    }
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Rebinding positions 1 through size covers every place row but not the header, so only row
     * styling follows the new index. Nothing is notified when there are no places.
     */
    fun setSelectedIndex(selectedIndex: Int, isPlay: Boolean) {
        this.selectedIndex = selectedIndex
        if (!placeList.isNullOrEmpty()) {
            adapter.notifyItemRangeChanged(1, placeList!!.size)
        }
    }

    /**
     * Rebinds all place rows without touching the header; it does nothing when there are no
     * places.
     */
    fun refreshItems() {
        if (!placeList.isNullOrEmpty()) {
            adapter.notifyItemRangeChanged(1, placeList!!.size)
        }
    }

    /**
     * Same rebind of the place rows as refreshItems, skipped when the list is empty.
     */
    fun refreshItemsOnResume() {
        if (!placeList.isNullOrEmpty()) {
            adapter.notifyItemRangeChanged(1, placeList!!.size)
        }
    }

    /**
     * Order: selection resets to 0, data is replaced in place, sizes are set, then
     * notifyDataSetChanged rebinds the header and rows with the new state.
     */
    fun updateList(placeList: List<TimePlace>, linePlaceList: List<TimePlace>) {
        this.selectedIndex = defaultSelectedIndex
        this.placeList.clear()
        this.placeList.addAll(placeList)
        this.linePlaceList = linePlaceList
        if (linePlaceList.size > 1) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. A line of more than one point lets the
            // list fill its parent and shows the bottom shadow; otherwise the list wraps its rows.
            recyclerView.layoutParams.height = -1
            rootView.findViewById<ImageView>(R.id.image_bottom_shadow).visibility = View.VISIBLE
        } else {
            recyclerView.layoutParams.height = -2
            rootView.findViewById<ImageView>(R.id.image_bottom_shadow).visibility = View.GONE
        }
        KLog.info("updateList "+linePlaceList.size)
        if (rootView.findViewById<FrameLayout>(R.id.map_spacing) != null) {
            val layoutParams = rootView.findViewById<View>(R.id.map_spacing_view).getLayoutParams()
            // Spacer height is layout_footprint's current height minus 136 dp: 1800 px at 3x
            // density gives 1800 - 408 = 1392 px. Only the LayoutParams object changes, so the new
            // height applies when that view is next laid out.
            layoutParams.height = rootView.findViewById<RelativeLayout>(R.id.layout_footprint).height -
                    DensityUtils.dpToPx(rootView.context, 68 + 68f)
            KLog.info("layoutParams.height = ${layoutParams.height}")
        }
        adapter.notifyDataSetChanged()
    }
    /**
     * Date events come from the header buttons, and both the date and week texts call onDateClick.
     * In onScrollChanged, hasAlpha is true when the list is at its top, and dy is the
     * getScrollOffset estimate.
     */
    interface  FootPrintCallback{
        fun onNextDate()
        fun onPreviousDate()
        fun onDateClick()
        fun onScrollChanged(hasAlpha:Boolean, dy:Int)
    }
}

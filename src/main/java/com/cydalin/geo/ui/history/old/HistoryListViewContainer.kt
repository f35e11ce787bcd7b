/*
 * Drives the list in the history drawer: each TimePlace is a numbered row showing its address and
 * time, and one row can be highlighted. setPlaceList fills the shared placeList and clears the
 * selection. onSelect moves the highlight and can smooth-scroll to it. Row taps go to
 * HistoryMapController. The drawer layout asks isAtTop before it takes over a gesture. The inner
 * adapter reads placeList and selectedPosition directly, so any change to them needs a notify call
 * before the rows show it.
 */
package com.cydalin.geo.ui.history.old

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.widget.DrawerFlipLayoutOld
import java.text.SimpleDateFormat
import java.util.Date

class HistoryListViewContainer {


    private var fragment: Fragment

    private var view: View

    private var mapViewContainer: HistoryMapController

    private var recyclerView: RecyclerView
    private var adapter: MemberAdapter

    /**
     * -1 means no row is highlighted; setPlaceList resets to it so a new list never keeps a stale
     * highlight.
     */
    private val noSelectedPosition = -1
    private var selectedPosition = -1
    private var placeList: MutableList<TimePlace>

    constructor (fragment: Fragment, view: View, mapViewContainer: HistoryMapController) {
        this.fragment = fragment
        this.view = view
        this.mapViewContainer = mapViewContainer
        recyclerView = view.findViewById(R.id.drawer_recycle_view)
        // The drawer intercepts a drag only while the list cannot scroll further up, so scrolling
        // the list and dragging the drawer don't compete. layout_bottom is handed to it as the
        // view it hides.
        this.view.findViewById<DrawerFlipLayoutOld>(R.id.drawer_layout)
            .setCanInterceptCallback { isAtTop() }
        this.view.findViewById<DrawerFlipLayoutOld>(R.id.drawer_layout)
            .setHideView(this.view.findViewById<RelativeLayout>(R.id.layout_bottom))

        recyclerView.layoutManager = LinearLayoutManager(view.context)

        adapter = MemberAdapter()
        recyclerView.adapter = adapter

        placeList = mutableListOf<TimePlace>()
    }

    fun onSelect(position: Int, isScroll: Boolean) {
        // Every row is rebound, so both the previously highlighted row and the new one redraw.
        selectedPosition = position
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
        if (isScroll == true && selectedPosition >= 0) {
            val scroller: LinearSmoothScroller =
                object : LinearSmoothScroller(view.context) {
                    override fun getVerticalSnapPreference(): Int {
                        // SNAP_TO_END lines up the target row's bottom edge with the bottom of the
                        // list.
                        return SNAP_TO_END
                    }
                }

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            if (adapter != null) {
                // The target is two rows past the selection, so the selected row stops with up to
                // two rows visible below it; selecting row 3 scrolls until row 5 sits at the
                // bottom.
                scroller.setTargetPosition(selectedPosition + 2)
            }
            layoutManager.startSmoothScroll(scroller)
        }
    }

    private fun isAtTop(): Boolean {
        // A direction of -1 asks about scrolling upward, so false means the list already shows its
        // first row.
        val canScroll = recyclerView.canScrollVertically(-1)
        KLog.verbose("canScroll " + canScroll)
        return !canScroll
    }

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        override fun onBindViewHolder(viewHolder: MemberViewHolder, position: Int) {
            // Both states hide the line, but INVISIBLE on the first row keeps its space while GONE
            // removes it on every other row.
            if (position == 0) {
                viewHolder.lineLayout.visibility = View.INVISIBLE
            } else {
                viewHolder.lineLayout.visibility = View.GONE
            }
            // Only the last row hides its arrow.
            if (position == itemCount - 1) {
                viewHolder.arrowLayout.visibility = View.GONE
            } else {
                viewHolder.arrowLayout.visibility = View.VISIBLE
            }
            val place = placeList.get(position)
            // The listener captures the position at bind time and is replaced on every rebind.
            viewHolder.itemView.setOnClickListener { view ->
                onItemClick(
                    position,
                    view
                )
            }
            if (place.address == null || place.address.isEmpty()) {
                viewHolder.addressText.text = String.format(
                    "      %s",
                    viewHolder.itemView.resources.getString(R.string.location_address_error)
                )
            } else {
                viewHolder.addressText.text = String.format("      %s", place.address)
            }
            viewHolder.timeText.text = formatTime(place.time)
            // Numbers count down: with 5 places, row 0 shows "5" and the last row shows "1".
            viewHolder.numberText.text = (placeList.size - position).toString()
            // Both branches set the colour and background because view holders are recycled and
            // would otherwise keep an old highlight.
            if (selectedPosition == position) {
                viewHolder.numberText.setTextColor(
                    ContextCompat.getColor(
                        viewHolder.numberText.context,
                        R.color.white
                    )
                )
                viewHolder.numberLayout.setBackgroundResource(R.mipmap.history_number_high)
            } else {
                viewHolder.numberText.setTextColor(
                    ContextCompat.getColor(
                        viewHolder.numberText.context,
                        R.color.text_main
                    )
                )
                viewHolder.numberLayout.setBackgroundResource(R.mipmap.history_number)
            }
        }

        // Timestamps with ten digits or fewer are in seconds and are converted to milliseconds.
        private fun formatTime(at: Long?): String {
            if (at == null) {
                return ""
            }
            var time = at
            // A ten-digit value such as 1700000000 is scaled to 1700000000000; a thirteen-digit
            // millisecond value keeps its length and is left as it is. Output is hours and minutes
            // in the device's default time zone.
            if (time.toString().length <= "1624898121".length) time *= 1000
            return SimpleDateFormat("HH:mm").format(Date(time))
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MemberViewHolder {
            val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_history_list, viewGroup, false)
            return MemberViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return placeList.size
        }


    }

    private fun onItemClick(position: Int, view: View) {
        // Only the index is passed on, with isRefresh false.
        mapViewContainer.selectPlace(position, isRefresh = false)
    }

    inner class MemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val numberText: TextView
        val addressText: TextView
        val timeText: TextView
        val numberLayout: View
        val lineLayout: View
        val arrowLayout: View

        init {
            numberText = itemView.findViewById(R.id.text_number)
            addressText = itemView.findViewById(R.id.text_address)
            timeText = itemView.findViewById(R.id.text_time)
            numberLayout = itemView.findViewById(R.id.layout_number)
            lineLayout = itemView.findViewById(R.id.layout_line)
            arrowLayout = itemView.findViewById(R.id.layout_arrow)
        }
    }

    /**
     * Redraws all rows without changing the data or the selection.
     */
    fun refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
    }

    fun setPlaceList(places: List<TimePlace>, isScroll: Boolean) {
        selectedPosition = noSelectedPosition
        // The list is cleared and refilled in place because the adapter reads this same list
        // object.
        placeList.clear()
        placeList.addAll(places)
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
        // An empty list shows layout_empty with the history_empty text; any other list hides it.
        if (places.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.layout_empty).setVisibility(View.VISIBLE)
            view.findViewById<TextView>(R.id.text_empty)
                .setText(view.resources.getString(R.string.history_empty))
        } else {
            view.findViewById<LinearLayout>(R.id.layout_empty).setVisibility(View.GONE)
        }
    }
}

/*
 * Shows a member's visited places as a numbered list inside a drawer and keeps one row
 * highlighted. updatePlaces replaces the shared places list and clears the selection. select marks
 * a row and can smooth-scroll to it. The adapter reads both places and selectedIndex on every
 * bind, and a tapped row's position is handed to the MapViewContainer through focusPlace. The init
 * block sets up the DrawerFlipLayout so that whether it may intercept touches depends on the list
 * being scrolled to the top.
 */
package com.cydalin.geo.ui.history

import android.annotation.SuppressLint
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

import com.gyf.immersionbar.ImmersionBar
import app.log.KLog as DebugLog
import com.cydalin.geo.core.network.bean.TimePlace
import com.cydalin.geo.ui.history.footprint.MapViewContainer
import com.cydalin.geo.ui.widget.DrawerFlipLayout
import com.cydalin.geo.R

import java.text.SimpleDateFormat

class HistoryListViewContainer(private val fragment: Fragment, private val rootView: View, private val mapViewContainer: MapViewContainer) {
    private val recyclerView: RecyclerView = rootView.findViewById(R.id.drawer_recycle_view)
    private val adapter: MemberAdapter

    /**
     * Marks that no row is highlighted. select skips scrolling for this value and for any other
     * negative index.
     */
    private val noPosition = -1
    private var selectedIndex = noPosition

    /**
     * Backing list for the adapter. In this class only updatePlaces changes it, and every change
     * is followed by a full adapter refresh.
     */
    private val places = mutableListOf<TimePlace>()

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberText: TextView = itemView.findViewById(R.id.text_number)
        val addressText: TextView = itemView.findViewById(R.id.text_address)
        val timeText: TextView = itemView.findViewById(R.id.text_time)
        val numberLayout = itemView.findViewById<View>(R.id.layout_number)
        val lineView: View = itemView.findViewById(R.id.layout_line)
        val arrowView: View = itemView.findViewById(R.id.layout_arrow)
    }

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {

        // Timestamps of up to 10 digits are in seconds and are converted to milliseconds
        @SuppressLint("SimpleDateFormat")
        private fun formatTime(time: Long?): String {
            var time1 = time ?: return ""
            // A 10-digit value such as 1700000000 becomes 1700000000000, while longer values are
            // taken as milliseconds already. SimpleDateFormat formats the result in the device's
            // default time zone.
            if(time1.toString().length <= 10){
                time1 = time1.times(1000);
            }
            val formatter = SimpleDateFormat("HH:mm")
            return formatter.format(time1)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // The first row keeps the space of its connector line but hides it (INVISIBLE), while
            // every other row removes it from layout (GONE).
            if(position == 0) {
                holder.lineView.visibility = View.INVISIBLE
            } else {
                holder.lineView.visibility = View.GONE
            }
            // Only the last row has no arrow below it.
            if(position == itemCount - 1) {
                holder.arrowView.visibility = View.GONE
            } else {
                holder.arrowView.visibility = View.VISIBLE
            }
            val item = places[position]
            // The listener keeps the position given to this bind and passes it on as the place
            // index.
            holder.itemView.setOnClickListener { onItemClick(position) }
            if (item.address.isNullOrEmpty()) {
                holder.addressText.text = String.format("    %s", holder.itemView.resources.getString(R.string.location_address_error))
            } else {
                holder.addressText.text = String.format("    %s", item.address)
            }
            holder.timeText.text = formatTime(item.time)
            // Numbers count down from the list size: with 5 places, position 0 shows 5 and
            // position 4 shows 1.
            holder.numberText.text = "" + (places.size - position)
            // Only the row at selectedIndex gets white text and the highlighted badge. noPosition
            // matches no row, so all rows then get the plain style.
            if (selectedIndex == position) {
                holder.numberText.setTextColor(ContextCompat.getColor(holder.numberText.context, R.color.white))
                holder.numberLayout.setBackgroundResource(R.mipmap.history_number_high)
            } else {
                holder.numberText.setTextColor(ContextCompat.getColor(holder.numberText.context, R.color.text_main))
                holder.numberLayout.setBackgroundResource(R.mipmap.history_number)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_history_list, parent, false)
            return MemberViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return places.size
        }

        private fun onItemClick(position: Int) {
            mapViewContainer.focusPlace(position, false)
        }
    }

    init {
        // The callback the drawer uses to decide whether it may intercept returns true only when
        // the list cannot scroll further up.
        rootView.findViewById<DrawerFlipLayout>(R.id.drawer_layout).setCanInterceptCallback { isAtTop() }
        rootView.findViewById<DrawerFlipLayout>(R.id.drawer_layout).setHideView(rootView.findViewById<RelativeLayout>(R.id.layout_bottom))
        rootView.findViewById<DrawerFlipLayout>(R.id.drawer_layout).setBarHeight(ImmersionBar.getStatusBarHeight(fragment))
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        adapter = MemberAdapter()
        recyclerView.adapter = adapter
    }

    private fun isAtTop(): Boolean {
        // Direction -1 asks about scrolling toward the start, so false means the list is already
        // at its top.
        val canScroll = recyclerView.canScrollVertically(-1)
        DebugLog.verbose("canScroll $canScroll")
        return !canScroll
    }

    fun select(index: Int, scroll: Boolean) {
        // All rows are rebound so that the old highlight is cleared and the new one is drawn.
        selectedIndex = index
        adapter?.notifyDataSetChanged()
        if (scroll && selectedIndex >= 0) {
            val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(rootView.context){
                // SNAP_TO_END lines the target row up with the bottom edge of the list.
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_END
                }
            }

            (recyclerView.layoutManager as LinearLayoutManager).apply {
                // The scroll targets three rows past the selection, so the selected row ends up
                // above the bottom edge. For index 4, row 7 is the row brought to the bottom.
                smoothScroller.targetPosition = selectedIndex + 3
                startSmoothScroll(smoothScroller)
            }
        }
    }

    fun updatePlaces(placeList: List<TimePlace>, scroll: Boolean) {
        // The selection is reset first because an old index would point into the replaced list.
        selectedIndex = noPosition
        places.clear()
        places.addAll(placeList)
        adapter?.notifyDataSetChanged()
        // An empty list shows the empty-state panel with the history_empty text. Otherwise the
        // panel is hidden.
        if(placeList.isEmpty()) {
            rootView.findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.text_empty).text = rootView.resources.getString(R.string.history_empty)
        } else {
            rootView.findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
        }
    }
}

/*
 * Shows a list of circles in a RecyclerView, one row per CircleBean. updateCircles replaces the
 * whole list and the selected circle id, then redraws every row. onBindViewHolder reads both to
 * fill each row and hands the tapped row's bean to the OnCircleClickListener. A second holder type
 * with create and join buttons also reports a tap, with an empty CircleBean, before opening the
 * matching activity.
 */
package com.cydalin.geo.ui.circle

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.geo.R
import app.log.KLog
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.add.CircleCreateActivity
import com.cydalin.geo.ui.add.CircleJoinActivity
import java.util.LinkedList

class CircleAdapter(
        private val mCircleViewModel: CircleViewModel,
        private val mCallback: OnCircleClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    companion object {
        const val TYPE_ADD = 1

        const val TYPE_ITEM = 2
    }

    /**
     * Owned by the adapter and changed only by updateCircles, so getItemCount and binding always
     * see the same size.
     */
    private val circles = LinkedList<CircleBean>()

    /**
     * Compared against each bean's id during binding to decide whether the check mark shows; it
     * stays 0 until updateCircles sets it.
     */
    private var selectedCircleId: Int = 0

    fun updateCircles(list: List<CircleBean>, selCircleId: Int) {
        selectedCircleId = selCircleId
        circles.clear()
        circles.addAll(list)
        // Redraws every row because both the list and the selection may have changed; no per-item
        // difference is worked out.
        notifyDataSetChanged()
        KLog.info("update " + circles.size)
    }

    override fun getItemCount(): Int {
        return circles.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Guards against a stale position so that circles[position] cannot throw.
            if (position >= circles.size) {
                return
            }
            val bean = circles[position]
            if (selectedCircleId == bean.id)
            {
                holder.checkImage.visibility = View.VISIBLE
            }
            else
            {
                holder.checkImage.visibility = View.GONE
            }

            // For example, a circle named Family with member_count 4 shows as "Family (4)".
            holder.nameView.text = String.format("%s (%s)", bean.name, bean.member_count)
            // Type 1 gets the permanent icon, and any other value falls back to the day3 drawable.
            holder.typeImage.setImageResource(if (bean.type == 1) R.mipmap.ic_circle_permanent else R.drawable.ic_circle_day3)
            // A row gets the "new" marker when its id is in the cache manager's addCircleList; the
            // check runs at each bind, so the marker changes only when the row is bound again.
            if (CircleCacheManager.getInstance().addCircleList.contains(bean.id)) {
                holder.newView.visibility = View.VISIBLE
            } else {
                holder.newView.visibility = View.GONE
            }
            // The first row hides its divider, so lines appear only between rows.
            if(position == 0){
                holder.lineView.visibility = View.GONE
            }else{
                holder.lineView.visibility = View.VISIBLE
            }
            // The listener captures this row's bean, so it is set again on every bind to match a
            // recycled holder.
            holder.itemView.setOnClickListener {
                mCallback.onCircleClick(bean)
            }
        } else if (holder is AddViewHolder) {
            holder.createView.setOnClickListener {
                // Sends an empty CircleBean so the callback learns of the tap before the create
                // screen opens.
                mCallback.onCircleClick(CircleBean())

                val intent = Intent(it.context, CircleCreateActivity::class.java)
                it.context.startActivity(intent)
            }
            holder.joinView.setOnClickListener {
                mCallback.onCircleClick(CircleBean())

                val intent = Intent(it.context, CircleJoinActivity::class.java)
                it.context.startActivity(intent)
            }
        }
    }

    /**
     * Any viewType other than TYPE_ADD inflates a circle row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ADD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_add_view, parent, false)
            AddViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_view, parent, false)
            ItemViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_ITEM
    }

    inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView: TextView = mView.findViewById(R.id.text_name)
        val typeImage: ImageView = mView.findViewById(R.id.image_type)
        val checkImage: ImageView = mView.findViewById(R.id.image_check)
        val lineView: View = mView.findViewById(R.id.view_line)
        val newView: View = mView.findViewById(R.id.text_new)
    }

    inner class AddViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val createView: View = mView.findViewById(R.id.info_tab_create)
        val joinView: View = mView.findViewById(R.id.info_tab_join)
    }

    interface OnCircleClickListener {

        fun onCircleClick(circleId: CircleBean)

    }
}

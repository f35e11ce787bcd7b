/*
 * Holds a list adapter for feedback types that reads and changes all of its state through static
 * companion functions, not through fields. Binding asks getSelectedIndex for the checked row and
 * getTypeResIds for the labels. A click goes through the public onItemClick to the private
 * onItemClicked, which stores the index, writes the label into the view from getTypeLayout,
 * refreshes the adapter and calls dismissDialog.
 */
package com.cydalin.geo.ui.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.geo.R

abstract class FeedbackTypeView {
    /**
     * The rows match those of the dialog-based adapter: a name, a check image shown only for the
     * selected position, and a divider hidden on row 0.
     */
    inner class TypeAdapter : RecyclerView.Adapter<TypeAdapter.ItemViewHolder>() {
        inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val nameText: TextView = mView.findViewById(R.id.text_name)
            val checkImage: ImageView = mView.findViewById(R.id.image_check)
            val divider: View = mView.findViewById(R.id.view_line)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_type_view, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // 设置
            if (getSelectedIndex(null) == position) {
                holder.checkImage.visibility = View.VISIBLE
            } else {
                holder.checkImage.visibility = View.GONE
            }
            holder.nameText.text = holder.nameText.context.getString(getTypeResIds(null)[position])
            if (position == 0) {
                holder.divider.visibility = View.GONE
            } else {
                holder.divider.visibility = View.VISIBLE
            }
            // 点击
            holder.itemView.setOnClickListener { v -> onItemClick(null, position, this@TypeAdapter, v) }

        }

        /**
         * A public entry point that forwards its arguments unchanged, so callers can pass their
         * own FeedbackTypeView and adapter.
         */
        fun onItemClick(feedbackView: FeedbackTypeView?, position: Int, adapter: TypeAdapter, view: View) {
            onItemClicked(feedbackView, position, adapter, view)
        }

        private fun onItemClicked(feedbackView: FeedbackTypeView?, position: Int, adapter: TypeAdapter, view: View) {
            setSelectedIndex(feedbackView, position)
            getTypeLayout(feedbackView).findViewById<TextView>(R.id.text_type).text = view.context.getString(getTypeResIds(feedbackView)[position])
            // This refreshes the adapter passed as an argument, which is not necessarily the one
            // whose row was clicked.
            adapter.notifyDataSetChanged()
            dismissDialog(feedbackView)
        }

        override fun getItemCount(): Int {
            return getTypeResIds(null).size
        }
    }

    /**
     * All five functions take a nullable FeedbackTypeView, and every call inside TypeAdapter
     * passes null or forwards the value it was given.
     */
    companion object {
        @JvmStatic
        fun getTypeResIds(view: FeedbackTypeView?): List<Int> { throw NullPointerException() }
        @JvmStatic
        fun getTypeLayout(view: FeedbackTypeView?): View { throw NullPointerException() }
        @JvmStatic
        fun getSelectedIndex(@Suppress("UNUSED_PARAMETER") view: FeedbackTypeView?): Int { throw NullPointerException() }
        @JvmStatic
        fun setSelectedIndex(view: FeedbackTypeView?, index: Int) { throw NullPointerException() }
        @JvmStatic
        fun dismissDialog(view: FeedbackTypeView?) { throw NullPointerException() }
    }
}

/*
 * Shows a full-width, right-aligned dialog that lets the user pick one of two feedback types when
 * the layout_type row is tapped. The dialog, its inflated view and the adapter are created on the
 * first tap and kept in fields, and later taps call show() on the same dialog. On every tap, the
 * dialog's header text is copied from the row and a spacer is resized from the row's position on
 * screen. Tapping a list item stores its index in selectedIndex, writes its label into the row's
 * text_type, redraws the check marks and dismisses the dialog.
 */
package com.cydalin.geo.ui.account

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.geo.R
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory

class FeedbackTypeDialogView(private val layout_type: View, private val scrollView: ScrollView, mContext: AppCompatActivity) {

    /**
     * The list order fixes the indexes: 0 is the technical type and 1 is the product type, and
     * both selectedIndex and adapter positions index into this list.
     */
    private val typeResIds = listOf(R.string.feedback_type_technical, R.string.feedback_type_product)
    /**
     * Readable from outside but changed only by onItemClicked, and it starts at 0, the first
     * entry.
     */
    var selectedIndex = 0
        private set
    private var dialogView: View? = null
    private var dialog: CustomDialog? = null
    private var adapter: TypeAdapter? = null

    init {
        layout_type.setOnClickListener { onLayoutClicked(mContext, it) }
    }

    private fun onLayoutClicked(mContext: AppCompatActivity, layout: View) {
        layout_type.top
        // A null dialog means this is the first tap, so everything is built here; otherwise the
        // existing dialog and adapter are reused as they are.
        val preDialog = dialog
        if (preDialog == null) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.layout_feedback_type_dialog, null)
            dialogView = view
            dialog = DialogFactory.getInstance().createCommonDialog(view, mContext)
            // The zero decor padding, MATCH_PARENT width and RIGHT gravity make the dialog window
            // span the screen width, not sit as a centered box.
            dialog?.window?.let { window ->
                window.decorView.setPadding(0, 0, 0, 0)
                val layoutParams = window.attributes
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.gravity = Gravity.RIGHT
                window.attributes = layoutParams
            }

            // The adapter is kept in a field so that onItemClicked's notifyDataSetChanged and
            // later taps work on the same list that the RecyclerView shows.
            adapter = TypeAdapter()
            view.findViewById<RecyclerView>(R.id.recycle_view).apply {
                layoutManager = LinearLayoutManager(mContext)
                adapter = this@FeedbackTypeDialogView.adapter
            }
        } else {
            preDialog.show()
        }

        // 往上滚动，相应的往下调整
        dialogView?.findViewById<TextView>(R.id.text_holder)?.text = layout_type.findViewById<TextView>(R.id.text_type).text
        // The header copies the row's current label, and the spacer height is the row's top minus
        // the scroll offset, so the list lines up under the row. For example, top 600 and scrollY
        // 200 give a 400-pixel spacer.
        val theLP = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, -scrollView.scrollY + layout_type.top)
        dialogView?.findViewById<TextView>(R.id.view_holder)?.apply {
            layoutParams = theLP
        }
    }

    inner class TypeAdapter() : RecyclerView.Adapter<TypeAdapter.ItemViewHolder>() {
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
            if (selectedIndex == position) {
                holder.checkImage.visibility = View.VISIBLE
            } else {
                holder.checkImage.visibility = View.GONE
            }
            holder.nameText.text = holder.nameText.context.getString(typeResIds[position])
            // The first item hides its divider, so a line is drawn only between items.
            if (position == 0) {
                holder.divider.visibility = View.GONE
            } else {
                holder.divider.visibility = View.VISIBLE
            }
            // 点击
            holder.itemView.setOnClickListener { v -> onItemClicked(position, v) }

        }

        private fun onItemClicked(position: Int, view: View) {
            selectedIndex = position
            layout_type.findViewById<TextView>(R.id.text_type).text = view.context.getString(typeResIds[position])
            // All rows are rebound, so the check mark leaves the old item and shows on the new one
            // before the dialog closes.
            notifyDataSetChanged()
            dialog?.dismiss()
        }

        override fun getItemCount(): Int {
            return typeResIds.size
        }
    }
}

/*
 * Drives a circle switcher inside mView: a header row shows the current circle, and tapping it
 * opens a list of circles over a dimming background view. Whether that background view
 * (view_circle_dialog_bg) is visible is the open or closed state, and toggleList, collapseList and
 * handleBack all read it. isExpanded only picks the closed header style: a stroked background when
 * false, a visible shadow layout when true. The list is filled from
 * mCircleViewModel.circleListLive, and picking a different circle calls switchCurCircle and closes
 * the list.
 */
package com.cydalin.geo.ui.circle

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.add.CircleCreateActivity
import com.cydalin.geo.ui.add.CircleJoinActivity
import com.cydalin.geo.ui.widget.MaxLimitRecyclerView
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import org.json.JSONObject

class CircleDropdownPanel(
    private val mView: View,
    private val mCircleViewModel: CircleViewModel,
    private var isExpanded: Boolean
) {

    /**
     * Created once in init and reused; toggleList and refresh give it the current list and
     * selected id each time they run.
     */
    private var adapter: CircleAdapter

    init {
        val context = mView.context
        adapter = CircleAdapter(mCircleViewModel, object : CircleAdapter.OnCircleClickListener {
            override fun onCircleClick(bean: CircleBean) {
                // An entry with id 0 selects nothing; it only opens or closes the list.
                if (bean.id == 0) {
                    toggleList()
                    return
                }

                // Tapping the circle that is already current changes nothing and leaves the list
                // open; only a different id switches and closes.
                if (bean.id != mCircleViewModel.curCircleId2) {
                    mCircleViewModel.switchCurCircle(bean)
                    toggleList()
                }
            }
        })

        mView.findViewById<MaxLimitRecyclerView>(R.id.recycle_view).apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, a bare adapter would name the RecyclerView's own property, so the
            // panel's field is reached through the qualified this.
            adapter = this@CircleDropdownPanel.adapter
        }

        mView.findViewById<LinearLayout>(R.id.layout_circle_info)
            .setOnClickListener { toggleList() }

        mView.findViewById<View>(R.id.view_circle_dialog_bg).setOnClickListener {
            toggleList()
        }
        // Applies the style passed to the constructor before any list is opened.
        setExpanded(isExpanded)


        mView.findViewById<LinearLayout>(R.id.info_tab_create).setOnClickListener {
            // With the list open, toggleList closes it before the activity starts.
            toggleList()
            val intent = Intent(it.context, CircleCreateActivity::class.java)
            it.context.startActivity(intent)
        }
        mView.findViewById<LinearLayout>(R.id.info_tab_join).setOnClickListener {
            toggleList()
            val intent = Intent(it.context, CircleJoinActivity::class.java)
            it.context.startActivity(intent)
        }
    }

    /**
     * Does nothing while the background is still shown, so callers must hide view_circle_dialog_bg
     * first, as toggleList and handleBack do. With isExpanded false the header gets its stroked
     * background back; when true the shadow returns and the filled background set on opening
     * stays.
     */
    private fun collapseList() {
        if (!mView.findViewById<View>(R.id.view_circle_dialog_bg).isShown) {
            mView.findViewById<LinearLayout>(R.id.layout_recycle_view).visibility = View.GONE
            if (!isExpanded) {
                mView.findViewById<LinearLayout>(R.id.layout_circle_info)
                    .setBackgroundResource(R.drawable.shape_circle_select_bg_stroke)
            } else {
                mView.findViewById<ShadowLayout>(R.id.layout_circle_info_shadow).visibility =
                    View.VISIBLE
            }
            mView.findViewById<ImageView>(R.id.image_arrow).setImageResource(R.drawable.ic_arrow_down)
        }
    }

    private fun toggleList() {
        if (!mView.findViewById<View>(R.id.view_circle_dialog_bg).isShown) {
            // Opening needs a loaded list; while circleListLive holds null the tap does nothing.
            mCircleViewModel.circleListLive.value?.let {
                mView.findViewById<View>(R.id.view_circle_dialog_bg).visibility = View.VISIBLE
                mView.findViewById<LinearLayout>(R.id.layout_recycle_view).visibility = View.VISIBLE
                mView.findViewById<LinearLayout>(R.id.layout_circle_info)
                    .setBackgroundResource(R.drawable.shape_circle_select_bg)
                mView.findViewById<ImageView>(R.id.image_arrow).setImageResource(R.drawable.ic_arrow_up)

                // Rebinds the adapter with the latest list and current id on each opening, so it
                // never shows an earlier opening's data.
                adapter.updateCircles(it, mCircleViewModel.curCircleId2)
                mView.findViewById<ShadowLayout>(R.id.layout_circle_info_shadow).visibility =
                    View.GONE

                // Each opening logs one event with the circle count, e.g. circle_number 4 for four
                // circles.
                AnalyticsTracker.getInstance().trackEvent(
                    "CircleList",
                    JSONObject().apply {
                        put("circle_number", it.size)
                    })
            }
        } else {
            // Hides the background before collapseList, whose guard would otherwise skip the
            // reset.
            mView.findViewById<View>(R.id.view_circle_dialog_bg).visibility = View.GONE
            collapseList()
        }
    }

    /**
     * Returns true, consuming the back press, whenever the circle list is on screen, closing it if
     * the background is shown; returns false when the list view is missing or not visible.
     */
    fun handleBack(): Boolean {
        val recyclerView = mView.findViewById<MaxLimitRecyclerView>(R.id.recycle_view)
        if (recyclerView != null && recyclerView.isShown) {
            if (mView.findViewById<View>(R.id.view_circle_dialog_bg).isShown) {
                mView.findViewById<View>(R.id.view_circle_dialog_bg).visibility = View.GONE
                mView.findViewById<LinearLayout>(R.id.layout_recycle_view).visibility = View.GONE
                collapseList()
            }
            return true
        }
        return false
    }

    fun hideCircleInfo() {
        mView.findViewById<LinearLayout>(R.id.layout_circle_info).visibility = View.GONE
        mView.findViewById<ShadowLayout>(R.id.layout_circle_info_shadow).visibility = View.GONE
        mView.findViewById<LinearLayout>(R.id.layout_recycle_view).visibility = View.GONE
        mView.findViewById<View>(R.id.image_new_dot).visibility = View.GONE
    }

    fun setContainerVisible(isVisible: Boolean) {
        if (isVisible) {
            mView.findViewById<RelativeLayout>(R.id.layout_circle_container).visibility =
                View.VISIBLE
        } else {
            mView.findViewById<RelativeLayout>(R.id.layout_circle_container).visibility = View.GONE
        }
    }

    /**
     * Rebinds the list without opening it; collapseList then resets the header and arrow only if
     * the list is closed.
     */
    fun refresh() {
        val circleList = mCircleViewModel.circleListLive.value
        if (circleList != null) {
            adapter.updateCircles(circleList, mCircleViewModel.curCircleId2)
            collapseList()
        }
    }

    fun showCircleInfo(bean: CircleBean) {
        // The dot shows when CircleCacheManager's addCircleList has any entries and hides when it
        // is empty.
        if (CircleCacheManager.getInstance().addCircleList.isEmpty()) {
            mView.findViewById<View>(R.id.image_new_dot).visibility = View.GONE
        } else {
            mView.findViewById<View>(R.id.image_new_dot).visibility = View.VISIBLE
        }
        val name = mView.findViewById<TextView>(R.id.text_circle_info)
        // A null or empty member list counts as 0, so a circle named Home with three members reads
        // "Home (3)" and one with none reads "Home (0)".
        val count = bean.member?.takeIf { it.isNotEmpty() }?.size ?: 0
        name.text = String.format("%s (%s)", bean.name, count)
        val typeIcon = mView.findViewById<ImageView>(R.id.image_type)
        // Type 1 gets the permanent icon; any other type value gets ic_circle_day3.
        if (bean.type == 1) {
            typeIcon.setImageResource(R.mipmap.ic_circle_permanent)
        } else {
            typeIcon.setImageResource(R.drawable.ic_circle_day3)
        }
    }

    /**
     * Stores the flag that collapseList reads later and applies the matching header style at once.
     */
    fun setExpanded(expanded: Boolean) {
        this.isExpanded = expanded
        if (!isExpanded) {
            mView.findViewById<LinearLayout>(R.id.layout_circle_info)
                .setBackgroundResource(R.drawable.shape_circle_select_bg_stroke)
            mView.findViewById<ShadowLayout>(R.id.layout_circle_info_shadow).visibility = View.GONE
        } else {
            mView.findViewById<ShadowLayout>(R.id.layout_circle_info_shadow).visibility =
                View.VISIBLE
            mView.findViewById<LinearLayout>(R.id.layout_circle_info)
                .setBackgroundResource(R.drawable.shape_circle_select_bg)
        }
    }
}

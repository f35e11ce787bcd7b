/*
 * Shows a three-page swipeable SOS guide and reveals a start button only once the last page is
 * selected. onCreate builds the pages through setupViewPager and hands them to a BillingAdapter on
 * the view pager. Pressing start sets a flag in the tiny db, opens SosMainActivity and finishes
 * this screen.
 */
package com.cydalin.geo.ui.sos

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.core.drive.wifi.GlobalTinyDbHelper
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.billing.BillingAdapter
import kotlinx.android.synthetic.main.activity_sos.*

class SosActivity : BaseBackActivity() {
    override fun getLayoutId(): Int = R.layout.activity_sos

    override fun getTopBgResId(): Int {
        return R.drawable.sos_top_bg
    }

    private fun setupViewPager() {
        val viewList = ArrayList<View>()
        viewList.add(LayoutInflater.from(getContext()).inflate(R.layout.layout_sos_guide0, null)
            .apply {

            }
        )
        viewList.add(
            LayoutInflater.from(getContext()).inflate(R.layout.layout_sos_guide1, null)
                .apply {

                }
        )
        // The third page reuses the second page's layout and overrides its icon, guide text and
        // dot, so those three views are all that set the two pages apart.
        viewList.add(
            LayoutInflater.from(getContext()).inflate(R.layout.layout_sos_guide1, null)
                .apply {
                    findViewById<ImageView>(R.id.image_icon).setImageResource(R.drawable.sos_cover2)
                    findViewById<TextView>(R.id.text_guide).setText(R.string.sos_guide2)
                    findViewById<ImageView>(R.id.image_dot).setImageResource(R.drawable.sos_dot2)
                }
        )

        // The button starts hidden and nothing hides it again, so once the last page has been
        // shown it stays visible even after swiping back.
        button_start.visibility = View.GONE
        button_start.setOnClickListener {

            launchMainAndFinish(it)
        }

        val adapter = BillingAdapter(viewList)
        viewpager.adapter = adapter
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                KLog.info( "onPageSelected = $position")
                // With the three pages built above, only position 2 counts as the last page.
                if (position == viewList.size - 1) {
                    button_start.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun launchMainAndFinish(it: View) {
        // The flag is stored before the switch, and finish() then removes the guide from the back
        // stack.
        GlobalTinyDbHelper.getTinyDb().putBoolean("KEY_SOS_FIRST_SHOW", true)
        startActivity(Intent(it.context, SosMainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic references button_start and viewpager need the activity_sos views to
        // exist, so this call comes after super.onCreate.
        setupViewPager()

    }
}

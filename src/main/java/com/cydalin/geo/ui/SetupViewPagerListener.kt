/*
 * Keeps the splash guide pager's indicator in step with the selected page, and shows the subscribe
 * button only on the last guide page. splashActivity and guides are lateinit, so both must be
 * assigned before the first page selection.
 */
package com.cydalin.geo.ui

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cydalin.geo.R
import app.log.KLog
import com.cydalin.geo.ui.widget.CustomIndicatorView

class SetupViewPagerListener : ViewPager.OnPageChangeListener {

    lateinit var splashActivity: SplashActivity
    lateinit var guides: List<*>

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        KLog.info("onPageSelected = $position")
        (splashActivity.getViewCached(R.id.indicator_view) as CustomIndicatorView).setIndicators(
            guides.size, position
        )
        // With an empty guides list the last index is -1, so the button stays hidden.
        if (position == guides.size - 1) {
            (splashActivity.getViewCached(R.id.button_subscribe) as TextView).visibility =
                View.VISIBLE
        } else {
            (splashActivity.getViewCached(R.id.button_subscribe) as TextView).visibility =
                View.GONE
        }
    }
}

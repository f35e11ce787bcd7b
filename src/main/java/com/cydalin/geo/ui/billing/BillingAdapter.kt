/*
 * Pages through a fixed list of prebuilt views. Each page's key object is the view itself, so
 * isViewFromObject compares by identity and destroyItem detaches the same view it attached.
 */
package com.cydalin.geo.ui.billing

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class BillingAdapter (private val mListViews: List<View>) : PagerAdapter() {

    override fun getCount(): Int {
        return mListViews.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(mListViews[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(mListViews[position], 0)
        return mListViews[position]
    }

    override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
        return arg0 === arg1
    }
}

/*
 * Hosts three notice pages (notice, check-in, SOS) in a ViewPager2 for one circle, with a row of
 * tab labels that switch pages and red-dot indicators fed by a shared CircleViewModel. The circle
 * id travels from createInstance through the argument bundle into onCreate. onViewCreated then
 * wires the tab clicks, the dot observer, the page list and the page-change callback in that
 * order. The page-change callback, not the click handlers, restyles the tabs and asks the newly
 * shown NoticeFragment to refresh its indicators.
 */
package com.cydalin.geo.ui.notice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.cydalin.geo.R
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.ui.circle.CircleViewModel

class NoticeTabFragment : Fragment() {

    companion object {
        /**
         * Use this instead of the constructor so the circle id is stored in the arguments bundle
         * under "circle_id".
         */
        fun createInstance(circleId: Int): NoticeTabFragment {
            val fragment = NoticeTabFragment()
            val bundle = Bundle()
            bundle.putInt("circle_id", circleId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays 0 when the fragment was built without arguments, and then matches only notice entries
     * whose circle_id is 0.
     */
    private var circleId: Int = 0

    private lateinit var pagerAdapter: FmPagerAdapter

    private lateinit var circleViewModel: CircleViewModel

    private val fragments: MutableList<Fragment> = mutableListOf()


    /**
     * Untyped keys and values; nothing here reads it, and clearPageCache empties it each time the
     * view is destroyed.
     */
    var pageCache = mutableMapOf<Any, Any>()

    fun clearPageCache() {
        pageCache.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            circleId = it.getInt("circle_id")
        }

        // The store owner is the application object, not this fragment or its activity, so every
        // provider using that owner gets the same CircleViewModel instance and its newNoticeLive
        // data.
        circleViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).get(CircleViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_notice_tab, container, false)
    }


    /**
     * Selected and normal styles differ only in background drawable and text colour; each branch
     * in onPageSelected applies one selected and two normal styles.
     */
    private fun applySelectedStyle(view: TextView) {
        view.setBackgroundResource(R.drawable.shape_notice_tab_light)
        view.setTextColor(ContextCompat.getColor(view.context, R.color.color_main))
    }

    private fun applyNormalStyle(view: TextView) {
        view.setBackgroundResource(R.drawable.shape_notice_tab_normal)
        view.setTextColor(ContextCompat.getColor(view.context, R.color.text_deputy))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The clicks only move the pager; tab styling follows from onPageSelected, so a swipe and
        // a click end in the same state.
        view.findViewById<TextView>(R.id.tab_notice).setOnClickListener {
            view.findViewById<ViewPager2>(R.id.tab_viewpager).setCurrentItem(0)
        }
        view.findViewById<TextView>(R.id.tab_check_in).setOnClickListener {
            view.findViewById<ViewPager2>(R.id.tab_viewpager).setCurrentItem(1)
        }
        view.findViewById<TextView>(R.id.tab_sos).setOnClickListener {
            view.findViewById<ViewPager2>(R.id.tab_viewpager).setCurrentItem(2)
        }


        // Only entries for this circle change the dots: a count above zero shows a dot, and zero
        // or less hides it with GONE. If no entry matches, the dots keep their last state. If
        // several entries match, the last one wins.
        circleViewModel.newNoticeLive.observe(viewLifecycleOwner) {
           for (data in it) {
               if (data.circle_id == circleId) {

                   if (data.count > 0) {
                       view.findViewById<ImageView>(R.id.image_dot_notice).visibility = View.VISIBLE
                   } else {
                       view.findViewById<ImageView>(R.id.image_dot_notice).visibility = View.GONE
                   }

                   if (data.check_in_count > 0) {
                       view.findViewById<ImageView>(R.id.image_dot_check_in).visibility = View.VISIBLE
                   } else {
                       view.findViewById<ImageView>(R.id.image_dot_check_in).visibility = View.GONE
                   }

                   if (data.sos_count > 0) {
                       view.findViewById<ImageView>(R.id.image_dot_sos).visibility = View.VISIBLE
                   } else {
                       view.findViewById<ImageView>(R.id.image_dot_sos).visibility = View.GONE
                   }
               }
           }
        }

        // onViewCreated runs again when the view is recreated while the fragment lives on, so the
        // list is emptied first to avoid piling up extra pages.
        fragments.clear()

        // List index 0, 1, 2 maps to tab 1, 2, 3 and to the tab_notice, tab_check_in and tab_sos
        // labels in that order.
        fragments.add(NoticeFragment.newInstance(circleId = circleId, tab = 1))
        fragments.add(NoticeFragment.newInstance(circleId = circleId, tab = 2))
        fragments.add(NoticeFragment.newInstance(circleId = circleId, tab = 3))

        pagerAdapter = FmPagerAdapter(fragments, this)

        view.findViewById<ViewPager2>(R.id.tab_viewpager).adapter = pagerAdapter

        view.findViewById<ViewPager2>(R.id.tab_viewpager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Any position other than 0 or 1 is styled as the SOS tab.
                    when (position) {
                        0 -> {
                            applySelectedStyle(view.findViewById<TextView>(R.id.tab_notice))
                            applyNormalStyle(view.findViewById<TextView>(R.id.tab_check_in))
                            applyNormalStyle(view.findViewById<TextView>(R.id.tab_sos))
                        }

                        1 -> {
                            applySelectedStyle(view.findViewById<TextView>(R.id.tab_check_in))
                            applyNormalStyle(view.findViewById<TextView>(R.id.tab_notice))
                            applyNormalStyle(view.findViewById<TextView>(R.id.tab_sos))
                        }

                        else -> {
                            applySelectedStyle(view.findViewById<TextView>(R.id.tab_sos))
                            applyNormalStyle(view.findViewById<TextView>(R.id.tab_notice))
                            applyNormalStyle(view.findViewById<TextView>(R.id.tab_check_in))
                        }
                    }

                    // Indexes the same list given to the adapter, so position 2, for example, is
                    // the tab = 3 page.
                    val fragment = fragments[position]

                    if (fragment is NoticeFragment) {
                        fragment.refreshIndicators()
                    }

                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearPageCache()
    }
}

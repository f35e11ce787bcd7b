/*
 * Shows a driving-safety screen for the current circle: a ViewPager2 whose first page covers the
 * whole circle and whose later pages each belong to one member, with a TabLayout as the only way
 * to switch pages. The circle comes from a CircleViewModel held in MainApplication's store, so it
 * outlives this fragment, while SafetyViewModel is scoped to the fragment. Whenever the circle
 * LiveData brings a new circle id or member count, setupPager rebuilds the pages, reattaches the
 * tab mediator and swaps the selection listener that restyles tabs.
 */
package com.cydalin.geo.ui.safety

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.cydalin.geo.R
import app.log.KLog
import image.AvatarLoader
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.notice.FmPagerAdapter

class SafetyFragment : BaseFragment() {
    companion object {
        fun create() = SafetyFragment()
    }
    private lateinit var safetyViewModel: SafetyViewModel
    private lateinit var mCircleViewModel: CircleViewModel
    private lateinit var pagerAdapter: FmPagerAdapter
    /**
     * circleId and memberCount record the circle the pager was last built for; together they
     * decide whether an emission needs a rebuild.
     */
    private var circleId = 0
    private var memberCount = 0
    private var tabMediator: TabLayoutMediator? = null
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    override fun getLayoutId(): Int {
        return R.layout.circle_drive_fragment
    }
    override fun getTitleResId(): Int {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing MainApplication as the store owner gives every user of that owner the same
        // CircleViewModel instead of one per fragment.
        mCircleViewModel = ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(
            requireActivity().application)).get(CircleViewModel::class.java)
        safetyViewModel = ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(
            requireActivity().application)).get(SafetyViewModel::class.java)
    }
    /**
     * Page list for FmPagerAdapter; index 0 is the circle-wide page and index i is member i-1,
     * matching the tab positions bindTab uses.
     */
    private val fragments = ArrayList<Fragment>()

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        KLog.info("onHiddenChanged ${hidden}")
    }
    /**
     * 页面加载完成之后
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KLog.info("onViewCreated")

        adapterStatusBarHeight(view.findViewById(R.id.status_view_holder))

        val data = mCircleViewModel.getCurCircleLive()
        data.observe(this.viewLifecycleOwner) { bean ->
            val mc = bean.member?.takeIf { it.isEmpty() == false }?.size ?: 0
            if (circleId != bean.id || memberCount != mc) {
                circleId = bean.id
                memberCount = mc
                setupPager(view, bean)
            }
        }
    }
    private fun setupPager(view: View, bean: CircleBean) {
        fragments.clear()
        fragments.add(DriveReportFragment.newInstance(bean.id))
        bean.member?.forEach {
            fragments.add(DriveMemberFragment.newInstance(bean.id, it.uid, "drive"))
        }
        pagerAdapter = FmPagerAdapter(fragments, this)

        view.findViewById<ViewPager2>(R.id.viewpager).apply {
            adapter = pagerAdapter
            view.findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(0, false)
            view.findViewById<ViewPager2>(R.id.viewpager).isUserInputEnabled = false
        }
        var tabLayout: TabLayout = view.findViewById(R.id.safety_tab_layout)

        // Old mediator and listener are removed first; otherwise the old mediator stays bound to
        // the pager and each selection reaches two listeners.
        tabMediator?.detach()
        tabSelectedListener?.let { tabLayout.removeOnTabSelectedListener(it) }
        tabMediator = TabLayoutMediator(tabLayout, view.findViewById<ViewPager2>(R.id.viewpager)) { tab: TabLayout.Tab, position: Int ->
            bindTab(bean, this, tabLayout, tab, position)
        }.also { it.attach() }
        val listener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                styleSelectedTab(tab)
                // The tag is the position set in bindTab, so only member tabs are tracked, never
                // the circle-wide tab at 0.
                val position = tab?.tag
                if (position is Int && position != 0) {
                    AnalyticsTracker.getInstance().trackEventParams("DriveSinglePage")
                }
            }

            // Reverses styleSelectedTab, giving the same dimmed 0.6 alpha look bindTab gives
            // member tabs.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val text = tab?.view?.findViewById<TextView?>(R.id.text_name)
                text?.setTextColor(ContextCompat.getColor(text.context, R.color.black))
                text?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                tab?.view?.alpha = 0.6f
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        }
        tabSelectedListener = listener
        tabLayout.addOnTabSelectedListener(listener)
        //默认选中第一个
        tabLayout.selectTab(tabLayout.getTabAt(0))
        tabLayout.setSelectedTabIndicator(R.drawable.safety_indicator_feature_tab)
        // Styled directly because selecting the tab that is already selected goes to
        // onTabReselected, which does nothing here.
        styleSelectedTab(tabLayout.getTabAt(0))
    }

    private fun bindTab(circleBean: CircleBean, fragment: SafetyFragment, tabLayout: TabLayout, tab: TabLayout.Tab, position: Int) {
        val memberList = circleBean.member
        val curCircleName = circleBean.name
        KLog.info("TabLayoutMediator position=${position} ${memberList} ${curCircleName}")
        tab.setCustomView(R.layout.item_safety_tab)
        val numView = tab.view.findViewById<ImageView>(R.id.image_avatar)
        val textView = tab.view.findViewById<TextView>(R.id.text_name)
        tab.tag = position

        if (position == 0) { //第一个 是全部
            tab.view.alpha = 1f
            textView.text = fragment.getString(R.string.drive_all)
            numView.setImageResource(R.drawable.ic_drive_all)
        } else {
            tab.view.alpha = 0.6f
            // Position 3, for instance, shows the member at index 2.
            val member = circleBean.member!![position - 1] //-1 因为增加了全部tab
            AvatarLoader.load(tabLayout.context, member.avatar, member.username, numView)
            tab.view.setOnClickListener {
                selectTabOnClick(tabLayout, tab, it)
            }
            textView.text = member.username
        }
    }

    private fun selectTabOnClick(tabLayout: TabLayout, tab: TabLayout.Tab, view: View) {
        tabLayout.selectTab(tab)
    }

    private fun styleSelectedTab(tab: TabLayout.Tab?) {
        val text = tab?.view?.findViewById<TextView?>(R.id.text_name)
        text?.setTextColor(ContextCompat.getColor(text.context, R.color.text_main))
        text?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        tab?.view?.alpha = 1.0f
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tabMediator?.detach()
        tabMediator = null
        tabSelectedListener = null
        // Resetting these makes the first emission after the view is recreated rebuild the pager,
        // even for the same circle and count.
        circleId = 0
        memberCount = 0
        clearViews()
    }

    /**
     * findViewById result cache.
     * Clear when onDestroyView
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    fun clearViews() {
        viewCache.clear()
    }
    /**
     * Checks the cache, then the current view; while the view is null a miss returns null and
     * caches nothing, so a later call can still find it.
     */
    fun findViewById(id: Int): View? {
        return viewCache[id] ?: run {
            view?.findViewById<View>(id)?.also { viewCache[id] = it }
        }
    }
}

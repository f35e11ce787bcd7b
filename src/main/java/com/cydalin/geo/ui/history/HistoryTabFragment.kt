/*
 * Shows a member's history as two switchable child pages, a footprint map and a history map, under
 * a tab bar with a back button. onCreate reads the circle and member ids from the arguments and
 * builds the page list, reusing child fragments that the manager has already restored. showTab
 * adds or shows the chosen page and hides the other one. onViewCreated also looks the member up in
 * the circle view model and may show a dismissible tip bar, either asking for an upgrade or
 * guiding the member on keeping the app running in the background.
 */
package com.cydalin.geo.ui.history

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import app.log.KLog
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.circle.MemberLocationChecker
import com.cydalin.geo.ui.history.footprint.FootPrintMapFragment
import com.cydalin.geo.ui.login.GlobalWebActivity
import com.cydalin.geo.ui.permission.KeepAliveFaqTool2
import com.cydalin.geo.ui.upgrade.UpgradeHelper
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import android.app.Activity

/**
 * A simple [Fragment] subclass.
 * Use the [HistoryTabFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HistoryTabFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.activity_history_tab

    private var circleId: String = ""
    private var memberId: String = ""
    private val pages = mutableListOf<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument turns into the text "null" through toString. memberId must parse
            // as an integer, or onViewCreated throws.
            circleId = it.getString("param").toString()
            memberId = it.getString("param2").toString()
        }

        // Restored children are reused so that recreation does not add duplicate pages. Index 0 is
        // the footprint page and index 1 is the history map page, matching the showTab calls
        // below.
        pages.add(childFragmentManager.fragments.filterIsInstance<FootPrintMapFragment>().firstOrNull()
            ?: FootPrintMapFragment.newInstance(circleId, memberId))
        pages.add(childFragmentManager.fragments.filterIsInstance<HistoryMapFragment>().firstOrNull()
            ?: HistoryMapFragment.newInstance(circleId, memberId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        KLog.info("onViewCreated")

        initViews()
        initData()
        adapterStatusBarHeight(requireView().findViewById<View>(R.id.history_view_holder))

        requireView().findViewById<ShadowLayout>(R.id.map_back)?.setOnClickListener {
            activity?.finish()
        }

        requireView().findViewById<TextView>(R.id.btn_footprint).setOnClickListener {
            showTab(0)
        }
        requireView().findViewById<TextView>(R.id.btn_report).setOnClickListener {
            showTab(1)
        }

        // The footprint page is always selected when the view is created.
        showTab(0)

        // Scoped to the application instance, so the same CircleViewModel is shared with every
        // other screen that gets it this way.
        val mCircleViewModel =
            ViewModelProvider(
                MainApplication.getInstance(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(MainApplication.getInstance())
            ).get(CircleViewModel::class.java)

        var memberUid = memberId.toInt()
        // The tip bar is hidden unless one of the branches below shows it.
        requireView().findViewById<RelativeLayout>(R.id.layout_keep).visibility = View.GONE
        // Reads the current circle value only once; later changes to the circle do not update the
        // tip bar.
        mCircleViewModel.curCircleLive.value?.member?.let next@{
            for (member in it) {
                if(member.uid != memberUid)
                    continue

                KLog.info("member.background_error " + member.background_error)

                // The upgrade tip is shown only for another member whose version needs an upgrade
                // while UpgradeHelper.checkEnabled is still true.
                if(!AccountManager.getInstance().isUid(memberUid) &&
                    UpgradeHelper.isUpgradeNeeded(view.context, member.version) &&
                    UpgradeHelper.checkEnabled) {

                    requireView().findViewById<RelativeLayout>(R.id.layout_keep).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.image_close).setOnClickListener {
                        requireView().findViewById<RelativeLayout>(R.id.layout_keep).visibility = View.GONE
                        // Clearing this shared flag stops the upgrade tip from appearing again
                        // while it stays false.
                        UpgradeHelper.checkEnabled = false
                    }
                    // The "xxx" placeholder in the string is replaced with the member's username.
                    requireView().findViewById<TextView>(R.id.text_tip).text =
                        view.context.getString(R.string.update_tip).replace("xxx", member.username)

                }
                else {
                    // The context must be an Activity. When checkMemberLocation returns true, the
                    // member gets no keep-alive tip.
                    if(MemberLocationChecker.checkMemberLocation(view.context as Activity, member))
                        continue

                    // The current user never gets the keep-alive tip about themself.
                    if (AccountManager.getInstance().isUid(memberUid))
                        continue

                    // Requires background_error to be exactly 1 and KeepAliveFaqTool2 to allow the
                    // tip for this brand and member.
                    if (member.background_error == 1 &&
                        KeepAliveFaqTool2.shouldShowOther(view.context, member.brand, memberUid)
                    ) {

                        AnalyticsTracker.getInstance()
                            .trackEventParams("BGGuide_Others_Popup")

                        requireView().findViewById<RelativeLayout>(R.id.layout_keep).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.image_close).setOnClickListener {
                            requireView().findViewById<RelativeLayout>(R.id.layout_keep).visibility = View.GONE
                            // Closing the tip records the current time for this member through
                            // KeepAliveFaqTool2.
                            KeepAliveFaqTool2.saveOtherShowTime(
                                view.context,
                                memberUid,
                                System.currentTimeMillis()
                            )
                        }
                        requireView().findViewById<TextView>(R.id.text_tip).text =
                            view.context.getString(R.string.keep_tip, member.username)
                        // Tapping anywhere on the bar opens the guide page for the member's phone
                        // brand.
                        requireView().findViewById<RelativeLayout>(R.id.layout_keep).setOnClickListener { v ->
                            AnalyticsTracker.getInstance()
                                .trackEventParams("BGGuide_Others_Popup_ClickGetGuide")
                            GlobalWebActivity.startWithHideButton(
                                view.context,
                                KeepAliveFaqTool2.getGuideUrl(member.brand),
                                true
                            )
                        }
                    }
                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * page must be 0 or 1. The selected tab shows its shadow version and hides its plain button,
     * and the other tab does the reverse.
     */
    private fun showTab(page: Int) {
        if(page == 0) {
            requireView().findViewById<ShadowLayout>(R.id.btn_footprint_shadow).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_footprint).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btn_report).visibility = View.VISIBLE
            requireView().findViewById<ShadowLayout>(R.id.btn_report_shadow).visibility = View.GONE
        }
        else {
            requireView().findViewById<ShadowLayout>(R.id.btn_footprint_shadow).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btn_footprint).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_report).visibility = View.GONE
            requireView().findViewById<ShadowLayout>(R.id.btn_report_shadow).visibility = View.VISIBLE
        }

        val fragmentTransaction = this@HistoryTabFragment.childFragmentManager.beginTransaction()
        val targetFragment: Fragment = pages.get(page)
        // A page is added on its first selection and shown after that, so each child is added once
        // and keeps its state while hidden.
        if ((targetFragment).isAdded()) {
            fragmentTransaction.show(targetFragment)
        } else {
            fragmentTransaction.add(R.id.child_container, targetFragment)
        }

        for (i in 0 until pages.size) {
            if (i != page && pages[i].isAdded) {
                fragmentTransaction.hide(pages[i])
            }
        }

        // Committed synchronously, so isAdded is already true on the next tab switch.
        fragmentTransaction.commitNow()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param circleId Circle id.
         * @param mMemberId Member id.
         * @return A new instance of fragment HistoryTabFragment.
         */
        @JvmStatic
        fun newInstance(circleId: String, mMemberId: String) =
            HistoryTabFragment().apply {
                // These keys must match the ones read in onCreate.
                arguments = Bundle().apply {
                    putString("param", circleId)
                    putString("param2", mMemberId)
                }
            }
    }
}

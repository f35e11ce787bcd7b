/*
 * Shows one circle's notices of a single type as a scrollable list. It loads the first page on the
 * first resume and further pages when the user pulls up. onCreate reads the circle id and notice
 * type from the arguments. It then gets a notice view model owned by this fragment and a circle
 * view model owned by the application instance, so unread counts are shared across screens.
 * Notices flow from the notice view model's LiveData into mNoticeList, which the inner adapter
 * reads directly. loadNotices switches the progress, error and load-more states from its request
 * callback, and new unread counts for this circle and type trigger a reload.
 */
package com.cydalin.geo.ui.notice

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils2 as DateUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.NoticeBean
import com.cydalin.geo.ui.circle.CircleViewModel
import com.cydalin.geo.ui.widget.CustomClassicsFooter
import image.AvatarLoader

class NoticeFragment : Fragment() {
    private var circleId = 0
    /**
     * Selects the tab. In this code, 1 uses item_notice_list and the plain count, 2 uses
     * check_in_count and opens CheckInShowMapActivity, and 3 uses sos_count and opens
     * SosShowMapActivity. If the arguments lack the key, getInt yields 0, which matches none of
     * these.
     */
    private var noticeType : Int = 1

    private lateinit var mNoticeViewModel: NoticeViewModel
    private lateinit var mCircleViewModel: CircleViewModel

    private val mNoticeList: MutableList<NoticeBean.NoticeItemBean> = ArrayList()
    private lateinit var mItemAdapter: ItemAdapter

    /**
     * Makes onResume start only one first load per fragment instance; it is not reset in
     * onDestroyView.
     */
    private var mLoaded = false
    /**
     * Set to true after a successful load so that later loads, such as retry taps and unread-count
     * reloads, skip the full-screen progress animation.
     */
    private var mRetry = false
    private var loadingAnimation: Animation? = null
    /**
     * Cleared in onDestroyView so that it holds no views beyond the lifetime of the fragment's
     * view.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    fun clearViewCache() {
        viewCache.clear()
    }
    companion object {
        /**
         * Values are passed through the arguments Bundle so they survive the system recreating the
         * fragment. The keys must match those read in onCreate.
         */
        fun newInstance(circleId: Int, tab : Int): NoticeFragment {
            val fragment = NoticeFragment()
            val args = Bundle()
            args.putInt("circle_id", circleId)
            args.putInt("notice_type", tab)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            circleId = it.getInt("circle_id")
            noticeType = it.getInt("notice_type")
        }
        // Owned by this fragment's viewModelStore, so each tab instance keeps its own list and
        // paging state.
        mNoticeViewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )[NoticeViewModel::class.java]
        // Owned by the application instance, so newNoticeLive and clearNoticeCount are shared by
        // every fragment that uses this provider.
        mCircleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )[CircleViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notice_list, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Holds back the first request until the fragment is resumed. If no view exists, view?.let
        // skips the load but mLoaded stays true.
        if (!mLoaded) {
            mLoaded = true
            view?.let { loadNotices(it) }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.notify_recycle_view).layoutManager = LinearLayoutManager(view.context)
        mItemAdapter = ItemAdapter()
        view.findViewById<RecyclerView>(R.id.notify_recycle_view).adapter = mItemAdapter

        // Passes true to requestNotice to fetch the next page, whereas loadNotices passes false.
        // finishLoadMore ends the footer after 200 ms and marks no more data when the next-page
        // key is empty.
        view.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { refreshLayout ->
            mNoticeViewModel.requestNotice(circleId.toString(), true, noticeType) { isPull ->
                refreshLayout.finishLoadMore(200, true, mNoticeViewModel.isNextPageKeyEmpty())
                if(mNoticeViewModel.isNextPageKeyEmpty()){
                    view.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false) // 加载到最后一页禁止上拉
                }
            }
        }

        setupRefreshLayout(view.findViewById<SmartRefreshLayout>(R.id.refreshLayout))

        // Each emission replaces the whole list instead of appending to it. The LiveData must
        // therefore carry every loaded page for earlier rows to stay visible. An empty emission
        // shows the no-data layout.
        mNoticeViewModel.getNoticeLiveData().observe(viewLifecycleOwner) { eventBeans ->
            mNoticeList.clear()
            if(!mCircleViewModel.isVipCircle(circleId)) {
                noticeType
            }
            mNoticeList.addAll(eventBeans)
            mItemAdapter.notifyDataSetChanged()

            if(mNoticeList.isEmpty()){
                view.findViewById<LinearLayout>(R.id.layout_no_data).visibility = View.VISIBLE
            } else {
                view.findViewById<LinearLayout>(R.id.layout_no_data).visibility = View.GONE
            }
        }
        // loadNotices makes this button unclickable until its callback runs, so repeated taps do
        // not stack requests.
        view.findViewById<TextView>(R.id.text_retry).setOnClickListener {
            loadNotices(view)
        }
        // Reloads only while this fragment's view is shown. Hidden tabs can catch up later through
        // refreshIndicators.
        mCircleViewModel.newNoticeLive.observe(viewLifecycleOwner){ notifyEvents->
            if(view.isShown){
                showUnreadIndicators(view)
            }
        }
    }

    fun refreshIndicators() {
        view?.let{ view-> showUnreadIndicators(view) }
    }

    /**
     * Scans the shared counts for entries of this circle, and each type checks only its own
     * counter. For example, with noticeType 2, check_in_count 3 and count 5, there is one reload.
     * With check_in_count 0, nothing happens even though count is 5.
     */
    private fun showUnreadIndicators(view: View) {
        mCircleViewModel.newNoticeLive.value?.forEach {
            if(it.circle_id == circleId ) {
                if (noticeType == 1 && it.count > 0) {
                    loadNotices(view)
                }

                if(noticeType == 2 && it.check_in_count > 0) {
                    loadNotices(view)
                }

                if(noticeType == 3 && it.sos_count > 0) {
                    loadNotices(view)
                }
            }
        }
    }

    private fun hideLoadingIndicator(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_progress).visibility = View.GONE
        // loadingAnimation is null when no animation was started, for example when mRetry skipped
        // it, so the ?. call skips the cancel.
        loadingAnimation?.cancel()
    }

    private val handler   :  Handler = Handler(Looper.getMainLooper())
    private fun setupRefreshLayout(refreshLayout: SmartRefreshLayout) {
        refreshLayout.setRefreshFooter (CustomClassicsFooter (requireContext ()))
        refreshLayout.setFooterHeight(60f)
    }


    /**
     * Fetches the first page. On success it marks the fragment as retrying, clears the shared
     * unread count for this circle and type, and hides the error layout. On failure it shows the
     * error layout.
     */
    private fun loadNotices(view: View) {
        view.findViewById<TextView>(R.id.text_retry).isClickable = false
        if(!mRetry) {
            showLoadingAnimation(view)
        }
        mNoticeViewModel.requestNotice(circleId.toString(), false, noticeType) { isFinish ->
            view.findViewById<TextView>(R.id.text_retry).isClickable = true
            if(isFinish) {
                setRetrying(true)
                mCircleViewModel.clearNoticeCount(circleId, noticeType)
                view.findViewById<LinearLayout>(R.id.layout_error).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.layout_error).visibility = View.VISIBLE
            }
            hideLoadingIndicator(view)
            // Runs after success and after failure. It also re-enables load-more after the
            // load-more listener turned it off on the last page, provided a next-page key exists
            // again.
            view.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(!mNoticeViewModel.isNextPageKeyEmpty()) // 加载到最后一页禁止上拉
        }
    }

    private fun showLoadingAnimation(view: View) {
        view.findViewById<LinearLayout>(R.id.layout_progress).visibility = View.VISIBLE
        // A fresh animation is loaded on each call and kept in loadingAnimation so that
        // hideLoadingIndicator can cancel it.
        loadingAnimation = AnimationUtils.loadAnimation(view.context, R.anim.rotate_loading)
        view.findViewById<ImageView>(R.id.dialog_img).startAnimation(loadingAnimation)
    }

    /**
     * Reads mNoticeList directly, so every change to that list needs a notify call, as the
     * LiveData observer makes.
     */
    inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        /**
         * 在提供给 Adapter 的数据集中该项的位置，该位置按照列表中的顺序排列
         * @param i 列表中的位置
         */
        override fun onBindViewHolder(itemViewHolder: ItemViewHolder, i: Int) {
            val eventBean = mNoticeList[i]
            val context = itemViewHolder.avatarView.context
            val cache = CircleCacheManager
            // The avatar and name come from CircleCacheManager by uid rather than from the notice
            // itself.
            AvatarLoader.loadAvatar(context, cache.getInstance().getAvatar(eventBean.uid), cache.getInstance().getUserName(eventBean.uid), itemViewHolder.avatarView, 11, R.mipmap.icon_avatar_default)

            itemViewHolder.timeView.text = DateUtils.formatSmartTime(itemViewHolder.avatarView.context, eventBean.log_time)
            itemViewHolder.nameView.text = eventBean.msg

            // Hiding the divider on row 0 leaves lines only between rows.
            if (i == 0) {
                itemViewHolder.lineView.visibility = View.GONE
            } else {
                itemViewHolder.lineView.visibility = View.VISIBLE
            }

            // The listener is set again on every bind so it captures this position's notice,
            // because holders are reused.
            itemViewHolder.itemView.setOnClickListener {
                openNoticeDetail(eventBean, it)
            }

        }

        /**
         * 当 RecyclerView 需要新的 RecyclerView.ViewHolder 实例时调用。 该方法会创建并且初始化视图（view）和相应的ViewHolder，但不设置视图的内容。
         *
         * @param parent 视图附着到的 ViewGroup。
         * @param itemType 新视图的视图类型。
         */
        override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): ItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Type 1 gets item_notice_list, and every other value gets the check-in layout. Both
            // layouts must contain the four ids that ItemViewHolder looks up.
            val viewId = if(noticeType == 1) R.layout.item_notice_list else R.layout.item_notice_list_check_in
            val view = inflater.inflate(viewId, parent, false)
            return ItemViewHolder(view)
        }

        /**
         * 返回 Adapter 中数据列表的大小。
         * @return Adapter 中数据列表的大小。
         */
        override fun getItemCount(): Int {
            return mNoticeList.size
        }

    }

    /**
     * Only types 2 and 3 open a map screen, so a click on a type 1 row does nothing. Type 3 also
     * passes ARG_TIME and records no analytics event.
     */
    private fun openNoticeDetail(eventBean: NoticeBean.NoticeItemBean, view: View){
        if(noticeType == 2) {
            AnalyticsTracker.getInstance().trackEventParams("CheckInView")
            val intent = Intent(view.context, CheckInShowMapActivity::class.java)
            intent.putExtra("ARG_CIRCLE", circleId)
            intent.putExtra("ARG_LOCATION", eventBean.location)
            intent.putExtra("ARG_MEMBER_ID", eventBean.uid)
            view.context.startActivity(intent)
        }
        if(noticeType == 3) {
            val intent = Intent(view.context, SosShowMapActivity::class.java)
            intent.putExtra("ARG_CIRCLE", circleId)
            intent.putExtra("ARG_LOCATION", eventBean.location)
            intent.putExtra("ARG_MEMBER_ID", eventBean.uid)
            intent.putExtra("ARG_TIME", eventBean.log_time)
            view.context.startActivity(intent)
        }
    }

    /**
     * Each view is looked up once per holder and reused across binds.
     */
    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView: TextView = mView.findViewById(R.id.text_name)
        val timeView: TextView = mView.findViewById(R.id.text_time)
        val avatarView: ImageView = mView.findViewById(R.id.image_avatar)
        val lineView: View = mView.findViewById(R.id.line_view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * 设置为 true 后，再次加载时不显示加载动画
     */
    fun setRetrying(bool: Boolean) {
        mRetry = bool
    }
}

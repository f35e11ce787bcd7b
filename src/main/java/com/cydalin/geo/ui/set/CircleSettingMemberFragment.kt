/*
 * Lists the members of the current circle and lets the user set a local remark name for any other
 * member, while the circle owner can also remove members. The fragment reads its CircleViewModel
 * through MainApplication, so the current circle and the circle list come from a view model that
 * lives beyond this screen. Each new current circle rebuilds memberList in display order and
 * reloads remarkNames from CircleCacheManager. The adapter reads memberList, remarkNames and
 * circle at bind time. Remark edits go back to the cache, and removals go to the server and then
 * to the view model.
 */
package com.cydalin.geo.ui.set

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import image.AvatarLoader
import app.log.KLog as AppLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.util.DensityUtils
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.add.CircleInviteCodeActivity
import com.cydalin.geo.ui.circle.CircleDropdownPanel
import com.cydalin.geo.ui.circle.CircleViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * 圈成员设置页：展示当前圈的成员，可修改备注名或移除成员
 */
class CircleSettingMemberFragment : BaseFragment() {

    /**
     * Set by the first curCircleLive observer to whether the signed-in account owns the current
     * circle.
     */
    private var isAdmin = false
    private lateinit var mCircleViewModel: CircleViewModel
    private var presenter: CircleDropdownPanel? = null
    private var circle: CircleBean? = null
    /**
     * Remark names keyed by member uid. The whole map is replaced from the cache on each circle
     * change, and any entry here overrides the member's username in a row.
     */
    private var remarkNames: MutableMap<Int, String> = mutableMapOf()
    /**
     * Members in display order: the signed-in user first, the circle author next, then everyone
     * else in server order. It is cleared and refilled on every circle change.
     */
    private var memberList: MutableList<CircleBean.Member> = mutableListOf()

    override fun getLayoutId(): Int {
        return R.layout.circle_setting_member_fragment
    }

    override fun getTitleResId(): Int {
        return 0
    }

    /**
     * Delegates to the panel's handleBack. It gives false while no panel exists, which is the case
     * before onViewCreated has run.
     */
    fun isSettingAdmin(): Boolean {
        return presenter?.handleBack() == true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //创建ViewModelProvider
        val mainApplication = MainApplication.getInstance()
        val application = requireActivity().application
        val viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        // MainApplication is the store owner, so the same CircleViewModel instance is returned
        // here and anywhere else that uses the application as owner, and it survives this
        // fragment.
        mCircleViewModel = ViewModelProvider(mainApplication, viewModelFactory)[CircleViewModel::class.java]

        // 打点
        AnalyticsTracker.getInstance().trackEventParams("CircleMember")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置状态栏和导航栏
        adapterStatusBarHeight(view.findViewById(R.id.status_view_other))
        adapterNavigationBarHeight(view.findViewById(R.id.navigation_view_other))

        presenter = CircleDropdownPanel(view, mCircleViewModel, false)

        // The first of two observers on curCircleLive, which only records owner status.
        mCircleViewModel.curCircleLive.observe(viewLifecycleOwner) {
            isAdmin = AccountManager.getInstance().isOwnCircle(it)
        }

        // 初始化列表
        requireView().findViewById<RecyclerView>(R.id.member_recycle_view).layoutManager = LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.member_recycle_view).adapter = SetMemberAdapter()

        mCircleViewModel.curCircleLive.observe(viewLifecycleOwner) {
            // 刷新下拉框
            presenter?.showCircleInfo(it)
            circle = it
            memberList.clear()

            // 自己排在第一位，圈主紧随其后
            var found = false
            // Example: members [A, Me, B] with author B. A is appended to give [A]. Me is inserted
            // at 0 to give [Me, A] and found becomes true. B is inserted at 1 to give [Me, B, A].
            // If B came before Me, B goes to 0 and Me later to 0, giving [Me, B]. If the user is
            // the author, only the first branch runs, so they are listed once.
            circle?.member?.forEach { member ->
                val user = AccountManager.getInstance().getUserInfo()
                if (user != null && user.uid == member.uid) {
                    memberList.add(0, member)
                    found = true
                } else if (circle?.author_uid == member.uid) {
                    memberList.add(if (found) 1 else 0, member)
                } else {
                    memberList.add(member)
                }
            }
            // The whole list was rebuilt, so a full refresh is used rather than item-level
            // notifications.
            requireView().findViewById<RecyclerView>(R.id.member_recycle_view).adapter?.notifyDataSetChanged()

            // The non-null assertion means a null circle emitted here throws. The cached map is
            // copied into a mutable map so edits do not touch the cache's own map until they are
            // written back.
            remarkNames = CircleCacheManager.getInstance().getCircleRemarkNameMap(circle!!.id).toMutableMap()
        }

        mCircleViewModel.circleListLive.observe(viewLifecycleOwner) {
            // With no circles left, the panel is hidden and the host activity finishes. refresh
            // still runs afterwards because there is no return.
            if (it.isNullOrEmpty()) {
                presenter?.hideCircleInfo()
                requireActivity().finish()
            }
            presenter?.refresh()
        }

        // 点击添加按钮
        requireView().findViewById<TextView>(R.id.button_add_member).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("CircleMemberAdd")

            val intent = Intent(view.context, CircleInviteCodeActivity::class.java)
            // The invite screen receives the current circle id under the CIRCLE_ID extra.
            intent.putExtra("CIRCLE_ID", mCircleViewModel.curCircleId)
            startActivity(intent)
        }
    }

    /**
     * Looks up each child view once per inflated row so binding does not repeat findViewById.
     */
    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        private val avatarView: ImageView = itemView.findViewById(R.id.image_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.text_name)
        private val adminView: TextView = itemView.findViewById(R.id.text_admin)
        private val deleteView: View = itemView.findViewById(R.id.layout_delete)
        private val nameLayout: View = itemView.findViewById(R.id.layout_name)
        private val editView: View = itemView.findViewById(R.id.image_edit)

        fun getAdminView() = adminView

        fun getAvatarView() = avatarView

        fun getDeleteView() = deleteView

        fun getEditView() = editView

        fun getNameLayout() = nameLayout

        fun getNameView() = nameView
    }

    inner class SetMemberAdapter : RecyclerView.Adapter<ItemViewHolder>() {

        /**
         * Holds the fragment, member and adapter explicitly, so a confirm updates the same maps
         * and list that produced the row.
         */
        inner class NicknameListener(
            private val fragment: CircleSettingMemberFragment,
            private val member: CircleBean.Member,
            private val adapter: SetMemberAdapter
        ) : DialogFactory.DialogListener {

            override fun onCancel() {
            }

            override fun onConfirm(viewDialog: CustomDialog, text: String) {
                viewDialog.dismiss()
                AppLog.info("nickname =$text")
                // An empty entry is first stored and then removed. Clearing the field therefore
                // deletes the remark, and the row falls back to the username. The whole map is
                // then saved for the circle id.
                fragment.remarkNames[member.uid] = text
                if (text.isEmpty()) {
                    fragment.remarkNames.remove(member.uid)
                }
                CircleCacheManager.getInstance().updateCircleRemarkName(fragment.circle!!.id, fragment.remarkNames)
                adapter.notifyDataSetChanged()

                AnalyticsTracker.getInstance().trackEventParams("CircleMemberName_Done")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_set_member_view, parent, false))
        }

        override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
            val member = memberList[position]
            // A key present in remarkNames always wins, even over a different username from the
            // server.
            viewHolder.getNameView().text = if (remarkNames.containsKey(member.uid)) remarkNames[member.uid] else member.username
            AvatarLoader.load(viewHolder.itemView.context, member.avatar, member.username, viewHolder.getAvatarView())

            // Owner status is recomputed from circle on every bind instead of read from the field.
            val isAdmin = AccountManager.getInstance().isOwnCircle(circle!!)
            val isSelf = AccountManager.getInstance().getUserInfo()?.uid == member.uid
            val isAuthor = AccountManager.getInstance().isAuthor(member.uid, circle!!)
            // Delete is shown only to the owner and is then hidden again on the user's own row.
            // Edit shows on every row except the user's own.
            if (isAdmin) {
                viewHolder.getDeleteView().visibility = View.VISIBLE
            } else {
                viewHolder.getDeleteView().visibility = View.GONE
            }
            if (isSelf) {
                viewHolder.getDeleteView().visibility = View.GONE
                viewHolder.getEditView().visibility = View.GONE
            } else {
                viewHolder.getEditView().visibility = View.VISIBLE
            }
            if (isAuthor) {
                // The name is capped at screen width minus reserved space: 210 dp on the author
                // row (admin badge), 175 dp when delete shows, otherwise 130 dp. For example, on a
                // 1080 px screen where dpToPx(210f) returns 630, maxWidth is 450 px.
                viewHolder.getNameView().maxWidth = viewHolder.getNameView().context.resources.displayMetrics.widthPixels - DensityUtils.dpToPx(viewHolder.getNameView().context, 210f)
                viewHolder.getAdminView().visibility = View.VISIBLE
            } else {
                if (viewHolder.getDeleteView().visibility == View.VISIBLE) {
                    viewHolder.getNameView().maxWidth = viewHolder.getNameView().context.resources.displayMetrics.widthPixels - DensityUtils.dpToPx(viewHolder.getNameView().context, 175f)
                } else {
                    viewHolder.getNameView().maxWidth = viewHolder.getNameView().context.resources.displayMetrics.widthPixels - DensityUtils.dpToPx(viewHolder.getNameView().context, 130f)
                }
                viewHolder.getAdminView().visibility = View.GONE
            }

            viewHolder.getNameLayout().setOnClickListener {
                // The edit icon is GONE on the user's own row, so isShown is false there and the
                // tap is ignored.
                if (!viewHolder.getEditView().isShown) {
                    return@setOnClickListener
                }

                AnalyticsTracker.getInstance().trackEventParams("CircleMemberName")

                // The dialog is prefilled with the existing remark, or with an empty field when
                // there is none.
                val nickname = if (remarkNames.containsKey(member.uid)) remarkNames[member.uid] else ""
                DialogFactory.getInstance().showEditDialog(
                    it.context,
                    getString(R.string.circle_member_nickname),
                    nickname,
                    R.string.ok,
                    R.string.cancel,
                    false,
                    NicknameListener(this@CircleSettingMemberFragment, member, this@SetMemberAdapter)
                )
            }

            viewHolder.getDeleteView().setOnClickListener {
                AnalyticsTracker.getInstance().trackEventParams("CircleMemberDele")

                // The confirmation text uses the member's username and the circle name, not the
                // remark name.
                DialogFactory.getInstance().showSimpleDialog(
                    it.context,
                    getString(R.string.circle_member_remove),
                    getString(R.string.circle_member_remove_tip, member.username, circle!!.name),
                    R.string.circle_member_remove_ok,
                    R.string.cancel,
                    object : DialogFactory.DialogListener {
                        override fun onCancel() {
                        }

                        override fun onConfirm(viewDialog: CustomDialog, text: String) {
                            AnalyticsTracker.getInstance().trackEventParams("CircleMemberDele_Done")

                            val json = JSONObject()
                            json.put("uid", member.uid)

                            val body = HttpParamUtils.getInstance().getPostBody(json.toString())
                            AppLog.info("json = $json")

                            // The request runs on the io scheduler and its result is handled on
                            // the main thread. The dialog is dismissed in the success callback
                            // whatever the response code is; on an error callback it stays open.
                            ApiService.Builder.getApiServer().requestDeleteCircleMember(mCircleViewModel.curCircleId.toString(), body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    AppLog.info(it.toString())
                                    // Code 0 means the server accepted the removal, and only then
                                    // is the member dropped from the view model.
                                    if (it.code == 0) {
                                        mCircleViewModel.removeMember(member.uid)
                                    }
                                    viewDialog.dismiss()
                                }
                                ) {
                                    AppLog.info(ApiErrorHandler.handleError(it).toString())
                                    AppLog.error(it.localizedMessage)
                                }
                        }
                    }
                )
            }
        }

        override fun getItemCount(): Int {
            // The count comes from circle's member list, which memberList matches in size after
            // each rebuild because every member is added exactly once. It is 0 when there is no
            // circle or no members.
            return if (circle?.member.isNullOrEmpty()) 0 else circle!!.member!!.size
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments; the circle shown always comes from the shared view model.
         */
        fun newInstance() = CircleSettingMemberFragment()
    }
}

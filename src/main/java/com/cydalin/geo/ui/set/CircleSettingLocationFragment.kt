/*
 * Shows the signed-in user's location-sharing mode for the current circle and lists the other
 * members with their own modes. onCreate gets a CircleViewModel scoped to the application, so
 * circle state is shared with other screens. onViewCreated observes curCircleLive and splits each
 * circle's members into the user's own entry, which drives the two radio rows, and everyone else,
 * who fill the list read by SetMemberAdapter. Tapping a row posts the new gps_status, updates the
 * local member on success and hands the cached circle back to the view model.
 */
package com.cydalin.geo.ui.set

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.log.KLog

import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.circle.CircleDropdownPanel
import com.cydalin.geo.ui.circle.CircleViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import image.AvatarLoader

class CircleSettingLocationFragment : BaseFragment() {

    companion object {
        fun newInstance() = CircleSettingLocationFragment()
    }

    /**
     * Assigned in onCreate, which runs before onViewCreated reads it.
     */
    private lateinit var mCircleViewModel: CircleViewModel

    /**
     * Built in onViewCreated, so it is null before that and every use goes through ?.
     */
    private var presenter: CircleDropdownPanel? = null

    /**
     * Recomputed from isOwnCircle on each curCircleLive emission.
     */
    private var canManage = false

    /**
     * Latest circle from curCircleLive; postLocationType dereferences it with !!, so it must be
     * set before a tap succeeds.
     */
    private var circle: CircleBean? = null

    /**
     * The signed-in user's own entry in the circle's member list, the same object rather than a
     * copy; it stays null, or keeps an earlier value, when no member's uid matches the user.
     */
    private var selectedMember: CircleBean.Member? = null

    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val avatarView: ImageView = mView.findViewById(R.id.image_avatar)
        val nameView: TextView = mView.findViewById(R.id.text_name)
        val locationView: TextView = mView.findViewById(R.id.text_location)
    }

    /**
     * Holds every member except the signed-in user; it is rebuilt in place on each emission, so
     * the adapter needs notifyDataSetChanged afterwards.
     */
    private var members = ArrayList<CircleBean.Member>()

    inner class SetMemberAdapter : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
            val member = members[position]
            viewHolder.nameView.text = member.username
            AvatarLoader.load(
                viewHolder.itemView.context,
                member.avatar,
                member.username,
                viewHolder.avatarView,
                14,
                R.mipmap.icon_avatar_default
            )
            // Unknown codes fall back to PRECISE, so a gps_status of 2 shows the precise text.
            val type = LocationType.fromValue(member.gps_status)
            viewHolder.locationView.text = getString(type.textId)
            // Hidden members get the accent colour and every other member gets the deputy text
            // colour; both branches set a colour because holders are recycled.
            if (type == LocationType.HIDE) {
                viewHolder.locationView.setTextColor(
                    ContextCompat.getColor(viewHolder.locationView.context, R.color.color_accent)
                )
            } else {
                viewHolder.locationView.setTextColor(
                    ContextCompat.getColor(viewHolder.locationView.context, R.color.text_deputy)
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_member_location_view, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return members.size
        }
    }

    override fun getTitleResId(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
        return R.layout.circle_setting_location_fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = MainApplication.getInstance()
        // Passing the application as the ViewModelStoreOwner means every screen that does the same
        // gets one shared CircleViewModel for the life of the process.
        mCircleViewModel = ViewModelProvider(
            application,
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        ).get(CircleViewModel::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logs which of the two modes the user's entry last held; nothing is sent when
        // selectedMember is null.
        if(selectedMember?.gps_status == LocationType.PRECISE.value) {
            AnalyticsTracker.getInstance().trackEventParams("LocationSharingPage_Back","Type","Percise")
        }else if(selectedMember?.gps_status == LocationType.HIDE.value) {
            AnalyticsTracker.getInstance().trackEventParams("LocationSharingPage_Back","Type","Hide")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapterStatusBarHeight(view.findViewById(R.id.status_view_other))
        adapterNavigationBarHeight(view.findViewById(R.id.navigation_view_other))

        // Observers are tied to viewLifecycleOwner, so they are removed when the view is
        // destroyed.
        presenter = CircleDropdownPanel(view, mCircleViewModel, false);

        mCircleViewModel.curCircleLive.observe(viewLifecycleOwner) {
            canManage = AccountManager.getInstanceHolder().isOwnCircle(it)
        }

        // On each circle: show its info, then rebuild members. If member is null the list stays
        // empty and selectedMember keeps its previous value.
        mCircleViewModel.curCircleLive.observe(viewLifecycleOwner) {
            presenter?.showCircleInfo(it)
            members.clear()
            it.member?.forEach { m ->
                val userInfo = AccountManager.getInstanceHolder().getUserInfo()
                if(userInfo != null && userInfo.uid == m.uid){
                    selectedMember = m
                    updateRadioButtons(m)
                }else {
                    members.add(m)
                }
            }
            // INVISIBLE rather than GONE keeps the header's space in the layout when no other
            // members exist.
            requireView().findViewById<TextView>(R.id.text_member_title).visibility =
                if (members.isEmpty()) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<View>(R.id.line_view).visibility =
                if (members.isEmpty()) View.INVISIBLE else View.VISIBLE

            circle = it
            requireView().findViewById<RecyclerView>(R.id.member_recycle_view)?.adapter?.notifyDataSetChanged()
        }

        mCircleViewModel.circleListLive.observe(viewLifecycleOwner) {
            // With no circles left the panel is hidden and the host activity finishes; refresh
            // still runs afterwards.
            if(it.isNullOrEmpty()) {
                presenter?.hideCircleInfo()
                requireActivity().finish()
            }
            presenter?.refresh()
        }

        // LiveData delivers only once the view lifecycle is started, so the adapter is attached
        // before the first emission reaches the observers above.
        requireView().findViewById<RecyclerView>(R.id.member_recycle_view).layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.member_recycle_view).adapter =
            SetMemberAdapter()

        // Row "zero" is PRECISE and row "two" is HIDE; updateRadioButtons disables the row already
        // chosen, so tapping it again posts nothing.
        requireView().findViewById<LinearLayout>(R.id.layout_radio_zero)
            .setOnClickListener {
            postLocationType(LocationType.PRECISE)
        }

        requireView().findViewById<LinearLayout>(R.id.layout_radio_two)
            .setOnClickListener {
            postLocationType(LocationType.HIDE)
        }
        AnalyticsTracker.getInstance().trackEventParams("LocationSharingPage")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun postLocationType(type: LocationType) {
        // The body is {"gps_status":1} for PRECISE or {"gps_status":3} for HIDE.
        val json = JSONObject()
        json.put("gps_status", type.value)
        val body = HttpParamUtils.getInstance().getPostBody(json.toString())
        KLog.info("json = $json")

        // The request runs on the io scheduler and its result is handled on the main thread; the
        // query map is empty.
        ApiService.Builder.getApiServer()
            .postSetCircle(mCircleViewModel.curCircleId.toString(), HashMap<String, String>(0), body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                KLog.info(it.toString())
                // Because selectedMember is an element of circle's member list, this also changes
                // circle; the radio rows redraw only when curCircleLive emits again.
                selectedMember?.gps_status = type.value
                mCircleViewModel.applyCircle(circle!!)

                // Asks for the GPS state of all circles and reapplies the cached circle again only
                // when the callback reports true.
                mCircleViewModel.requestAllCircleGpsState(object : CircleViewModel.SuccessCallback{
                    override fun onSuccess(result: Boolean) {
                        if(result){
                            mCircleViewModel.applyCircle(circle!!)
                        }
                    }
                })
            }, {
                // On failure the error is only logged; the local member and the radio rows keep
                // their old state.
                KLog.info(ApiErrorHandler.handleError(it).toString())
                KLog.error(it.localizedMessage)
            })
    }

    /**
     * Resets both rows to gray and clickable, then marks the matching row green and disables it.
     * For example, a status of 3 gives HIDE, so row two turns green and is disabled while row zero
     * stays gray and clickable.
     */
    private fun updateRadioButtons(member: CircleBean.Member) {
        val status = member.gps_status
        requireView().findViewById<LinearLayout>(R.id.layout_radio_zero).isEnabled = true
        requireView().findViewById<LinearLayout>(R.id.layout_radio_two).isEnabled = true

        requireView().findViewById<ImageView>(R.id.image_radio_zero).setImageResource(R.drawable.ic_choose_gray)
        requireView().findViewById<ImageView>(R.id.image_radio_two).setImageResource(R.drawable.ic_choose_gray)
        when (LocationType.fromValue(status)) {
            LocationType.PRECISE -> {
                requireView().findViewById<ImageView>(R.id.image_radio_zero).setImageResource(R.drawable.ic_choose_green)
                requireView().findViewById<LinearLayout>(R.id.layout_radio_zero).isEnabled = false
            }

            LocationType.HIDE -> {
                requireView().findViewById<ImageView>(R.id.image_radio_two)
                    .setImageResource(R.drawable.ic_choose_green)
                requireView().findViewById<LinearLayout>(R.id.layout_radio_two).isEnabled = false
            }
            else -> {
            }
        }
    }

    fun isPresenterActive(): Boolean {
        // Returns the panel's handleBack result, or false before the panel exists.
        return presenter?.handleBack() ?: false
    }
}

/*
 * Drives the member list inside the map screen's vertical drawer: it keeps a local copy of the
 * current circle's members, feeds it to a RecyclerView adapter, and sizes the drawer from the
 * circle's member count. updateMembers is the entry point for new circle data; it either patches
 * existing members in place or rebuilds and re-sorts the list, then refreshes the encryption flag,
 * remark names and the title. The adapter reads members, remarkNames, encrypted and selectedIndex
 * at bind time, so they must be set before the next layout pass. Row taps go to the map holder,
 * the history screen or a paid-feature prompt.
 */
package com.cydalin.geo.ui.circle

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.json.CipherManager
import app.log.KLog
import app.util.DateUtils2
import app.util.DensityUtils
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.add.CircleInviteCodeActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.history.HistoryTabActivity
import com.cydalin.geo.ui.nps.NpsManager
import com.cydalin.geo.ui.set.LocationError
import com.cydalin.geo.ui.widget.BatteryView
import com.cydalin.geo.ui.widget.VerticalDrawerLayout
import image.AvatarLoader

class MemberViewContainer(
    private val fragment: MainMapFragment,
    private val mView: View,
    private val mCircleViewModel: CircleViewModel,
    private val mMapViewContainer: CircleMapHolder,
) {

    private var circleId = 0
    /**
     * Counts consecutive in-place refreshes of the same circle; once it reaches maxRefreshCount
     * the next update rebuilds and re-sorts the list and resets it to 0.
     */
    private var refreshCount = 0

    private val maxRefreshCount = 6

    /**
     * True when a key exists for the current circle; passed to address formatting for every row.
     */
    private var encrypted = false

    /**
     * Compared against each member's uid during binding to pick the highlighted row, so it holds a
     * uid rather than a list position.
     */
    private var selectedIndex = 0
    /**
     * Per-uid display names that replace username in rows; reloaded from the cache on each
     * updateMembers call.
     */
    private var remarkNames: Map<Int, String> = LinkedHashMap()

    private val titleView: TextView? = mView.findViewById(R.id.text_member_title)
    private val recyclerView: RecyclerView? = mView.findViewById(R.id.drawer_recycle_view)

    /**
     * Backing list for the adapter; positions and stable ids come straight from it, so any change
     * needs a notify call before the next layout.
     */
    val members = ArrayList<CircleBean.Member>()
    private val adapter: MemberAdapter

    init {
        updateTitle()

        mView.findViewById<RecyclerView>(R.id.drawer_recycle_view)
            .layoutManager = LinearLayoutManager(mView.context)
        adapter = MemberAdapter()
        // Stable ids come from member uids, letting RecyclerView keep row views across
        // notifyDataSetChanged.
        adapter.setHasStableIds(true)
        mView.findViewById<RecyclerView>(R.id.drawer_recycle_view).adapter = adapter

        mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
            .setCanInterceptCallback {
                // Answers the drawer's intercept query with whether the list can still scroll in
                // the direction picked by the flag (-1 when true, 1 when false); with no list the
                // answer is true.
                return@setCanInterceptCallback recyclerView?.canScrollVertically(if (it) -1 else 1) ?: true
            }

        updateDrawerHeight()
        mView.findViewById<ImageView>(R.id.image_member_add).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams(
                "InviteClick",
                "Source",
                "Circle"
            )
            val intent = Intent(mView.context, CircleInviteCodeActivity::class.java)
            intent.putExtra("CIRCLE_ID", mCircleViewModel.curCircleId2)
            mView.context.startActivity(intent)
        }

        KLog.debug("VDrawerLayout", "init " + members.size)
    }

    /**
     * Gates paid features: returns false (allowed) when there is no current circle, the account is
     * a member, or the circle has a VIP member; otherwise it shows the discount prompt, whose
     * action opens billing tagged "Record", and returns true so the caller stops.
     */
    private fun checkVipLimit(): Boolean {
        val circleBean = mCircleViewModel.curCircleLive.value ?: return false

        if (AccountManager.instance.isMember() || circleBean.has_vip_member) {
            return false
        }

        DiscountHelp.showDiscount(mView.context, false, R.string.discount_history) {
            val intent = Intent(mView.context, BillingActivity::class.java)
            intent.putExtra("KEY_FROM", "Record")
            mView.context.startActivity(intent)
        }
        return true
    }

    /**
     * Matches by uid only; other fields may differ, which is what lets updateMembers copy fresh
     * values onto the old object.
     */
    private fun findMember(
        list: List<CircleBean.Member>,
        member: CircleBean.Member
    ): CircleBean.Member? {
        return list.find {
            it.uid == member.uid
        }
    }

    private fun updateTitle() {
        val circleBean = mCircleViewModel.curCircleLive.value ?: return
        titleView?.text = circleBean.name
    }

    /**
     * Sizes the drawer from the circle in the view model, not from a bean passed to updateMembers.
     * Example: member_count 4 gives 5 rows and a min height of dpToPx(111*5-2 = 553); member_count
     * 1 gives 2, raised to 3 rows, dpToPx(331); with no circle 2 is used, also raised to 3. The
     * max offset is a fixed 82 dp, and the container is made tall enough for both.
     */
    private fun updateDrawerHeight() {
        val circleBean = mCircleViewModel.curCircleLive.value
        val memberCount = circleBean?.member_count?.plus(1) ?: 2

        val minMemberCount = memberCount.coerceAtLeast(3)
        KLog.info("VDrawerLayout", "memberCount=$minMemberCount")
        val minHeight = DensityUtils.dpToPx(mView.context, 111f * minMemberCount - 2)
        val maxHeight = DensityUtils.dpToPx(mView.context, 80 + 2f)

        mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
            .setDrawerOffsets(minHeight, maxHeight)

        val params = mView.findViewById<LinearLayout>(R.id.layout_member_container).layoutParams
        params.height = minHeight + maxHeight
        mView.findViewById<LinearLayout>(R.id.layout_member_container).layoutParams = params
    }

    fun hideDrawerContent() {
        KLog.debug("VDrawerLayout", "onHide")
        mView.findViewById<RelativeLayout>(R.id.layout_drawer_content).visibility = View.GONE
        mView.findViewById<View?>(R.id.member_hide_view_holder)?.visibility = View.GONE
    }

    fun expandDrawer() {
        if (!mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
                .isDrawerOpen()
        ) {
            mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container).openDrawer()
        }
    }

    /**
     * Stores the selection and rebinds every row. Selection 0 closes an open drawer with the given
     * animation only when more than one member is listed; any other value closes an open drawer
     * without animation, ignoring the flag.
     */
    fun selectIndex(index: Int, animated: Boolean) {
        selectedIndex = index
        adapter.notifyDataSetChanged()
        if (selectedIndex == 0) {
            if (members.size > 1) {
                if (mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
                        .isDrawerOpen()
                ) {
                    mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
                        .closeDrawer(animated)
                }
            }
        } else {
            if (mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
                    .isDrawerOpen()
            ) {
                mView.findViewById<VerticalDrawerLayout>(R.id.layout_drawer_container)
                    .closeDrawer(false)
            }
        }
    }

    /**
     * Merges new circle data into members. Repeated calls for the same circle patch rows in place;
     * a different circle, a changed member count or reaching the refresh limit triggers a full
     * rebuild.
     */
    fun updateMembers(circleBean: CircleBean) {
        KLog.debug("VDrawerLayout", "update member data ${circleBean.member_count}")
        if (circleBean.member_count > 0) {
            updateDrawerHeight()
        }

        // Incremental path: requires the same circle id, fewer than 6 prior in-place refreshes and
        // an unchanged count. Existing members keep their list position and only five fields are
        // copied, so nothing is re-sorted here, and members absent from the new data are not
        // removed.
        if (circleId == circleBean.id && refreshCount < maxRefreshCount && circleBean.member_count == members.size) {
            refreshCount++

            val memberList = circleBean.member ?: ArrayList()
            for (member in memberList) {
                val oldMember = findMember(members, member)
                if (null != oldMember) {
                    oldMember.username = member.username
                    oldMember.avatar = member.avatar
                    oldMember.last_gps = member.last_gps
                    oldMember.place = member.place
                    oldMember.error = member.error
                } else {
                    members.add(member)
                }
            }
        } else {
            refreshCount = 0
            circleId = circleBean.id
            // Full rebuild: clears the list and fills it from the new data; this is the only place
            // ordering is applied.
            members.clear()
            val memberList = circleBean.member
            if (memberList != null) {
                members.addAll(memberList)
                if (members.size > 1) {
                    // Newest last_gps time first; compareValues ranks null below any time, and the
                    // reversed arguments put members with no fix last.
                    members.sortWith(LastGpsTimeComparator())
                }
                if (members.size > 1) {
                    // Second sort moves the signed-in user to the top; ArrayList sorting is
                    // stable, so the time order from the first sort holds among the rest. Example:
                    // times me=10, A=30, B=20 give A,B,me, then me,A,B.
                    members.sortWith(OnlineFirstComparator())
                }
            }
            if (members.isEmpty()) {
                // Resetting the id to 0 keeps an empty result from matching on the next call, so
                // that call rebuilds again.
                circleId = 0
            }

            adapter.notifyDataSetChanged()
        }

        // Any non-empty key for this circle marks it encrypted, which changes how addresses are
        // formatted.
        val key = CipherManager.getInstance().getCircleKey(circleBean.id)
        encrypted = key.isNotEmpty()

        adapter.notifyDataSetChanged()
        // Assigned after the notify call; rows rebind on RecyclerView's next layout pass, so they
        // still read the new map.
        remarkNames = CircleCacheManager.instance.getCircleRemarkNameMap(circleBean.id)
        updateTitle()
    }

    /**
     * Caches the row's child views once per inflated item_menber_list view.
     */
    inner class MemberViewHolder : RecyclerView.ViewHolder {
        val avatarView: ImageView
        val nameView: TextView
        val addressView: TextView
        private val imageAddressView: ImageView
        val timeView: TextView
        val layoutNumber: View
        val locationView: TextView
        val lineView: View
        val batteryText: TextView
        val batteryView: BatteryView
        val layoutBattery: View

        constructor(itemView: View) : super(itemView) {
            avatarView = itemView.findViewById(R.id.image_avatar)
            nameView = itemView.findViewById(R.id.text_name)
            addressView = itemView.findViewById(R.id.text_address)
            imageAddressView = itemView.findViewById(R.id.image_address)
            timeView = itemView.findViewById(R.id.text_time)
            layoutNumber = itemView.findViewById(R.id.layout_number)
            locationView = itemView.findViewById(R.id.text_location)
            lineView = itemView.findViewById(R.id.line_view)
            batteryText = itemView.findViewById(R.id.text_battery)
            batteryView = itemView.findViewById(R.id.image_battery)
            layoutBattery = itemView.findViewById(R.id.layout_battery)
        }
    }

    inner class AddMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getItemCount(): Int {
            return members.size
        }

        /**
         * Ids come from uid, so uids must be unique within members for stable ids to hold.
         */
        override fun getItemId(position: Int): Long {
            return members[position].uid.toLong()
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            when (viewType) {
                1 -> {
                    val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_add_menber, viewGroup, false)
                    return AddMemberViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_menber_list, viewGroup, false)
                    return MemberViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MemberViewHolder) {
                // The first row hides its divider line.
                if (position == 0) {
                    holder.lineView.visibility = View.INVISIBLE
                } else {
                    holder.lineView.visibility = View.VISIBLE
                }

                if (position >= members.size) return
                val member = members[position]

                // A remark name set for this uid wins over the member's own username.
                if (remarkNames.containsKey(member.uid)) {
                    holder.nameView.text = remarkNames[member.uid]
                } else {
                    holder.nameView.text = member.username
                }

                // For the "#" avatar the view tag remembers which username was last drawn, so
                // rebinding the same member skips reloading; other avatars clear the tag and
                // always load, which also makes a later "#" row reload.
                if (member.avatar == "#") {
                    if (holder.avatarView.tag != member.username) {
                        AvatarLoader.load(
                            holder.itemView.context,
                            member.avatar,
                            member.username,
                            holder.avatarView
                        )
                        holder.avatarView.tag = member.username
                    }
                } else {
                    holder.avatarView.tag = ""
                    AvatarLoader.load(
                        holder.itemView.context,
                        member.avatar,
                        member.username,
                        holder.avatarView
                    )
                }

                // The highlight needs both a uid match with selectedIndex and a valid location.
                val isInvalidLoc = MemberInfoHelper.isLocationInvalid(member.place)
                if (selectedIndex == member.uid && !isInvalidLoc) {
                    holder.layoutNumber.setBackgroundResource(R.drawable.shape_avatar_default_member)
                } else {
                    holder.layoutNumber.setBackgroundResource(0)
                }

                holder.addressView.text = MemberInfoHelper.getAddressText(
                    member,
                    encrypted,
                    holder.addressView.context
                )

                // Without a valid location the time and battery views are hidden.
                if (isInvalidLoc) {
                    holder.timeView.visibility = View.GONE
                    holder.layoutBattery.visibility = View.GONE
                } else {
                    val timeText = RelativeTimeFormatter.formatSince(
                        member.last_gps?.time,
                        holder.timeView.context
                    )
                    KLog.verbose(
                        "main_real show time=" + member.last_gps?.time?.let { DateUtils2.formatFullTime(it) }
                    )
                    holder.timeView.text = timeText
                    holder.timeView.visibility = View.VISIBLE
                    MemberInfoHelper.bindBattery(
                        holder.layoutBattery,
                        holder.batteryText,
                        holder.batteryView,
                        member
                    )
                }

                // A non-negative code is mapped through LocationError to a message in the accent
                // color, which replaces the address icon and text; a negative code shows the
                // address instead.
                val errorCode = MemberInfoHelper.resolveError(
                    member,
                    holder.itemView.context
                )
                if (errorCode >= 0) {
                    holder.locationView.setTextColor(
                        ContextCompat.getColor(
                            holder.locationView.context,
                            R.color.color_accent
                        )
                    )
                    holder.locationView.text = holder.locationView.context.getString(
                        LocationError.fromValue(errorCode).textId
                    )

                    holder.locationView.visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.image_address).visibility =
                        View.GONE
                    holder.addressView.visibility = View.GONE
                } else {
                    holder.locationView.visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.image_address).visibility =
                        View.VISIBLE
                    holder.addressView.visibility = View.VISIBLE
                }

                // Listeners are set on every bind, so each captures the member bound at that time.
                holder.layoutNumber.setOnClickListener {
                    mMapViewContainer.selectMember(member)
                }

                holder.itemView.setOnClickListener {
                    // The user's own history opens without a check; other members pass through
                    // checkVipLimit, which shows the prompt and blocks when it returns true.
                    if (AccountManager.instance.isUid(member.uid) || !checkVipLimit()) {
                        val intent = Intent(it.context, HistoryTabActivity::class.java)
                        intent.putExtra(
                            "KEY_CIRCLE",
                            mCircleViewModel.curCircleLive.value!!.id.toString()
                        )
                        intent.putExtra("KEY_MEMBER", member.uid.toString())
                        intent.putExtra("KEY_MEMBER_ERROR", member.error)
                        intent.putExtra("KEY_MEMBER_NAME", member.username)
                        it.context.startActivity(intent)

                        NpsManager.getInstance().markPendingOnStart()
                    }
                }
            } else {
                holder.itemView.setOnClickListener {
                    AnalyticsTracker.getInstance().trackEventParams(
                        "InviteClick",
                        "Source",
                        "Circle"
                    )
                    val intent = Intent(mView.context, CircleInviteCodeActivity::class.java)
                    intent.putExtra("CIRCLE_ID", mCircleViewModel.curCircleId2)
                    mView.context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Sorts by last_gps time descending by swapping the arguments; both items are cast to Member,
     * so only Member lists may be sorted with it.
     */
    class LastGpsTimeComparator : Comparator<Any> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues(
                (o2 as CircleBean.Member).last_gps?.time,
                (o1 as CircleBean.Member).last_gps?.time
            )
        }
    }

    /**
     * Orders by whether the uid is the signed-in account's, true before false because the
     * arguments are swapped.
     */
    class OnlineFirstComparator : Comparator<Any> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues(
                AccountManager.instance.isUid((o2 as CircleBean.Member).uid),
                AccountManager.instance.isUid((o1 as CircleBean.Member).uid),
            )
        }
    }
}

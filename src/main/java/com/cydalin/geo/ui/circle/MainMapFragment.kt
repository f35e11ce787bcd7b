/*
 * Runs the main circle map screen. It binds a Google Maps SupportMapFragment to a CircleMapHolder,
 * a member drawer, check-in and guide-card containers, and buttons that open circle, geofence,
 * invite, SOS, secure and feedback screens. onCreate must run first, because it creates the shared
 * CircleViewModel, the main-thread Handler and the push listener that onViewCreated and the
 * refresh loop depend on. LiveData from the view model (current circle, circle list, refresh
 * state) drives the containers, the map and which of the empty state, guide pager or member drawer
 * is visible. While the fragment is added, checkSubscriptionAndRefresh reposts itself every ten
 * seconds, and onDestroy removes it.
 */
package com.cydalin.geo.ui.circle

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.SupportMapFragment
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.CircleCacheManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.PushMessageCenter
import com.cydalin.geo.core.drive.wifi.GlobalTinyDbHelper
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.ui.BaseFullFragment
import com.cydalin.geo.ui.DynamicLinkInvite
import com.cydalin.geo.ui.add.CircleCreateActivity
import com.cydalin.geo.ui.add.CircleInviteCodeActivity
import com.cydalin.geo.ui.add.CircleJoinActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.geofence.CircleKeyValidator
import com.cydalin.geo.ui.geofence.GeofenceAddActivity
import com.cydalin.geo.ui.geofence.GeofenceTypeActivity
import com.cydalin.geo.ui.history.LoadingIndicator
import com.cydalin.geo.ui.history.test.ShowSelfMapActivity
import com.cydalin.geo.ui.login.LoginViewModel
import com.cydalin.geo.ui.login.WsidWebActivity
import com.cydalin.geo.ui.notice.SosMarkerBubble
import com.cydalin.geo.ui.sos.SosActivity
import com.cydalin.geo.ui.sos.SosMainActivity
import com.cydalin.geo.ui.widget.VerticalDrawerLayout
import com.cydalin.geo.ui.widget.shadow.ShadowLayout
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.log.KLog
import app.sos.SosAlarmManager
import app.drive.ActivityRecordManager
import location.ForegroundLocationHelper
import image.AvatarLoader

class MainMapFragment : BaseFullFragment() {
    /**
     * Comes from a provider whose store owner is the application, so any other screen that uses
     * the same provider shares this instance; onViewCreated reads it, so onCreate must have set it
     * first.
     */
    private lateinit var circleViewModel: CircleViewModel
    /**
     * Created in onViewCreated and passed to getMapAsync as the map-ready callback; onStart uses
     * it with !!, which depends on onViewCreated running before onStart.
     */
    private var mapHelper: CircleMapHolder? = null
    private var mapTypeSwitcher: MapTypeDialog? = null
    private var checkInContainer: MapCheckInContainer? = null
    /**
     * Created after the zoom callback is registered, so the callback uses a safe call to cover a
     * zoom that arrives before this is set.
     */
    private var memberContainer: MemberViewContainer? = null
    private lateinit var guideCardContainer: GuideCardViewContainer
    private lateinit var handler: Handler
    /**
     * Makes the delayed drawer expansion happen only on the first current-circle emission for this
     * fragment instance.
     */
    private var mDrawerShown = false
    private var askDialog: Dialog? = null
    private lateinit var progressViewHelper: LoadingIndicator
    /**
     * Set on the first successful data refresh so that the discount prompt is attempted at most
     * once per fragment instance.
     */
    private var mDiscountShown = false

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findCachedView works here because getView already returns the inflated root by the time
        // onViewCreated runs.
        progressViewHelper = LoadingIndicator(findCachedView(R.id.layout_progress) as LinearLayout)
        checkAndRequestActivityPermission()

        checkInContainer = MapCheckInContainer(this, view, circleViewModel)
        guideCardContainer = GuideCardViewContainer(this, view, circleViewModel)

        mapHelper = CircleMapHolder(this, view, circleViewModel)
        // The lambda applies the chosen map type to the map through the holder.
        mapTypeSwitcher = MapTypeDialog(view.findViewById<View>(R.id.image_map_type) as ShadowLayout) {
            mapHelper!!.applyMapType()
        }
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(mapHelper!!)

        // When the zoom controller settles on a member index, the drawer selection follows it and
        // passes false as the second argument, whereas the reset button passes true.
        mapHelper?.setCallback(object : MapZoomController.ZoomCallback {
            override fun onZoom(selectIndex: Int, isZoomDirection: Boolean) {
                memberContainer?.selectIndex(selectIndex, false)
            }
        })

        memberContainer = MemberViewContainer(this, view, circleViewModel, mapHelper!!)
        // Reset returns the camera and selects the member at index 0.
        view.findViewById<ShadowLayout>(R.id.image_location_reset).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("Map_ClickNavigate")
            mapHelper?.resetCamera()
            memberContainer?.selectIndex(0, true)
        }
        view.findViewById<ShadowLayout>(R.id.image_sos).setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("ClickSOS")
            // While the stored KEY_SOS_FIRST_SHOW flag is false or absent, a tap opens
            // SosActivity; once it is true, the tap opens SosMainActivity.
            if (!GlobalTinyDbHelper.getTinyDb().getBoolean("KEY_SOS_FIRST_SHOW"))
                startActivity(Intent(view.context, SosActivity::class.java))
            else
                startActivity(Intent(view.context, SosMainActivity::class.java))
        }
        // The long-press is registered only if ActivityRecordManager.isEnabled is true when the
        // view is created.
        if (ActivityRecordManager.isEnabled) {
            view.findViewById<ShadowLayout>(R.id.image_sos).setOnLongClickListener {
                // test
                startActivity(Intent(view.context, ShowSelfMapActivity::class.java))
                true
            }
        }


        // Both the preferences file and the key are named KEY_ASK. The default is true, so the
        // banner shows until the dialog's close button stores false.
        var pref = activity?.getSharedPreferences("KEY_ASK", Context.MODE_PRIVATE)
        askPreference = pref?.getBoolean("KEY_ASK", true)
        // A stored false hides the banner. A null value, which happens when the fragment has no
        // activity, hides it too.
        if (askPreference != true) {
            view.findViewById<RelativeLayout>(R.id.layout_ask).visibility = View.GONE
        }
        // Each tap inflates a new dialog and overwrites askDialog, so only the newest one can be
        // dismissed through that field.
        view.findViewById<ImageView>(R.id.image_ask).setOnClickListener {
            val dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_ask, null)
            askDialog = DialogFactory.getInstance().createCommonDialog(dialogView, requireActivity())
            // Zero decor padding plus MATCH_PARENT width below make the dialog span the full
            // screen width.
            askDialog?.window?.decorView?.setPadding(0, 0, 0, 0)
            val layoutParams = askDialog?.window?.attributes
            layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            askDialog?.window?.attributes = layoutParams

            val image_close = dialogView.findViewById<RelativeLayout>(R.id.image_close)
            val ask_button = dialogView.findViewById<TextView>(R.id.ask_button)
            // Closing stores false, so the banner is hidden on the next view creation. The banner
            // that is showing now stays visible.
            image_close.setOnClickListener {
                pref = activity?.getSharedPreferences("KEY_ASK", Context.MODE_PRIVATE)
                pref?.edit()?.putBoolean("KEY_ASK", false)?.apply()
                askDialog?.dismiss()
            }

            // Opens the feedback page in WsidWebActivity and leaves the dialog open.
            ask_button.setOnClickListener {
                WsidWebActivity.startWithUrl(
                    view.context,
                    "https://survey.example/to/feedback"
                )
            }
        }

        // Hides the banner for this view only. Nothing is written, so the banner comes back the
        // next time the view is created.
        view.findViewById<ImageView>(R.id.image_ask_close).setOnClickListener {
            val layout_ask = findCachedView(R.id.layout_ask) as RelativeLayout
            layout_ask.visibility = View.GONE
        }

        val image_secure_animationView = view.findViewById<LottieAnimationView>(R.id.image_secure)
        image_secure_animationView.setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("ClickSecure")
            startActivity(Intent(view.context, SecureActivity::class.java))
        }

        // The empty listener makes the view clickable, so it consumes taps instead of passing them
        // to views underneath.
        view.findViewById<ShadowLayout>(R.id.layout_number).setOnClickListener { }
        // Opens the creation panel and its overlay. button_close reverses this but sets the
        // overlay to INVISIBLE, which keeps its layout space.
        view.findViewById<ImageView>(R.id.image_circle_add).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.layout_circle_create).visibility =
                View.VISIBLE
            view.findViewById<View>(R.id.map_navigation_view).visibility = View.VISIBLE
        }
        view.findViewById<ImageView>(R.id.button_close).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.layout_circle_create).visibility =
                View.GONE
            view.findViewById<View>(R.id.map_navigation_view).visibility = View.INVISIBLE
        }
        // Each panel action first triggers button_close through callOnClick, so the panel is
        // hidden before the next screen opens.
        view.findViewById<LinearLayout>(R.id.button_circle_create)
            .setOnClickListener {
                view.findViewById<ImageView>(R.id.button_close).callOnClick()
                // tracker
                AnalyticsTracker.getInstance().trackEventParams("CreateCircle")
                val intent = Intent(view.context, CircleCreateActivity::class.java)
                startActivity(intent)
            }
        // If the key check fails, nothing happens and the panel stays open. With no current
        // circle, the panel closes and nothing opens. An own circle opens GeofenceTypeActivity;
        // any other circle opens GeofenceAddActivity.
        view.findViewById<LinearLayout>(R.id.button_add_geofence)
            .setOnClickListener { view1: View ->
                if (!CircleKeyValidator.checkCircleKey(view1.context, circleViewModel.curCircleId2)) return@setOnClickListener
                view.findViewById<ImageView>(R.id.button_close).callOnClick()
                val circleBean = circleViewModel.curCircleLive.value
                if (circleBean != null) {
                    if (AccountManager.getInstanceHolder().isOwnCircle(circleBean))
                        startActivity(Intent(view.context, GeofenceTypeActivity::class.java))
                    else
                        startActivity(Intent(view.context, GeofenceAddActivity::class.java))
                }
            }
        view.findViewById<LinearLayout>(R.id.button_circle_invite)
            .setOnClickListener {
                view.findViewById<ImageView>(R.id.button_close).callOnClick()
                AnalyticsTracker.getInstance().trackEventParams("InviteClick", "Source", "Circle")
                val intent = Intent(
                    view.context,
                    CircleInviteCodeActivity::class.java
                )
                // The invite screen receives the current circle id under the CIRCLE_ID extra.
                intent.putExtra("CIRCLE_ID", circleViewModel.curCircleId2)
                startActivity(intent)
            }
        view.findViewById<LinearLayout>(R.id.button_circle_join)
            .setOnClickListener {
                // tracker
                AnalyticsTracker.getInstance().trackEventParams("JoinCircle", "Source", "Top")
                view.findViewById<ImageView>(R.id.button_close).callOnClick()
                startActivity(Intent(view.context, CircleJoinActivity::class.java))
            }

        val dynamicLinkInvite = DynamicLinkInvite(view.context)
        // Runs on every current-circle emission. It rebuilds members, updates the map, picks the
        // pager or drawer, and handles pending share-link joins and SOS focus.
        circleViewModel.curCircleLive.observe(
            viewLifecycleOwner
        ) { circleBean ->
            memberContainer?.updateMembers(circleBean)
            // Members are read after updateMembers, so the map receives the list that was just
            // rebuilt for this circle.
            val members = memberContainer?.members
            mapHelper?.updateCircle(members, circleBean)
            if (!mDrawerShown) {
                mDrawerShown = true
                if (VerticalDrawerLayout.isDrawerOpenPreferred(view.context)) {
                    // The drawer expands 1500 ms after the first emission, and only when
                    // isDrawerOpenPreferred is true.
                    handler.postDelayed({ memberContainer?.expandDrawer() }, 1500)
                }
            }

            // A circle with only one member (size 1) shows the guide pager if shouldShowCards is
            // true, otherwise the drawer. Two or more members, or null members, always show the
            // drawer.
            if (members != null && members.size < 2) {
                if (guideCardContainer.shouldShowCards(view.context)) {
                    showViewPager(view)
                } else {
                    showGuideCard(view)
                }
            } else {
                showGuideCard(view)
            }

            // 处理sharelink入圈后弹框处理
            if (circleBean.id == dynamicLinkInvite.getJoinCircleId()) {
                // The pending id is cleared before the dialog is shown, so later emissions for the
                // same circle do not show it again.
                dynamicLinkInvite.clearJoinCircleId()
                // The join dialog is built from an Activity, so it is skipped when the view
                // context is not one.
                if (view.context is Activity) {
                    val mContext = view.context
                    showJoinedCircleDialog(mContext as Activity, circleBean)
                    memberContainer?.expandDrawer()
                }
            }
            // Both values are read before clearCache. The cache is cleared whenever the circle
            // matches, even if the member id is empty.
            val sosMemberId = SosAlarmManager.memberId
            val sosCircleId = SosAlarmManager.circleId
            if (sosCircleId == circleBean.id.toString()) {
                SosAlarmManager.clearCache()
                if (sosMemberId.isNotEmpty()) {
                    KLog.debug("getSosCircleId=$sosMemberId")

                    members?.forEach {
                        if (it.uid.toString() == sosMemberId) {
                            // Each matching member gets a 1000 ms delayed camera move and an SOS
                            // bubble in layout_sos.
                            handler.postDelayed({
                                mapHelper?.moveToMember(it)
                                SosMarkerBubble(
                                    view.context,
                                    view.findViewById(R.id.layout_sos),
                                    it.avatar,
                                    it.username
                                )
                            }, 1000L)
                        }
                    }
                }
            }

        }
        // An empty or null list clears the map selection. updateEmptyState then hides the circle
        // actions and moves the map to its initial location.
        circleViewModel.circleListLive.observe(viewLifecycleOwner) {
            if (circleViewModel.circleListLive.value == null || circleViewModel.circleListLive.value!!.isEmpty()) {
                mapHelper?.clearSelection()
            }

            updateEmptyState(view)
            // When other circles exist, the drawer content replaces the guide pager.
            if (CircleCacheManager.getInstance().hasOtherCircle()) {
                showGuideCard(view)
            }
        }

        // avatar
        val viewModelProvider = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )
        // The provider is keyed on the application, so this LoginViewModel is shared across
        // screens, and its user info updates the avatar view each time it emits.
        val loginViewModel = viewModelProvider[LoginViewModel::class.java]
        loginViewModel.getUserInfoLiveData().observe(viewLifecycleOwner) { userInfo ->
            AvatarLoader.load(
                context,
                userInfo.avatar,
                userInfo.username,
                view.findViewById(R.id.image_avatar),
                10,
                R.mipmap.icon_avatar_default
            )
        }
        // The callback ignores its result; the avatar updates through the LiveData observer above.
        loginViewModel.requestUserInfo { _, _ -> }

        // Applies the empty or non-empty layout from whatever list is already cached, before
        // refreshCircles returns.
        updateEmptyState(view)

        // error
        refreshCircles()
        view.findViewById<RelativeLayout>(R.id.layout_error)
            .visibility = View.GONE
        // Tapping the error bar retries only while the refresh icon is visible, so messages
        // without a retry option ignore taps.
        view.findViewById<RelativeLayout>(R.id.layout_error)
            .setOnClickListener {
                if (view.findViewById<ImageView>(R.id.image_refresh).isShown) {
                    refreshCircles()
                }
            }
        circleViewModel.requestAllCircleGpsState(null)
        // A code above zero is a string resource id passed to setText(Int). visible shows the
        // refresh icon and sets the text gravity to CENTER_VERTICAL; otherwise the text is
        // centred. A code of zero or less hides the bar.
        circleViewModel.refreshStateLive.observe(viewLifecycleOwner) { state: CircleViewModel.RefreshState2 ->
            if (state.code > 0) {
                view.findViewById<RelativeLayout>(R.id.layout_error)?.visibility =
                    View.VISIBLE
                view.findViewById<ImageView>(R.id.image_refresh).visibility =
                    if (state.visible) View.VISIBLE else View.GONE
                view.findViewById<TextView>(R.id.text_error).setText(state.code)
                if (state.visible) {
                    view.findViewById<TextView>(R.id.text_error).gravity =
                        Gravity.CENTER_VERTICAL
                } else {
                    view.findViewById<TextView>(R.id.text_error).gravity = Gravity.CENTER
                }
            } else {
                view.findViewById<RelativeLayout>(R.id.layout_error)?.visibility =
                    View.GONE
            }
        }
        // SosAlarmManager.circleId must be a decimal integer string here, because toInt throws on
        // any other non-empty value.
        val sosCircleId = SosAlarmManager.circleId
        if (sosCircleId.isNotEmpty()) {
            val sosId = sosCircleId.toInt()
            if (circleViewModel.curCircleId2 != sosId) {
                // The switch happens only if the circle list is already loaded and the SOS circle
                // is not current. If the id is absent from the list, no switch happens.
                circleViewModel.circleListLive.value?.let { list ->
                    for (item in list) {
                        if (item.id == sosId) {
                            circleViewModel.switchCurCircle(item)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the progress view, then requests every circle with -1. On failure it shows the error
     * bar and a server error dialog whose confirm button only dismisses it.
     */
    private fun refreshCircles() {
        progressViewHelper.show()
        circleViewModel.requestAllCircle2(-1, object : CircleViewModel.SuccessCallback {
            override fun onSuccess( s: Boolean) {
                progressViewHelper.hide()
                // view may be null if the view was destroyed before the callback arrived, so each
                // view access uses a safe call.
                view?.findViewById<RelativeLayout>(R.id.layout_error)?.visibility =
                    if (s) View.GONE else View.VISIBLE

                if (!s) {
                    view?.context?.let {
                        DialogFactory.getInstance().showDialogWithFlag(
                            it, getString(R.string.network_disconnect_server), getString(R.string.permission_net_info),
                            R.string.ok, R.string.cancel, true, ServerErrorDialogListener())
                    }

                }
            }
        })
    }



    /**
     * openMap here pairs with closeMap in onDestroy, not in onStop, so the map stays open across
     * stop/start cycles.
     */
    override fun onStart() {
        super.onStart()
        ForegroundLocationHelper.getInstance().openMap()
        mapHelper!!.applyMapType()
    }

    override fun onResume() {
        super.onResume()
        // Starts or restarts the ten-second refresh loop each time the fragment resumes.
        checkSubscriptionAndRefresh()
        mapHelper?.resumeRefresh()
    }

    private val refreshIntervalMs: Long = 10000L
    private val refreshRunnable = Runnable { checkSubscriptionAndRefresh() }

    /**
     * The request is sent only while resumed. A successful result shows the discount prompt once;
     * a failed result runs NetworkTimeChecker startup checks. While the fragment is added, it
     * always reschedules itself, and removeCallbacks first keeps onResume from starting a second
     * chain.
     */
    private fun checkSubscriptionAndRefresh() {
        if (isResumed) {
            circleViewModel.requestCircleDataRefresh(object : CircleViewModel.ResultCallback {
                override fun onResult(ok: Boolean, include: Boolean) {
                    if (ok) {
                        if (!mDiscountShown) {
                            // The flag is set before the current circle is checked, so a null
                            // circle at that moment uses up the single attempt.
                            mDiscountShown = true
                            circleViewModel.curCircleLive.value?.let { currentCircle ->
                                DiscountHelp.showCircleDiscount(currentCircle.name, include)
                                context?.let { ctx ->
                                    DiscountHelp.showDiscount(ctx, true,0, {
                                        NetworkTimeChecker.runStartupChecks(ctx)
                                    }, {
                                        ctx.startActivity(Intent(ctx, BillingActivity::class.java).apply {
                                            putExtra("KEY_FROM", "Map")
                                        })
                                    })
                                }
                            }
                        }
                    } else {
                        context?.let { NetworkTimeChecker.runStartupChecks(it) }
                    }
                }
            })
        } else {
            MainApplication.isInForeground()
        }
        if (isAdded) {
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, refreshIntervalMs)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The cached views belong to the destroyed hierarchy. Clearing the cache makes the next
     * onViewCreated look views up again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapHelper?.release()
        clearViewCache()
    }

    /**
     * Undoes what onCreate and onStart set up: it closes the map, removes the push listener and
     * stops the refresh loop.
     */
    override fun onDestroy() {
        super.onDestroy()
        ForegroundLocationHelper.getInstance().closeMap()
        PushMessageCenter.getInstance().removeMessageListener()
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * A null or empty list counts as empty. In that case only the create button stays visible
     * among these controls, the drawer content is hidden and the map moves to its initial
     * location.
     */
    private fun updateEmptyState(view: View) {
        val emptyCircle = circleViewModel.circleListLive.value == null || circleViewModel.circleListLive.value!!.isEmpty()
        if (emptyCircle) {
            view.findViewById<View>(R.id.image_location_reset).visibility = View.GONE
            view.findViewById<View>(R.id.image_location_check).visibility = View.GONE
            view.findViewById<View>(R.id.button_circle_invite).visibility = View.GONE
            view.findViewById<View>(R.id.button_add_geofence).visibility = View.GONE
            view.findViewById<View>(R.id.button_circle_create).visibility = View.VISIBLE
            memberContainer?.hideDrawerContent()
            mapHelper?.moveToInitialLocation()
        } else {
            view.findViewById<View>(R.id.image_location_reset).visibility = View.VISIBLE
            view.findViewById<View>(R.id.image_location_check).visibility = View.VISIBLE
            view.findViewById<View>(R.id.button_circle_invite).visibility = View.VISIBLE
            view.findViewById<View>(R.id.button_add_geofence).visibility = View.VISIBLE
            view.findViewById<View>(R.id.button_circle_create).visibility = View.GONE
        }
    }

    /**
     * Every push message reloads all circles with no callback, so the result reaches the screen
     * only through the LiveData observers.
     */
    private fun registerNoticeListener() {
        PushMessageCenter.getInstance().setMessageListener(object : PushMessageCenter.MessageListener {
            override fun onMessage(notifyBean: PushMessageCenter.PushMessage) {
                circleViewModel.requestAllCircle2(-1, null)
            }

            override fun onClear() {
                KLog.info("onNoticeMsgUpdate")
            }
        })
    }

    // Shows the member drawer content and hides the view pager
    private fun showGuideCard(rootView: View) {
        // Writes false through GuideCardViewContainer.setShowCard with the root view's context
        // each time the drawer replaces the pager.
        GuideCardViewContainer.setShowCard(rootView.context, false)
        rootView.findViewById<View>(R.id.member_hide_view_holder).visibility = View.VISIBLE
        rootView.findViewById<RelativeLayout>(R.id.layout_drawer_content).visibility = View.VISIBLE
        findCachedView(R.id.view_pager)?.visibility = View.GONE
    }

    // Shows the view pager and hides the member drawer content
    private fun showViewPager(rootView: View) {
        findCachedView(R.id.view_pager)?.visibility = View.VISIBLE
        rootView.findViewById<RelativeLayout>(R.id.layout_drawer_content).visibility = View.GONE
        rootView.findViewById<View>(R.id.member_hide_view_holder).visibility = View.GONE
    }

    /**
     * Public entry that switches to the drawer content and expands it; it skips the layout change
     * if the view is already gone.
     */
    fun showGuideAndMembers() {
        view?.let { showGuideCard(it) }
        memberContainer?.expandDrawer()
    }

    /**
     * Confirm only dismisses the dialog; cancel does nothing.
     */
    class ServerErrorDialogListener : DialogFactory.DialogListener {
        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
        }

        override fun onCancel() {
        }
    }

    /**
     * Builds the joined-circle dialog. It lists the author first, then every other member except
     * the current user, sorted by join time, and shows up to three avatars. For example, the
     * author, the current user and four others give a list of 5: both masks show, text_count shows
     * "+2", and avatars 0 to 2 load.
     */
    private fun showJoinedCircleDialog(mContext: Activity, circleBean: CircleBean) {
        val mVJoinDialog = LayoutInflater.from(mContext).inflate(R.layout.dialog_joined_circle, null)
        val joinedCircleDialog = DialogFactory.getInstance().createCommonDialog(mVJoinDialog, mContext)
        joinedCircleDialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        val lpDialog: WindowManager.LayoutParams? = joinedCircleDialog?.window?.attributes
        lpDialog?.width = ViewGroup.LayoutParams.MATCH_PARENT
        joinedCircleDialog?.window?.attributes = lpDialog
        val text_content: TextView = mVJoinDialog.findViewById(R.id.text_content)
        val tvConfirm: TextView = mVJoinDialog.findViewById(R.id.tv_confirm)
        tvConfirm.setOnClickListener { joinedCircleDialog?.dismiss() }
        val mVAvatarIds = intArrayOf(R.id.image0, R.id.image1, R.id.image2)
        val mVMaskIds = intArrayOf(R.id.image00, R.id.image01, R.id.text_count)
        val mVAvatarBgIds = intArrayOf(R.id.image0_bg, R.id.image1_bg, R.id.image2_bg)
        text_content.text = getString(R.string.circle_Joined_msg, circleBean.name)
        val memberList = ArrayList<CircleBean.Member>()
        var ownMember: CircleBean.Member? = null
        // The author check comes first, so the author is kept even when the author is the current
        // user.
        circleBean.member?.forEach {
            if (it.uid == circleBean.author_uid) {
                ownMember = it
            } else if (!AccountManager.getInstanceHolder().isUid(it.uid)) {
                memberList.add(it)
            }
        }
        // Sorting needs at least two entries. The author is added only after sorting, so the
        // author always stays at index 0.
        if (memberList.size > 1) {
            // sort by join time
            memberList.sortWith(JoinTimeComparator())
        }
        if (ownMember != null) {
            memberList.add(0, ownMember!!)
        }
        // Slot i's mask shows only when more than i+1 members exist, so text_count (slot 2) shows
        // only when there are more than three.
        for (i in 0..2) {
            mVJoinDialog.findViewById<View>(mVMaskIds[i])?.visibility = View.GONE
            if (memberList.size > i + 1) {
                mVJoinDialog.findViewById<View>(mVMaskIds[i])?.visibility = View.VISIBLE
            }
        }
        mVJoinDialog.findViewById<TextView>(R.id.text_count).text = "+" + (memberList.size - 3)
        // Slots beyond the list size stay hidden, so a list of 2 shows only avatars 0 and 1.
        for (i in 0..2) {
            val mVAvatar: ImageView = mVJoinDialog.findViewById(mVAvatarIds[i])
            val mVAvatarBg: RelativeLayout = mVJoinDialog.findViewById(mVAvatarBgIds[i])
            mVAvatar.visibility = View.GONE
            mVAvatarBg.visibility = View.GONE
            if (i < memberList.size) {
                mVAvatar.visibility = View.VISIBLE
                mVAvatarBg.visibility = View.VISIBLE
                AvatarLoader.load(
                    mContext,
                    memberList[i].avatar,
                    memberList[i].username,
                    mVAvatar,
                    500,
                    R.mipmap.icon_avatar_default
                )
            }
        }
    }

    /**
     * Orders members by join_time using compareValues.
     */
    class JoinTimeComparator : Comparator<CircleBean.Member> {
        /**
         * If join_time is nullable, compareValues orders null values before any non-null value.
         */
        override fun compare(o1: CircleBean.Member, o2: CircleBean.Member): Int {
            return compareValues(o1.join_time, o2.join_time)
        }
    }

    /**
     * Runs before onViewCreated and sets the view model, handler and push listener that later code
     * uses without null checks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModelProvider = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        )
        circleViewModel = viewModelProvider[CircleViewModel::class.java]
        handler = Handler(Looper.getMainLooper())
        registerNoticeListener()
    }

    /**
     * Written in onViewCreated from the KEY_ASK preference.
     */
    private var askPreference:Boolean? = true

    /**
     * Maps a view id to its looked-up view; it is cleared in onDestroyView.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun getLayoutResId() = R.layout.activity_maps_drawer
    /**
     * getOrPut treats a stored null as missing, so an id that was not found is looked up again on
     * every later call rather than cached.
     */
    fun findCachedView(resId: Int): View? =
        viewCache.getOrPut(resId) {
            view?.findViewById(resId)
        }

    /** Asks for activity recognition (a runtime permission from API 29), used by drive detection. */
    private fun checkAndRequestActivityPermission() {
        val permission = android.Manifest.permission.ACTIVITY_RECOGNITION
        if (android.os.Build.VERSION.SDK_INT > 28 && requireContext().checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(permission), 19)
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all setup happens in onCreate and onViewCreated.
         */
        fun newInstance() = MainMapFragment()
    }
}

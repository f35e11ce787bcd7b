/*
 * Hosts the main map screen. onCreate starts background uploads and activity-recognition checks,
 * connects application-scoped view models to a dropdown circle panel and a notice badge, and
 * builds a four-tab bar that swaps fragments in one container. Every view lookup goes through
 * findCachedView, which remembers views by id. updateContentVisibility alone decides whether the
 * circle info, notice button and tab bar show. It runs from the circle-list and geofence observers
 * and after each tab switch, and reads currentTab. Permission results come back through
 * onActivityResult and onRequestPermissionsResult, and both can restart the recognition manager.
 */
package com.cydalin.geo.ui.circle

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import app.json.CipherManager
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.google.android.material.tabs.TabLayout
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.DriveRecordUploader
import com.cydalin.geo.core.FirebaseTokenUploader
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.core.billing.FreeBillingCollector
import com.cydalin.geo.core.geofence.GeoFenceInfoUploader
import com.cydalin.geo.core.geofence.GeoFencingManager
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.DynamicLinkInvite
import com.cydalin.geo.ui.account.CommonSettingsFragment
import com.cydalin.geo.ui.event.EventManager
import com.cydalin.geo.ui.geofence.GeofenceFragment
import com.cydalin.geo.ui.geofence.GeofenceViewModel
import com.cydalin.geo.ui.notice.NoticeActivity
import com.cydalin.geo.ui.nps.NpsManager
import com.cydalin.geo.ui.permission.ForegroundTracker
import com.cydalin.geo.ui.permission.PermissionRecognitionDeniedActivity
import com.cydalin.geo.ui.safety.SafetyFragment
import com.cydalin.geo.ui.set.BaseCircleActivity
import com.cydalin.geo.ui.upgrade.UpgradeHelper
import com.cydalin.geo.ui.widget.shadow.ShadowLayout

import recognition.ActivityRecognitionManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

/**
 * 地图主页
 */
class MainMapActivity : BaseCircleActivity() {
    private var lastRequestTime = 0L
    /**
     * Set in the settings dialog's onConfirm just before the settings screen opens, and dismissed
     * and cleared in onActivityResult only once the permission is granted.
     */
    private var permissionDialog: CustomDialog? = null
    /**
     * Filled lazily by findCachedView; ids whose lookup returned null are not stored, so they are
     * looked up again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Null until initView creates it, so each use goes through a null-safe call.
     */
    private var circleHelper: CircleDropdownPanel? = null
    /**
     * Bound to the main looper so the delayed permission check in onCreate runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Result code for the denial explanation screen. No branch in onActivityResult matches it, but
     * that result still restarts the recognition manager.
     */
    private val deniedRequestCode = 19
    private val REQUEST_CODE = 17
    /**
     * Result code for returning from the app settings screen opened by showPermissionDialog.
     */
    private val REQUEST_PERMISSION = 18
    /**
     * Position of the last selected tab. It is updated at the end of onTabSelected, after the
     * analytics check compares against it, and updateContentVisibility reads it.
     */
    private var currentTab = 0
    /**
     * Both view models are assigned in initView, which must run before anything reads them,
     * including onStart.
     */
    private lateinit var circleViewModel: CircleViewModel
    private lateinit var geofenceViewModel: GeofenceViewModel
    /**
     * One fragment per tab, in tab order. Position i here must match tab i and TabIcon ordinal i.
     */
    private val fragments = mutableListOf<Fragment>()

    /**
     * Returns the same backing list, typed as read-only.
     */
    fun getFragments(): List<Fragment> = fragments

    /**
     * Created with the activity and always the first (map) entry in fragments.
     */
    private val mainFragment: MainMapFragment = MainMapFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_map_activity)
        // 上传 FCM token
        FirebaseTokenUploader.getInstance().tryUploadToken(this, false)

        // The 10 ms delay moves the check and startActivityForResult out of onCreate itself.
        handler.postDelayed({
            //判断有没有运动识别权限
            if (Build.VERSION.SDK_INT > 28) {
                KLog.info("ACTIVITY_RECOGNITION = " + ContextCompat.checkSelfPermission(this@MainMapActivity, Manifest.permission.ACTIVITY_RECOGNITION))
                if (ContextCompat.checkSelfPermission(this@MainMapActivity, Manifest.permission.ACTIVITY_RECOGNITION)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    //如果权限没开，那你就可以走下面流程。。。
                    startActivityForResult(Intent(this@MainMapActivity, PermissionRecognitionDeniedActivity::class.java), deniedRequestCode)
                }
            }
        }, 10)

        tryUploadPublicKey()

        // Writes true under KEY_PERMISSION, in the private preferences file of the same name, each
        // time the activity is created.
        this.getSharedPreferences("KEY_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("KEY_PERMISSION", true).apply()


        DynamicLinkInvite(this).resumePendingInvite();
        GeoFencingManager.refreshGeofenceList()
        GeoFenceInfoUploader.tryUploadLocationList()
        DriveRecordUploader.tryUploadDriveRecord(this@MainMapActivity)

        //活动弹框
        val eventManager = EventManager.getOrCreate(this@MainMapActivity)
        eventManager.showEventDialog(supportFragmentManager)

        val manager: ActivityRecognitionManager = ActivityRecognitionManager.getInstance();
        // Started whatever the permission state. It is started again after permission results in
        // onActivityResult and onRequestPermissionsResult.
        manager.start(this)


        // Must come before any code that touches circleViewModel, geofenceViewModel or
        // circleHelper.
        initView()

        PermissionCheck.checkPermission(this)
        ForegroundTracker.INSTANCE.onMapCreate()
        CircleInfoCollector.start()
        NetworkTimeChecker.resetPrompt()
        
        // Registers this activity as listener; onDestroy clears it to null.
        NpsManager.getInstance().setListener(this)
        UpgradeHelper.requestNewVersion(this)
    }

    /**
     * Does nothing unless the cipher manager reports a pending public key. Otherwise it posts the
     * key on the io scheduler and handles the reply on the main thread. A code 0 reply marks the
     * key uploaded, and if the server says the key changed, the circle keys are reset. Any other
     * code or an error leaves the key pending, so the next onCreate tries again.
     */
    private fun tryUploadPublicKey() {
        if (!CipherManager.getInstance().isPublicKeyPending) {
            return
        }
        val params = JSONObject()
        params.put("public_key", CipherManager.getInstance().publicKey)
        ApiService.Builder.getApiServer()
            .postSetUserInfo(
                AccountManager.getInstance().userInfo?.uid.toString(),
                HttpParamUtils.getInstance().getPostBody(params.toString())
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBean ->
                KLog.info(responseBean.toString())
                // Only code 0 counts as success; other codes only log the response.
                if (responseBean.code == 0) {
                    CipherManager.getInstance().markPublicKeyUploaded()
                    val changed = responseBean.data.public_key_changed
                    if (changed) {
                        CircleKeyHandle.resetKeys()
                    }
                }
            }, {
                // Errors are only logged; nothing is retried here.
                val errorBean = ApiErrorHandler.handleErrorWithBody(it, false)
                KLog.info(errorBean.toString())
                KLog.error(it.localizedMessage)
            })
    }
    
    private fun initView() {
        // Both view models come from the application's store, so they are shared across activities
        // that use the same owner and outlive this activity.
        val viewModelStoreOwnerApp: ViewModelStoreOwner = MainApplication.getInstance()
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
        circleViewModel = ViewModelProvider(viewModelStoreOwnerApp, factory).get(CircleViewModel::class.java)
        geofenceViewModel = ViewModelProvider(MainApplication.getInstance(), factory).get(GeofenceViewModel::class.java)

        val layoutCircleContainer = findCachedView(R.id.layout_circle_container) as RelativeLayout

        adapterNavigationBarHeight(findCachedView(R.id.tab_navigation_view_holder) as View)
        adapterNavigationBarHeight(findCachedView(R.id.navigation_view_other) as View)

        // Looked up directly inside the container rather than through the cache, and may be null.
        val statusBarView = layoutCircleContainer.findViewById(R.id.status_view_other) as View?
        adapterStatusBarHeight(statusBarView)
        adapterStatusBarHeight(findCachedView(R.id.tab_status_view) as View?)
        
        circleHelper = CircleDropdownPanel(layoutCircleContainer, circleViewModel, true)

        // Each change of the current circle updates the panel and passes the circle to
        // IosLocationPush.pushIfChanged.
        circleViewModel.curCircleLive.observe(this, Observer {
            circleHelper?.showCircleInfo(it)
            IosLocationPush.pushIfChanged(it)
        })

        // A list change can switch between the empty and non-empty layouts, so visibility is
        // re-evaluated.
        circleViewModel.circleListLive.observe(this, Observer {
            circleHelper?.refresh()
            updateContentVisibility()
        })

        this.updateContentVisibility()
        setupTabs()

        // 消息中心
        val imageNotify = findCachedView(R.id.image_notify) as ImageView
        imageNotify.setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("ClickMessage")
            startActivity(Intent(layoutCircleContainer.context, NoticeActivity::class.java))
        }

        // 消息总数
        circleViewModel.newNoticeLive.observe(this, Observer { list ->

            var count = 0
            list?.forEach {
                count += (it.count + it.check_in_count + it.sos_count)
            }

            if (count > 0) {
                if (count > 99) {
                    (findCachedView(R.id.text_new) as TextView).text = "99+"
                } else {
                    (findCachedView(R.id.text_new) as TextView).text = count.toString()
                }
                (findCachedView(R.id.text_new) as TextView).visibility = View.VISIBLE
            } else {
                (findCachedView(R.id.text_new) as TextView).text = ""
                (findCachedView(R.id.text_new) as TextView).visibility = View.GONE
            }
        })

        // Geofence changes matter because tab 1 hides the notice button only when geofences exist.
        geofenceViewModel.getGeofences().observe(this) { _ ->
            this.updateContentVisibility()
        }
    }

    /**
     * With no circles (null or empty list), the panel info, notice button and tab bar are hidden.
     * Otherwise circle info, notice button and tab bar are shown, and the notice button is then
     * hidden again on tab 3 always, or on tab 1 when the geofence list is non-empty. Example: tab
     * 1 with zero geofences keeps the button visible.
     */
    private fun updateContentVisibility() {
        if (circleViewModel.circleListLive.value == null || circleViewModel.circleListLive.value!!.isEmpty()) {
            circleHelper?.hideCircleInfo()
            (findCachedView(R.id.layout_image_notify) as RelativeLayout).visibility = GONE
            (findCachedView(R.id.layout_tab) as ShadowLayout).visibility = GONE
        } else {
            (findCachedView(R.id.layout_circle_info) as LinearLayout).visibility = VISIBLE
            val isGeofenceEmpty = (geofenceViewModel.getGeofences().value == null || geofenceViewModel.getGeofences().value!!.isEmpty())
            (findCachedView(R.id.layout_image_notify) as RelativeLayout).visibility = VISIBLE
            (findCachedView(R.id.layout_tab) as ShadowLayout).visibility = VISIBLE
            if (currentTab == 1 && !isGeofenceEmpty) {
                (findCachedView(R.id.layout_image_notify) as RelativeLayout).visibility = GONE
            }
            if (currentTab == 3) {
                (findCachedView(R.id.layout_image_notify) as RelativeLayout).visibility = GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ForegroundTracker.INSTANCE.onMapDestroy()
        NpsManager.getInstance().setListener(null)
    }

    /**
     * Back is offered to the dropdown panel first on key-down only. If the panel reports it
     * handled back, the event is consumed and the activity is not finished.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //坚挺按键中的返回键
        if (event?.action == KeyEvent.ACTION_DOWN) {
            KLog.info("ACTION_DOWN")
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (circleHelper?.handleBack() == true) {
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns the cached view if present; otherwise it calls findViewById and caches only a
     * non-null result.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Restarts the recognition manager for every result code, before the code is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val manager: ActivityRecognitionManager = ActivityRecognitionManager.getInstance();
        manager.start(this)
        when (requestCode) {
            // After the settings screen, the saved dialog is closed only if the permission is now
            // granted; if it is still denied, the dialog stays open.
            REQUEST_PERMISSION -> {
                val check = ContextCompat.checkSelfPermission(this@MainMapActivity, Manifest.permission.ACTIVITY_RECOGNITION)
                if (check == PackageManager.PERMISSION_GRANTED) {
                    permissionDialog?.dismiss()
                    permissionDialog = null
                    KLog.info("ACTIVITY_RECOGNITION permission success")
                }
            }
        }
    }

    /**
     * For REQUEST_CODE on API 29 and above: if denied, the settings dialog is shown only when the
     * result arrives less than 1500 ms after lastRequestTime; if granted, the recognition manager
     * is started.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT > 28) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        KLog.info("ACTIVITY_RECOGNITION = " + ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION))
                        if ((System.currentTimeMillis() - lastRequestTime) < 1500) {
                            KLog.error("ACTIVITY_RECOGNITION  PERMISSION_DENIED")
                            showPermissionDialog()
                        }
                    } else {
                        val manager: ActivityRecognitionManager = ActivityRecognitionManager.getInstance();
                        manager.start(this)
                    }
                }
            }
        }

    }

    /**
     * Confirm keeps a reference to the dialog, then opens this package's system details page for
     * REQUEST_PERMISSION. Cancel does nothing.
     */
    private fun showPermissionDialog() {
        DialogFactory.getInstance()
            .showDialog(this, getString(R.string.drive_activity_title), getString(R.string.drive_activity_tip), R.string.permission_denied_set, R.string.cancel, object : DialogFactory.DialogListener {

                override fun onConfirm(dialog: CustomDialog?, result: String?) {
                    permissionDialog = dialog
                    val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivityForResult(intent, REQUEST_PERMISSION)
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * Removes any fragments the manager already holds, such as ones restored after the activity is
     * recreated, so only this activity's new instances occupy the container. The listener is
     * registered before tabs are added, because TabLayout selects the first tab added to an empty
     * bar. That fires onTabSelected(0) and adds the map fragment.
     */
    private fun setupTabs() {
        val fragments = supportFragmentManager.fragments
        if (!fragments.isNullOrEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            for (fragment in fragments) {
                transaction.remove(fragment)
            }
            transaction.commit()
        }

        // This order must match TabIcon: map, places, safety, menu.
        this.fragments.add(mainFragment)
        this.fragments.add(GeofenceFragment.newInstance())
        this.fragments.add(SafetyFragment.create())
        this.fragments.add(CommonSettingsFragment())
        (findCachedView(R.id.tab_layout) as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Fragments are added to the container on their first selection and only shown after
            // that; every other added fragment is hidden in the same transaction.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val transaction = supportFragmentManager.beginTransaction()
                if (getFragments()[tab.position].isAdded) {
                    transaction.show(getFragments()[tab.position])
                } else {
                    transaction.add(R.id.container, getFragments()[tab.position])
                }
                val size = getFragments().size
                for (i in 0 until size) {
                    if (i != tab.position && getFragments()[i].isAdded) {
                        transaction.hide(getFragments()[i])
                    }
                }
                transaction.commit()

                val index = tab.position
                KLog.info("onPageSelected = $index")
                updateTabViews(index)
                // Analytics fires only on a real change. The initial automatic selection of tab 0
                // matches currentTab 0 and is not tracked.
                if (index != currentTab) {
                    when (index) {
                        0 -> AnalyticsTracker.getInstance().trackEventParams("Tab_ClickMap")
                        1 -> AnalyticsTracker.getInstance().trackEventParams("Tab_ClickPlace")
                        2 -> AnalyticsTracker.getInstance().trackEventParams("Tab_ClickSafety")
                        3 -> AnalyticsTracker.getInstance().trackEventParams("Tab_ClickUserCenter")
                    }
                }

                // The map tab expands the panel, shows the notice shadow, offers a stale-location
                // push and lets the NPS manager run a pending check. Other tabs collapse and dim
                // these and mark the NPS check as pending.
                if (index == 0) {
                    // 显示地图页
                    circleHelper?.setExpanded(true)
                    (findCachedView(R.id.image_notify_shadow) as ShadowLayout).visibility = View.VISIBLE
                    findCachedView(R.id.text_new_holder_top)!!.visibility = View.GONE
                    findCachedView(R.id.text_new_holder_end)!!.visibility = View.GONE
                    circleViewModel.curCircleLive.value?.let { IosLocationPush.pushIfStale(it) }
                    NpsManager.getInstance().checkPendingOnResume(this@MainMapActivity)
                } else {
                    circleHelper?.setExpanded(false)
                    (findCachedView(R.id.image_notify_shadow) as ShadowLayout).visibility = View.INVISIBLE
                    findCachedView(R.id.text_new_holder_top)!!.visibility = INVISIBLE
                    findCachedView(R.id.text_new_holder_end)!!.visibility = INVISIBLE
                    NpsManager.getInstance().markPendingOnResume()
                }

                // Assigned before updateContentVisibility so that call sees the new tab.
                currentTab = index
                // The menu tab (3) hides the whole panel container.
                if (index == 3) {
                    circleHelper?.setContainerVisible(false)
                } else {
                    circleHelper?.setContainerVisible(true)
                }
                updateContentVisibility()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // Adds one tab with the shared custom layout per TabIcon entry; icons and labels are
        // filled in by updateTabViews.
        TabIcon.values().forEachIndexed() { index, _ ->
            val tab = (findCachedView(R.id.tab_layout) as TabLayout).newTab()
            tab.setCustomView(R.layout.tab_item_layout)
            (findCachedView(R.id.tab_layout) as TabLayout).addTab(tab)
        }

        updateTabViews(0)
    }

    /**
     * An index at or beyond tabCount changes nothing. Otherwise every tab is redrawn: the selected
     * one with its selected icon and main color, the rest with normal icon and deputy text color.
     */
    private fun updateTabViews(index: Int) {
        val tabCount = (findCachedView(R.id.tab_layout) as TabLayout).tabCount
        if (index < tabCount) {
            for (i in 0 until tabCount) {
                (findCachedView(R.id.tab_layout) as TabLayout).getTabAt(i)!!.customView!!.findViewById<ImageView>(R.id.image_view).apply {
                    val tabIcon = getTabIcon(i)
                    val resId = if (index == i) tabIcon.selected else tabIcon.normal
                    setImageResource(resId)
                }
                (findCachedView(R.id.tab_layout) as TabLayout).getTabAt(i)!!.customView!!.findViewById<TextView>(R.id.text_view).apply {
                    setText(getTabIcon(i).text)
                    setTextColor(this@MainMapActivity.resources.getColor(if (index == i) R.color.color_main else R.color.text_deputy))
                }
            }
        }
    }

    /**
     * Finds the entry whose ordinal equals page and falls back to MAP for any position out of
     * range.
     */
    private fun getTabIcon(page: Int): TabIcon {
        TabIcon.values().forEach {
            if (it.ordinal == page) {
                return it
            }
        }
        return TabIcon.MAP
    }

    override fun onStart() {
        super.onStart()
        // Offers a push for the current circle, if any, each time the screen becomes visible; then
        // billing status is refreshed and the NPS manager checks for a pending prompt.
        circleViewModel.curCircleLive.value?.let { IosLocationPush.pushIfStale(it) }
        FreeBillingCollector.updateBillingStatus()
        NpsManager.getInstance().checkPendingOnStart(this)
    }

    /**
     * Declaration order defines tab positions. Each entry holds an unselected drawable, a selected
     * drawable and a label string resource.
     */
    enum class TabIcon(val normal: Int, val selected: Int, val text: Int) {
        MAP(R.drawable.ic_tab_map_nor, R.drawable.ic_tab_map_high, R.string.tab_map),
        PLACES(R.drawable.ic_tab_places_nor, R.drawable.ic_tab_places_high, R.string.tab_places),
        SAFETY(R.drawable.ic_tab_safety_nor, R.drawable.ic_tab_safety_high, R.string.tab_safety),
        MENU(R.drawable.ic_tab_memu_nor, R.drawable.ic_tab_menu_high, R.string.tab_menu)
    }

    companion object {
    }

}

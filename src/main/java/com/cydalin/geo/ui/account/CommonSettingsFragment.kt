/*
 * Builds the user-center menu: it shows the account's name and avatar, shows either the membership
 * panel or the upgrade panel, shows the bind row when needed, and opens other screens or dialogs
 * when rows are tapped. All wiring happens in onViewCreated, which sets up the view model, the
 * toast and the click listeners, and then the billing manager. User data flows one way:
 * requestUserInfo fills the view model's LiveData, and the observer redraws the header and panels
 * on each emission. Logout asks the server first and then always falls through to the local
 * logout(), whatever the server replies. The billing listener keeps the last loaded purchases in a
 * list, and onDestroy releases the manager.
 */
package com.cydalin.geo.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountActionFacade
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.PermissionCheck
import com.cydalin.geo.core.billing.BillingManager
import com.cydalin.geo.core.network.HostChecker
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.UserBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.add.CircleJoinActivity
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.login.GuestRegisterActivity
import com.cydalin.geo.ui.login.LoginViewModel
import com.cydalin.geo.ui.login.NewLoginActivity
import com.cydalin.geo.ui.set.CircleSettingActivity
import com.cydalin.geo.ui.widget.InterceptLinearLayout
import app.ui.dialog.BindTipsToast
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import image.AvatarLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.log.KLog
import app.util.DateUtils

class CommonSettingsFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_commom_set
    }

    /**
     * Assigned only in onViewCreated, so any use before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: AppCompatActivity
    private lateinit var mUserViewModel: LoginViewModel

    private lateinit var mBillingManager: BillingManager
    /**
     * A hint toast built once in onViewCreated and shown each time the bind_tips icon is tapped.
     */
    private lateinit var format: BindTipsToast;

    /**
     * Holds only the latest purchase list; each onPurchasesLoaded clears it and refills it.
     */
    private val purchases: MutableList<Any> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onDestroy() {
        super.onDestroy()
        // mBillingManager is assigned only in onViewCreated, so this release depends on the view
        // having been created earlier in this fragment's life.
        mBillingManager.release()
    }

    override fun onResume() {
        super.onResume()
        // Dismisses and clears any dialog still held by DialogHolder or NewLocationShareDialog, so
        // returning to this screen never leaves an old dialog on top.
        val oldDialog = DialogHolder.currentDialog
        oldDialog?.dismiss()
        DialogHolder.currentDialog = null

        val oldDialogShareLocation = NewLocationShareDialog.currentDialog
        oldDialogShareLocation?.dismiss()
        NewLocationShareDialog.currentDialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be an AppCompatActivity; any other activity makes this cast throw
        // ClassCastException.
        this.mActivity = requireActivity() as AppCompatActivity
        initViews()
        initData()
        requireView().findViewById<ImageView>(R.id.image_top)
            .setBackgroundResource(R.drawable.linear_menu_top_bg)

        //埋点
        AnalyticsTracker.getInstance().trackEventParams("UserCenterPage")
        val mainApplication = MainApplication.getInstance()

        val app = mActivity.application

        // MainApplication serves as the ViewModelStoreOwner, so this LoginViewModel outlives the
        // fragment and is the same instance for any code that asks the application for it.
        mUserViewModel = ViewModelProvider(mainApplication, ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(
            LoginViewModel::class.java
        )

        format = BindTipsToast(mActivity)
        format.initToast()
        format.setToastGravity(Gravity.CENTER_HORIZONTAL)

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; the emitted
        // bean only supplies the name and avatar, while membership and bind state come from
        // AccountManager.
        mUserViewModel.getUserInfoLiveData().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.text_name).text = it.username
            AvatarLoader.load(mActivity, it.avatar, it.username, requireView().findViewById(R.id.image_avatar))

            // Shows exactly one of the subscribe and unsubscribe panels; a member sees the
            // validity date, a non-member sees the purchase panel.
            if (AccountManager.getInstance().isMember()) {
                requireView().findViewById<LinearLayout>(R.id.layout_subscribe).visibility =
                    View.VISIBLE;
                requireView().findViewById<LinearLayout>(R.id.layout_unsubscribe).visibility =
                    View.GONE;

                // The !! means a member must always have userInfo loaded; a null here throws
                // NullPointerException.
                val userBean = AccountManager.getInstance().userInfo!!
                val expire = userBean.expire;
                KLog.debug("user expire111 time =  " + expire);

                // The raw expire value is turned into a readable date, which fills the Valid_time
                // string.
                val date: String = DateUtils.formatUsDate(expire);

                KLog.debug("user expire111 date = : $date");

                requireView().findViewById<TextView>(R.id.subscribe_time).text =
                    getString(R.string.Valid_time, date)
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_subscribe).visibility =
                    View.GONE;
                requireView().findViewById<LinearLayout>(R.id.layout_unsubscribe).visibility =
                    View.VISIBLE;
            }

            // The bind row appears only while the account has no ws uid, which lets a guest
            // account be bound.
            if (AccountManager.getInstance().hasNoWsUid()) {
                requireView().findViewById<LinearLayout>(R.id.layout_bind).visibility = View.VISIBLE;
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_bind).visibility = View.GONE;
            }
        })

        // The callback is empty on purpose in effect: the result reaches the screen through the
        // LiveData observer above, not through this lambda.
        mUserViewModel.requestUserInfo { _, _ -> }

        requireView().findViewById<LinearLayout>(R.id.layout_circle_join_fragment).setOnClickListener {
            AnalyticsTracker.getInstance()
                .trackEventParams("JoinCircle", "Source", "Menu")
            startActivity(Intent(mActivity, CircleJoinActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.layout_circle_settings).setOnClickListener {
            AnalyticsTracker.getInstance()
                .trackEventParams("UserCenter_ClickCircleSetting")
            startActivity(Intent(mActivity, CircleSettingActivity::class.java))
        }

        requireView().findViewById<InterceptLinearLayout>(R.id.account_layout).setOnClickListener {
            startActivity(Intent(mActivity, AccountSettingsActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.layout_bind).setOnClickListener {
            AnalyticsTracker.getInstance()
                .trackEventParams("UserCenter_ClickBindAccout")
            startActivity(Intent(mActivity, GuestRegisterActivity::class.java))
        }

        requireView().findViewById<ImageView>(R.id.bind_tips).setOnClickListener {
            format.showToast()
        }

        requireView().findViewById<LinearLayout>(R.id.layout_account_register).setOnClickListener {
            startActivity(Intent(mActivity, GuestRegisterActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.layout_feedback).setOnClickListener {
            startActivity(Intent(mActivity, FeedbackActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.layout_about).setOnClickListener {
            AnalyticsTracker.getInstance()
                .trackEventParams("UserCenter_ClickAbout")
            startActivity(Intent(mActivity, AboutActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.layout_help).setOnClickListener {
            startActivity(Intent(mActivity, HelpActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.layout_logout).setOnClickListener {
            DialogFactory.getInstance().showDialog(mActivity,
                getString(R.string.setting_logout),
                getString(R.string.setting_logout_tip),
                R.string.setting_logout,
                R.string.cancel,
                object : DialogFactory.DialogListener {
                    override fun onCancel() {
                        //do nothing
                    }

                    // Dismisses first, reports the logout through PermissionCheck, then calls the
                    // server logout on the io scheduler and handles the reply on the main thread.
                    override fun onConfirm(viewDialog: CustomDialog, text: String) {
                        viewDialog.dismiss()
                        PermissionCheck.uploadLogout(mActivity)

                        val application = mActivity.application
                        HostChecker.getAccountService(application).userLogout()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ data: ResponseBean<UserBean> ->
                                KLog.info(data.toString())
                                // On success the local logout runs right after the reply is
                                // logged.
                                logout()
                            }, { e: Throwable ->
                                KLog.info(ApiErrorHandler.handleError(e).toString())
                                // The error path also logs out locally, so a network failure never
                                // keeps the user signed in.
                                logout()
                                KLog.error(e.localizedMessage)
                            })
                    }
                })
        }

        // Only non-members get a response; for members the tap does nothing.
        requireView().findViewById<AppCompatTextView>(R.id.btn_purchase).setOnClickListener {
            if (!AccountManager.getInstance().isMember()) {
                // 未订阅用户
                // JUMP TO Billing Page
                DiscountHelp.showDiscount(it.context) { this.startBillingActivity() }

            }
        }
        requireView().findViewById<LinearLayout>(R.id.layout_share_location).setOnClickListener(
            {
                //埋点
                AnalyticsTracker.getInstance()
                    .trackEventParams("ClickShareLocation")
                // Each tap makes a new dialog instance; onResume clears whatever
                // NewLocationShareDialog.currentDialog holds.
                val dialogShareLocation = NewLocationShareDialog()
                dialogShareLocation.showShareDialog(mActivity)
            }
        )


        // Created last in onViewCreated, after all listeners are set; only onPurchasesLoaded keeps
        // any state, and the other callbacks just log or do nothing.
        mBillingManager = BillingManager(
            mActivity,
            object : BillingManager.BillingListener {
                override fun onBillingReady() {

                }

                override fun onBuyFailed(responseCode: Int) {
                    //ignore
                    KLog.debug("CommonSettingFragment", "onBuyFailed responseCode = " + responseCode)
                }

                override fun onPurchasesLoaded(purcases: List<Purchase>?) {

                    KLog.debug("purchases = " + purcases?.toString())

                    purchases.clear()
                    // A null purchase list leaves the list empty after the clear above.
                    if (purcases != null) {
                        purchases.addAll(purcases)
                    }

                }
            })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun startBillingActivity() {
        val ints = Intent(mActivity, BillingActivity::class.java)
        // Tags the billing launch with "profile" as its KEY_FROM source extra.
        ints.putExtra("KEY_FROM", "profile")
        startActivity(ints)
    }

    /**
     * Order matters: the click event is tracked first, then finishAffinity closes this activity
     * and those below it with the same affinity, then the account state is cleared, and last the
     * login screen is started from the finishing activity so it becomes the new root.
     */
    fun logout() {
        AnalyticsTracker.getInstance().trackEventParams("UserCenter_ClickLogout")
        mActivity.finishAffinity()
        AccountActionFacade.logout()
        mActivity.startActivity(Intent(mActivity, NewLoginActivity::class.java))
    }
}

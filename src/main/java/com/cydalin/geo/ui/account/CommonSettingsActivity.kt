/*
 * Shows the account settings screen: the signed-in user's name, avatar and membership state, plus
 * rows that open the purchase, account, policy, terms, feedback and logout flows. User data comes
 * from a LoginViewModel kept in the application-wide ViewModel store. onCreate registers an
 * observer on that ViewModel's LiveData before asking it to refresh, so each delivered
 * UserInfoBean goes through showUserInfo. Logout is confirmed in a dialog, then the account API is
 * called off the main thread. Whether that call succeeds or fails, it ends in logout(), which
 * clears the task and opens the login screen.
 */
package com.cydalin.geo.ui.account

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R.id
import app.log.KLog as DebugLog
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.AccountActionFacade
import com.cydalin.geo.core.api.AccountApi
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.core.network.bean.UserInfoBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.billing.BillingActivity
import image.AvatarLoader
import com.cydalin.geo.ui.login.LoginActivity
import com.cydalin.geo.ui.login.LoginViewModel
import com.cydalin.geo.ui.login.WsidWebActivity
import app.ui.dialog.DialogFactory as DialogHelper
import app.ui.dialog.CustomDialog as ViewDialog
import com.cydalin.geo.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CommonSettingsActivity : BaseBackActivity() {
    private lateinit var mUserViewModel: LoginViewModel

    override fun getBackgroundResId(): Int {
        return R.mipmap.membership_bg
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_commom_set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is keyed on the application rather than this activity, so the same
        // LoginViewModel instance is returned to any other screen using that owner and outlives
        // this activity; the factory supplies the Application argument an AndroidViewModel needs.
        mUserViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(
            LoginViewModel::class.java
        )
        // With this activity as lifecycle owner, updates arrive only while the screen is at least
        // started, and the observer is dropped when it is destroyed.
        mUserViewModel.getUserInfoLiveData().observe(this, { userInfoBean ->
            showUserInfo(userInfoBean)
        })
        // The completion callback is ignored on purpose: refreshed info reaches the screen only
        // through the LiveData observer registered just above.
        mUserViewModel.requestUserInfo { _, _ ->
        }
        findViewById<ImageView>(id.image_buy).setOnClickListener { v ->
            onBuyClick(v)
        }
        findViewById<LinearLayout>(id.layout_account).setOnClickListener { v ->
            onAccountClick(v)
        }
        findViewById<LinearLayout>(id.layout_faq).visibility = View.GONE
        findViewById<LinearLayout>(id.layout_faq).setOnClickListener { v ->
            onFaqClick(v)
        }
        findViewById<LinearLayout>(id.layout_policy).setOnClickListener { v ->
            onPolicyClick(v)
        }
        findViewById<LinearLayout>(id.layout_terms).setOnClickListener { v ->
            onTermsClick(v)
        }
        findViewById<LinearLayout>(id.layout_feedback).setOnClickListener { v ->
            onFeedbackClick(v)
        }
        findViewById<LinearLayout>(id.layout_logout).setOnClickListener { v ->
            onLogoutClick(v)
        }
        findViewById<TextView>(id.text_version).text = getString(R.string.version, "1.0.3")
        // The long-press log export is wired only when external storage read permission is already
        // granted; no permission request is made here, so without the grant a long press on the
        // version does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<TextView>(id.text_version).setOnLongClickListener { v ->
                onVersionLongClick(v)
            }
        }
    }

    // Long press on the version hands the debug log file and the external log folder to the exporter
    private fun onVersionLongClick(v: View): Boolean {
        val manager = FileCopier()
        val output = DebugLog.getLogFile().absolutePath
        val input = getExternalFilesDir("log_folder")?.absolutePath
        manager.copyDirectory(output, input)
        // Returning true consumes the long press so it is not also treated as a normal click.
        return true
    }

    private fun onFeedbackClick(v: View) {
        startActivity(Intent(getContext(), FeedbackActivity::class.java))
    }

    private fun onPolicyClick(v: View) {
        WsidWebActivity.startWithUrl(getContext(), "https://www.vendor.example/privacy.html")
    }

    private fun onTermsClick(v: View) {
        WsidWebActivity.startWithUrl(getContext(), "https://www.vendor.example/company/terms_conditions.html")
    }

    private fun onFaqClick(v: View) {
    }

    private fun onAccountClick(v: View) {
        startActivity(Intent(getContext(), AccountSettingsActivity::class.java))
    }

    private fun onLogoutClick(v: View) {
        DialogHelper.getInstance().showDialog(
            getContext(), getString(R.string.setting_logout),
            getString(R.string.setting_logout_tip), R.string.setting_logout,
            R.string.cancel, object : DialogHelper.DialogListener {
                override fun onCancel() {
                }

                override fun onConfirm(viewDialog: ViewDialog, text: String) {
                    // The dialog closes at once; what happens next depends only on which of the
                    // two subscribe callbacks runs.
                    viewDialog.dismiss()
                    // The request runs on the IO scheduler and its result is observed on the main
                    // thread, which is required because both outcomes end in logout(), which
                    // starts activities.
                    AccountApi.getInstance().logout()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ responseBean: ResponseBean<Any?>? ->
                            handleLogoutSuccess(responseBean!!)
                        }
                        ) { throwable: Throwable ->
                            handleLogoutError(
                                throwable
                            )
                        }
                }
            })
    }

    private fun handleLogoutSuccess(responseBean: ResponseBean<Any?>) {
        DebugLog.info(responseBean.toString())
        logout()
    }

    // The local session is ended even when the server call fails
    private fun handleLogoutError(throwable: Throwable) {
        DebugLog.info(ApiErrorHandler.handleError(throwable).toString())
        logout()
        DebugLog.error(throwable.localizedMessage)
    }

    fun logout() {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so Back from the login screen cannot return to signed-in screens; starting
        // LoginActivity afterwards still works because the context stays usable until this
        // activity is actually destroyed.
        finishAffinity()
        AccountActionFacade.logout()
        startActivity(Intent(getContext(), LoginActivity::class.java))
    }

    private fun onBuyClick(v: View) {
        val intent = Intent(getContext(), BillingActivity::class.java)
        // Passes KEY_FROM with the value "profile" as an extra on the billing launch.
        intent.putExtra("KEY_FROM", "profile")
        startActivity(intent)
    }

    private fun showUserInfo(userInfoBean: UserInfoBean) {
        findViewById<TextView>(id.text_name).text = userInfoBean.username
        AvatarLoader.load(
            this, userInfoBean.avatar, userInfoBean.username,
            findViewById(id.image_avatar), 17, R.mipmap.icon_avatar_default
        )
        // Membership is read from AccountManager, not from the UserInfoBean just received, so the
        // result reflects whatever AccountManager holds at this moment. Members get the
        // subscription badge and the background, and the buy button is hidden. Non-members get the
        // buy button instead.
        if (AccountManager.getInstance().isMember()) {
            findViewById<ImageView>(id.image_subscription).visibility = View.VISIBLE
            findViewById<ImageView>(id.image_buy).visibility = View.GONE
            setBackgroundVisibility(View.VISIBLE)
        } else {
            findViewById<ImageView>(id.image_buy).visibility = View.VISIBLE
            findViewById<ImageView>(id.image_subscription).visibility = View.GONE
            setBackgroundVisibility(View.GONE)
        }
    }
}

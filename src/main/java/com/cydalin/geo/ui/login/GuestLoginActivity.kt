/*
 * Offers a choice between email registration, login with an existing account, or a guest login.
 * The LoginViewModel is fetched through a ViewModelProvider whose owner is the application
 * instance rather than this activity. guestLogin disables the guest button and shows progress
 * while the view model works, then restores both from its callback. On success it clears the task
 * and hands off to StartupNavigator with the current account's user info.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.StartupNavigator
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import kotlinx.android.synthetic.main.activity_guest_login.*

class GuestLoginActivity : BaseBackActivity() {
    // Assigned in onCreate before any click listener that calls guestLogin is installed.
    lateinit var mLoginViewModel: LoginViewModel
    fun guestLogin() {
        // Disabling the button until the callback arrives keeps a second tap from starting another
        // guest login.
        layout_guest.isEnabled = false
        progressDialogHelper.show()
        mLoginViewModel.guestLogin { result, resultBean ->
            progressDialogHelper.dismiss()
            layout_guest.isEnabled = true
            if (result) {
                // finishAffinity closes this activity and those below it in the task before the
                // next screen is started.
                finishAffinity()
                hideKeyboard(getContext())
                StartupNavigator.onStartWithUser(
                    this@GuestLoginActivity,
                    AccountManager.getInstance().userInfo
                )
            } else if (resultBean != null && 20108 == resultBean.code) {
                AnalyticsTracker.getInstance().trackEventParams("GuestClick_Popup")
                DialogFactory.getInstance().showDialogWithFlag(
                    getContext(), getString(R.string.guest_already_bind),
                    getString(R.string.guest_already_bind_msg), R.string.ok, R.string.cancel, true,
                    object : DialogFactory.DialogListener {
                        override fun onCancel() {}
                        override fun onConfirm(dialog: CustomDialog, content: String) {
                            dialog.dismiss()
                        }
                    })
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_guest_login
    }

    override fun shouldShowBackButton(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
        initTitleBar()
        // Because the provider's owner is the application instance, the view model is retrieved
        // from the application's store and not from this activity's.
        mLoginViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )
            .get(LoginViewModel::class.java)
        layout_register.setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("EmailClick")
            startActivity(Intent(getContext(), RegisterActivity::class.java))
        }
        text_create_account.setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("AccountAlreadyClick")
            startActivity(Intent(getContext(), LoginActivity::class.java))
        }
        layout_guest.setOnClickListener {
            AnalyticsTracker.getInstance().trackEventParams("GuestClick")
            guestLogin()
        }
        AnalyticsTracker.getInstance().trackEventParams("MethodChoose")
    }
}

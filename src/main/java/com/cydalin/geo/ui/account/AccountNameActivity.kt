/*
 * Lets the user set a display name and posts it to the server, then moves on to the next startup
 * screen. onCreate prefills the field from the user view model and enables the button only for
 * non-blank text. A click passes the trimmed name to postUserInfo, which sends it with the fixed
 * avatar value "#" and, if one is pending, the public key. A success code of 0 updates key state,
 * refreshes user info, closes the task's activities and navigates onward.
 */
package com.cydalin.geo.ui.account

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.json.CipherManager
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.CircleKeyHandle
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.StartupNavigator
import com.cydalin.geo.ui.circle.GuideCardViewContainer
import com.cydalin.geo.ui.login.LoginViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_account_name.*
import org.json.JSONObject

class AccountNameActivity :BaseBackActivity() {
    override fun getLayoutId(): Int = R.layout.activity_account_name
    private lateinit var userViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.getInstance().trackEventParams("NamePage");

        initToolbar()

        initBackAction()
        // The store owner is the application object rather than this activity, so the
        // LoginViewModel returned here is kept after this screen finishes.
        userViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(LoginViewModel::class.java)

        if (android.os.Build.VERSION.SDK_INT < 23) {
            text_name.setBackgroundResource(R.drawable.bg_edttext_selector_low);
        }

        // If the live data holds no user yet, the field stays empty.
        userViewModel.getUserInfoLiveData().value?.let {
            text_name.setText(it.username)
        }

        GuideCardViewContainer.resetCards(this)

        // The change listener is attached after the prefill, so a prefilled name keeps the button
        // disabled until the text is edited.
        button_ok.setEnabled(false)

        text_name.addAfterTextChangedListener {
            // Whitespace-only input such as "  " trims to empty and keeps the button disabled.
            button_ok.isEnabled = !TextUtils.isEmpty(it.trim())
        }

        text_name.requestFocus()

        button_ok.setOnClickListener {
            onContinueClick(it)
        }
    }

    private fun onContinueClick(view: View) {
        AnalyticsTracker.getInstance().trackEventParams("NamePage_ClickContinue");

        // Trimming turns " Ann " into "Ann" before sending.
        val name = text_name.text.trim().toString()
        postUserInfo("#", name, view)
    }

    private fun postUserInfo(avatar: String, name: String?, view: View) {

        val jsonObject = JSONObject()

        jsonObject.put("avatar", avatar)

        // A null or empty name leaves the username key out of the request entirely.
        if (!name.isNullOrEmpty()) {
            jsonObject.put("username", name)
        }

        // The key is sent while still pending and is only marked uploaded after a response with
        // code 0.
        if (CipherManager.getInstance().isPublicKeyPending) {
            jsonObject.put("public_key", CipherManager.getInstance().publicKey)
        }

        //禁止用户连续点击请求
        view.isClickable = false


        progressDialogHelper.show()

        HttpParamUtils.getInstance().getPostBody(jsonObject.toString())
            .let {
                ApiService.Builder.getApiServer().postSetUserInfo(
                    AccountManager.getInstanceHolder().userInfo?.uid.toString(), it
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        progressDialogHelper.dismiss()
                        view.isClickable = true
                        KLog.info(it.toString())
                        // Only code 0 is acted on; any other code just restores the button and
                        // logs the response.
                        when (it.code) {
                            0 -> {
                                AnalyticsTracker.getInstance().trackEventParams("ProfilePageDone_Result","Result","Success");
                                if (CipherManager.getInstance().isPublicKeyPending) {
                                    CipherManager.getInstance().markPublicKeyUploaded()
                                }

                                // If the server reports a changed public key, the stored circle
                                // keys are reset.
                                if (it.data.public_key_changed) {
                                    CircleKeyHandle.resetKeys()
                                }
                                userViewModel.requestUserInfo { _, _ -> }
                                // finishAffinity closes this activity and the ones below it with
                                // the same affinity before routing.
                                finishAffinity()
                                StartupNavigator.routeToPermissionsOrMap(getActivity(), "");

                            }
                        }

                    }, {
                        view.isClickable = true
                        progressDialogHelper.dismiss()
                        // On failure, the error is mapped to a code, which is reported to
                        // analytics as Fail_Msg with Result set to Fail.
                        var error = ApiErrorHandler.handleError(it)
                        val fail = JSONObject()
                        fail.put("Result","Fail");
                        fail.put("Fail_Msg", error.code.toString());
                        AnalyticsTracker.getInstance().trackEvent("ProfilePageDone_Result",fail);
                        KLog.info(error.toString())
                        it.printStackTrace()
                        KLog.error(it.localizedMessage)
                    })
            }


    }

}

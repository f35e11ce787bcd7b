/*
 * Runs the sign-in choice screen: Google sign-in, a button to the registration screen and a text
 * link to the email login screen. onCreate builds the views, gets a LoginViewModel and then wires
 * each entry point. The Google button starts the sign-in intent with requestCode. onActivityResult
 * passes the returned intent to handleGoogleResult, which sends the account id and ID token to
 * loginThird. On success it clears the task and starts the app through StartupNavigator with the
 * user that AccountManager holds. Analytics events go out at each step, while Adjust events are
 * sent only when shouldTrackLogin returns true.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.billing.AdjustTracker
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.StartupNavigator
import app.ui.dialog.DialogFactory
import app.ui.dialog.CustomDialog
import app.log.KLog
import org.json.JSONException

/**
 * Hides the base back button, so this screen has no back arrow of its own.
 */
class NewLoginActivity: BaseBackActivity() {
    override fun shouldShowBackButton(): Boolean = false

    lateinit var mLoginViewModel: LoginViewModel
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Tags the Google sign-in launch so onActivityResult can tell that result apart from any other
     * activity result.
     */
    private val requestCode: Int = 1001
    override fun getLayoutId(): Int {
        return R.layout.activity_new_login
    }

    /**
     * Any other request code is handled only by super; only the Google sign-in result is turned
     * into a task here.
     */
    override fun onActivityResult(requestCodeParam: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCodeParam, resultCode, data)
        if (requestCodeParam == requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleResult(task)
        }
    }

    /**
     * getResult(ApiException::class.java) throws ApiException when the sign-in task failed, and
     * the catch below only logs it. A null account or a null id returns without logging. A missing
     * email or ID token logs and stops, so loginThird is called only when id, token and email are
     * all present.
     */
    private fun handleGoogleResult(task: Task<GoogleSignInAccount>) {
        try {
            val account = task.getResult(ApiException::class.java)
            account?.run {
                val openID = id ?: return
                val third_token = idToken
                val email = email
                val photoUrl = photoUrl
                if (email != null && third_token != null) {
                    // On completion the callback takes one of two branches: a successful login
                    // navigates into the app, and a failure records analytics and may reset the
                    // Google client.
                    mLoginViewModel.loginThird(openID, third_token, 6) { complete: Boolean, resultBean: ResponseBean<*>? ->
                        if (complete) {
                            if (shouldTrackLogin()) {
                                AdjustTracker.trackEvent("f7kcw2")
                            }
                            AnalyticsTracker.getInstance().trackEventParams("Login_Type","Google")
                            AnalyticsTracker.getInstance().trackEventParams("LogDone","log_outcome","Success")
                            AnalyticsTracker.getInstance().trackEventParams("LogSuccess")
                            AnalyticsTracker.getInstance().trackEventParams("Login_Type", "login_type", "Google")
                            // Clears every activity in this task before starting the next screen,
                            // so back cannot return to the login flow.
                            finishAffinity()
                            onBeforeNavigate(host)
                            // Reads the user from AccountManager after loginThird reports
                            // completion and passes it to StartupNavigator to pick the next
                            // screen.
                            val user = AccountManager.getInstance().userInfo
                            StartupNavigator.onStartWithUser(this@NewLoginActivity, user)
                        } else {
                            // For this one result code the Google client signs out, so the next
                            // tap offers account selection again, and a dialog shows the
                            // login_third_unbind message. Every failure, this one included, then
                            // records the analytics events below.
                            if (resultBean != null && resultBean.code == 231208
                            ) {
                                googleSignInClient?.signOut()
                                DialogFactory.getInstance().showDialogWithFlag(
                                    host, "", getString(R.string.login_third_unbind), R.string.ok, R.string.cancel, true, GoogleUnbindDialogListener()
                                )
                            }

                            AnalyticsTracker.getInstance().trackEventParams("LogFail")
                            AnalyticsTracker.getInstance().trackEventParams("LogDone","log_outcome","Fail")
                            AnalyticsTracker.getInstance().trackEventParams("LogFail","log_fail_source","Google")
                            // The fail reason is the response code as text, or "0" when no
                            // response bean came back, so LogDone always carries a reason.
                            if (resultBean!=null)
                                AnalyticsTracker.getInstance().trackEventParams("LogDone","log_fail_reason",resultBean.code.toString())
                            else
                                AnalyticsTracker.getInstance().trackEventParams("LogDone","log_fail_reason","0")
                        }
                    }


                } else {
                    KLog.error("googleEmail is empty")
                }
            }
        } catch (e: ApiException) {
            KLog.error("exception:$e")
        } catch (e: JSONException) {
            KLog.error("exception:$e")
        }
    }

    /**
     * initViews and initData run first. mLoginViewModel is assigned before the click listeners are
     * wired, so the lateinit field is set before any Google result can reach handleGoogleResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        initData()
        findViewById<RelativeLayout>(R.id.root_container).setBackgroundResource(R.mipmap.new_login_bg)

        AnalyticsTracker.getInstance().trackEventParams("LoginMethod")

        // Uses the MainApplication instance as the ViewModelStore owner, so the LoginViewModel
        // belongs to the application rather than to this activity.
        mLoginViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
        )[LoginViewModel::class.java]

        setupGoogleSignIn()
        setupPrivacyText()
        setupLoginText()
        findViewById<LinearLayout>(R.id.text_create_account).setOnClickListener { openRegister(this,it) }


    }

    /**
     * Requests an ID token for the given web client id, plus the email, which handleGoogleResult
     * requires. revokeAccess runs each time this screen is built, so any earlier Google grant to
     * the app is dropped before the button is tapped.
     */
    private fun setupGoogleSignIn() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        val client = GoogleSignIn.getClient(host, gso).apply {
            revokeAccess()
        }
        googleSignInClient = client

        findViewById<LinearLayout>(R.id.image_google).setOnClickListener {
            // The result returns through onActivityResult under requestCode, and the Adjust and
            // analytics events fire right after launch, before any result is known.
            val signInIntent = client.signInIntent
            (host as AppCompatActivity).startActivityForResult(signInIntent, requestCode)

            if (shouldTrackLogin() ) {
                AdjustTracker.trackEvent("29io1k")
            }
            AnalyticsTracker.getInstance().trackEventParams("Google_Login")
        }

    }

    /**
     * Colors the policy and licence key substrings inside the privacy text and makes each one
     * clickable to open a page in WsidWebActivity. indexOf finds only the first occurrence, and a
     * key that is absent (index -1) leaves that part plain. For example, with the text "Agree to
     * Policy and Terms" and the key "Policy", the spans cover indexes 9 to 15.
     */
    private fun setupPrivacyText() {
        val privacy_str = getString(R.string.login_privacy)
        val policy_key = getString(R.string.login_policy_new_key)
        val licence_key = getString(R.string.login_licence_new_key)

        val spannableString = SpannableStringBuilder(privacy_str)
        val policy_start = privacy_str.indexOf(policy_key)
        val licence_start = privacy_str.indexOf(licence_key)

        if (policy_start >= 0) {
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.wsid_text_privacy)),
                policy_start,
                policy_start + policy_key.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WsidWebActivity.startWithUrl(host, "https://www.company.example/privacy.html")
                }

                override fun updateDrawState(ds: TextPaint) {
                    // Does not call super, so ClickableSpan's default link color does not replace
                    // the ForegroundColorSpan color, and the underline is removed.
                    ds.isUnderlineText = false
                }
            }, policy_start, policy_start + policy_key.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        }

        if (licence_start >= 0) {
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.wsid_text_privacy)),
                licence_start,
                licence_start + licence_key.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WsidWebActivity.startWithUrl(host, "https://www.company.example/company/terms_conditions.html")
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, licence_start, licence_start + licence_key.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.text_new_login_1).text = spannableString
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan onClick
        // handlers.
        findViewById<TextView>(R.id.text_new_login_1).movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * Same span pattern as setupPrivacyText for a single key. Its click opens LoginActivity
     * without finishing this screen, so back returns here.
     */
    private fun setupLoginText(){

        val login_str = getString(R.string.login_new)
        val login_key = getString(R.string.login_key)
        val spannableString = SpannableStringBuilder(login_str)
        val start = login_str.indexOf(login_key)

        if (start >= 0) {
            spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.wsid_text_privacy)),
                start,
                start + login_key.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onBeforeNavigate(host)
                    AnalyticsTracker.getInstance().trackEventParams("SignUpPage_ClickLogin")
                    startActivity(Intent(host, LoginActivity::class.java))
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, start, start + login_key.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        }

        findViewById<TextView>(R.id.text_new_login_2).text = spannableString
        findViewById<TextView>(R.id.text_new_login_2).movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * Starts RegisterActivity with no extras, so its email and password fields read null extras.
     * This activity stays on the back stack.
     */
    private fun openRegister(wsidNewLoginActivity: NewLoginActivity, view: View) {
        startActivity(Intent(host, RegisterActivity::class.java))
        onBeforeNavigate(host)
        AnalyticsTracker.getInstance().trackEventParams("SignUpPage")
    }



    /**
     * Returns false, so both Adjust events gated by it in this class are not sent.
     */
    open fun shouldTrackLogin(): Boolean{
        return false
    }

    /**
     * Confirm only dismisses the dialog and cancel does nothing; the Google sign-out has already
     * happened before the dialog is shown.
     */
    private class GoogleUnbindDialogListener : DialogFactory.DialogListener {
        override fun onCancel() {

        }

        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
        }
    }

}

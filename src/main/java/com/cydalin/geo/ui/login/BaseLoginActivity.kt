/*
 * Runs the login screen: it builds the tappable policy and licence links, logs in by email through
 * the shared LoginViewModel, and runs Google sign-in, whose result comes back through
 * onActivityResult. onCreate must run first because it creates loginViewModel and
 * googleSignInClient, which both login paths use later. Each path sends outcome events to
 * AnalyticsTracker. On success it clears the task with finishAffinity before StartupNavigator
 * opens the next screen for the stored user. Subclasses turn on the two AdjustTracker events by
 * overriding shouldTrackEvents.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.util.KeyboardUtils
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
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.StartupNavigator
import com.cydalin.geo.ui.widget.WsidPasswordEditText
import org.json.JSONException

open class BaseLoginActivity : BaseBackActivity() {
    /**
     * Assigned in onCreate, so loginWithEmail or the Google callback used before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loginViewModel: LoginViewModel
    /**
     * Stays null until initGoogleSignIn runs; the failure path signs out through it.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Links the sign-in launch to onActivityResult; results carrying any other request code are
     * left to super.
     */
    private val requestCode = 1001

    //是否统计 adjust 事件
    open fun shouldTrackEvents() : Boolean{
        // The base returns false, so the two AdjustTracker events fire only in subclasses that
        // override this.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These run before the ViewModel is created, so they must not touch loginViewModel.
        initViews()
        initData()

        // The owner is the application rather than this activity, so every screen using the same
        // owner gets one LoginViewModel instance that outlives this activity.
        loginViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(LoginViewModel::class.java)

        val policyText = getString(R.string.login_privacy)
        val policySub = getString(R.string.login_policy_new_key)
        val licenceSub = getString(R.string.login_licence_new_key)
        val wsidString = SpannableStringBuilder(policyText)
        // indexOf gives -1 when a key is missing from the text, and the guards below then skip
        // that link. For example, with text "Read Privacy and Terms" and key "Privacy", span1 is 5
        // and the span covers 5 to 12.
        val span1 = policyText.indexOf(policySub)
        val span2 = policyText.indexOf(licenceSub)

        val color = ContextCompat.getColor(this, R.color.wsid_text_privacy)
        if (span1 >= 0) {
            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading onto text inserted at either
            // edge.
            wsidString.setSpan(ForegroundColorSpan(color), span1, span1 + policySub.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            var mSpan1 = object : ClickableSpan() {
                override fun onClick(view: View) {
                    WsidWebActivity.startWithUrl(
                        getActivityContext(),
                        "https://www.company.example/privacy.html"
                    )
                }

                // Not calling super keeps the colour from the ForegroundColorSpan instead of the
                // default link colour, and it turns the underline off.
                override fun updateDrawState(ds: TextPaint) {
                    //取消下划线
                    ds.isUnderlineText = false
                }
            }
            wsidString.setSpan(mSpan1, span1, span1 + policySub.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (span2 >= 0) {
            var mSpan2 =
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.wsid_text_privacy))
            wsidString.setSpan(mSpan2, span2, span2 + licenceSub.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val span2Span2 = object : ClickableSpan() {
                override fun onClick(view: View) {
                    WsidWebActivity.startWithUrl(
                        getActivityContext(),
                        "https://www.company.example/company/terms_conditions.html"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    //取消下划线
                    ds.isUnderlineText = false
                }
            }
            wsidString.setSpan(span2Span2, span2, span2 + licenceSub.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.text_policy).text = wsidString
        // Without LinkMovementMethod the ClickableSpans would draw but never get taps.
        findViewById<TextView>(R.id.text_policy).movementMethod = LinkMovementMethod.getInstance()

        initGoogleSignIn()
    }

    fun loginWithEmail(email: String, password: String) {
        // Called by the ViewModel when login finishes: b is success, and beans carries the server
        // code on failure and may be null. The progress bar and the layout are reset here because
        // the request ends here.
        var loginCallback: LoginListener = { b, beans ->
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layout_login).isEnabled = true
            if (b) {
                AnalyticsTracker.getInstance().trackEventParams("Login_Type", "WSID")
                AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_outcome", "Success")
                AnalyticsTracker.getInstance().trackEventParams("LogSuccess")

                AnalyticsTracker.getInstance()
                    .trackEventParams("Login_Type", "login_type", "WSID")
                // finishAffinity closes this activity and every one below it in the task, so Back
                // cannot return to login after the next screen starts.
                finishAffinity()
                hideSoftInput(getActivityContext())
                StartupNavigator.onStartWithUser(this@BaseLoginActivity, AccountManager.getInstanceHolder().userInfo)
            } else {
                if (beans != null) {
                    // Code 231001 opens LoginCodeActivity. The email it passes is read from the
                    // text_email field, not from the email argument.
                    if (beans.code == 231001) {
                        // 转到验证码登录
                        val intent = Intent(
                            getActivityContext(),
                            LoginCodeActivity::class.java
                        )
                        intent.putExtra("KEY_EMAIL", findViewById<WsidPasswordEditText>(R.id.text_email).inputText.toString() )
                        startActivity(intent)
                        hideSoftInput(getActivityContext())
                    }

                    // Code 231000 marks the password field with the wrong_password message. Other
                    // codes change no UI here but are still tracked below.
                    if (beans.code == 231000) {
                        findViewById<TextView>(R.id.text_password_error).visibility = View.VISIBLE
                        findViewById<WsidPasswordEditText>(R.id.text_password).setErrorBackground()
                        findViewById<TextView>(R.id.text_password_error).text =
                            getString(R.string.wrong_password)

                    }

                }

                AnalyticsTracker.getInstance().trackEventParams("LogFail")
                AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_outcome", "Fail")
                AnalyticsTracker.getInstance().trackEventParams("LogFail", "log_fail_source", "WSID")

                // The fail reason is the code as text, so 231000 is sent as "231000", and a null
                // beans is sent as "0".
                if (beans != null) {
                    AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_fail_reason", "${beans.code}")
                }else{
                    AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_fail_reason", "0")
                }
            }
        }

        // Only the email is trimmed; the password is sent exactly as typed.
        loginViewModel.login(email.trim(), password, loginCallback)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    //监听可否隐藏软键盘
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so the keyboard hides once per tap outside the focused
        // view. The event still goes to super so the tap reaches its target.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (KeyboardUtils.isTouchOutside(view, event)) {
                KeyboardUtils.hideKeyboard(view)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleResult(task)
        }
    }

    private fun handleGoogleResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which is caught
            // below; a null account or id just returns.
            val account =
                completedTask.getResult(
                    ApiException::class.java
                ) ?: return
            val googleUserID = account.id ?: return
            val token = account.idToken
            val googleEmail = account.email
            // Both values are required, but only the token is passed on: loginThird gets the
            // Google user id, the ID token and the value 6.
            if (googleEmail == null || token == null) {
                KLog.error("googleEmail is empty")
                return
            }
            loginViewModel.loginThird(
                googleUserID,
                token,
                6
            ) { name, beans ->
                if (name) {

                    if (shouldTrackEvents()) {
                        AdjustTracker.trackEvent("f7kcw2")
                    }
                    AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_outcome", "Success")
                    AnalyticsTracker.getInstance().trackEventParams("LogSuccess")

                    AnalyticsTracker.getInstance()
                        .trackEventParams("Login_Type", "login_type", "Google")
                    finishAffinity()
                    hideSoftInput(getActivityContext())
                    StartupNavigator.onStartWithUser(this@BaseLoginActivity, AccountManager.getInstanceHolder().userInfo)
                } else {
                    // On code 231208 the Google client signs out, which clears the cached account,
                    // and a dialog shows login_third_unbind. onConfirm dismisses the dialog, and
                    // onCancel does nothing itself.
                    if (beans != null && beans.code == 231208) {
                        googleSignInClient?.signOut()
                        DialogFactory.getInstance().showDialogWithFlag(getActivityContext(), "", getString(R.string.login_third_unbind), R.string.ok, R.string.cancel, true, object : DialogFactory.DialogListener {
                            override fun onCancel() {

                            }

                            override fun onConfirm(viewDialog: CustomDialog, text: String) {
                                viewDialog.dismiss()
                            }

                        })
                    }

                    AnalyticsTracker.getInstance().trackEventParams("LogFail")
                    AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_outcome", "Fail")
                    if (beans != null) {
                        AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_fail_reason", "${beans.code}")
                    }else{
                        AnalyticsTracker.getInstance().trackEventParams("LogDone", "log_fail_reason", "0")
                    }

                }
            }

        } catch (e: ApiException) {
            KLog.error("exception:$e")
        } catch (e: JSONException) {
            KLog.error("exception:$e")
        }
    }

    private fun initGoogleSignIn() {
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
        val mGoogleSignInClient =
            GoogleSignIn.getClient(
                getActivityContext(),
                gso
            )
        // Runs on each onCreate, dropping any earlier Google grant before the button can start a
        // new sign-in.
        mGoogleSignInClient.revokeAccess()
        googleSignInClient = mGoogleSignInClient

        // Starts the Google flow; the result returns to onActivityResult tagged with requestCode.
        this.findViewById<ImageView>(R.id.image_google).setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            getActivityContext().startActivityForResult(signInIntent, requestCode)
            if (shouldTrackEvents()) {
                AdjustTracker.trackEvent("29io1k")
            }
        }
    }

}

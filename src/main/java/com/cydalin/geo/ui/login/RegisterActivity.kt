/*
 * Runs account registration on BaseLoginActivity's login layout, renaming its labels and hiding
 * the forgot-password link. The "text_email" and "text_password" extras move typed input between
 * this screen and LoginActivity in both directions. onRegisterClick checks in order for a
 * non-empty email, a non-empty password and an '@' in the email. It then disables the button,
 * shows progress and calls loginViewModel.register. Success clears the task and starts the app
 * with the stored user. One failure code opens a dialog that signs in with the same credentials
 * through loginWithEmail.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.log.AppEnvironment
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.ui.dialog.ToastUtil
import app.util.DensityUtils
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.billing.AdjustTracker
import com.cydalin.geo.ui.StartupNavigator
import com.cydalin.geo.ui.widget.WsidPasswordEditText

class RegisterActivity : BaseLoginActivity() {

    override fun shouldTrackEvents(): Boolean {
        return true
    }

    /**
     * Relabels the shared login layout for registration. text_create_account now leads back to
     * login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.text_login_title).setText(getString(R.string.create_account))
        findViewById<TextView>(R.id.text_new_friend).setText(getString(R.string.register_has_account))
        findViewById<TextView>(R.id.text_create_account).setText(getString(R.string.login_text))
        findViewById<TextView>(R.id.text_login).setText(getString(R.string.register_button))
        findViewById<TextView>(R.id.text_forgot).setVisibility(View.GONE)
        findViewById<TextView>(R.id.text_password_error).setVisibility(View.VISIBLE)


        findViewById<TextView>(R.id.text_create_account).setOnClickListener { openLogin(it) }
        val intent = getIntent()
        // Prefills the fields from extras set by LoginActivity. When the screen is started without
        // extras, both reads are null.
        findViewById<WsidPasswordEditText>(R.id.text_email).setText(intent.getStringExtra("text_email"))
        findViewById<WsidPasswordEditText>(R.id.text_password).setText(intent.getStringExtra("text_password"))


        // Any edit hides that field's error label. Both watchers touch only visibility, and the
        // red backgrounds stay until the next register click.
        findViewById<WsidPasswordEditText>(R.id.text_email).inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.text_email_error).visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        findViewById<WsidPasswordEditText>(R.id.text_password).inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.text_password_error).visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        findViewById<RelativeLayout>(R.id.layout_login).setOnClickListener { onRegisterClick(it) }
        findViewById<ImageView>(R.id.text_back).setOnClickListener { onBackClick(it) }
    }

    /**
     * Carries the current inputs to LoginActivity. overridePendingTransition is called after
     * startActivity so the fade applies, and finish() swaps the two screens instead of stacking
     * them.
     */
    private fun openLogin(view: View) {
        AnalyticsTracker.getInstance().trackEventParams("SignUpPage_ClickLogin")
        val intent = Intent(host, LoginActivity::class.java)

        intent.putExtra("text_email", findViewById<WsidPasswordEditText>(R.id.text_email).inputText.toString())
        intent.putExtra("text_password", findViewById<WsidPasswordEditText>(R.id.text_password).inputText.toString())
        onBeforeNavigate(host)
        startActivity(intent)
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
        finish()
    }

    /**
     * Only the first failing check shows an error. The email background is reset on every click,
     * but the password background is reset only once both fields are non-empty. For example, email
     * "ab" with password "x" passes both empty checks, then fails the '@' check with a toast and
     * sends no request.
     */
    private fun onRegisterClick(view: View) {
        findViewById<TextView>(R.id.text_password_error).setText("")
        findViewById<WsidPasswordEditText>(R.id.text_email).setNormalBackground()
        if (TextUtils.isEmpty(findViewById<WsidPasswordEditText>(R.id.text_email).inputText)) {
            findViewById<WsidPasswordEditText>(R.id.text_email).setErrorBackground()
            findViewById<TextView>(R.id.text_email_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_email_error).setText(getString(R.string.email_empty))
        } else if (TextUtils.isEmpty(findViewById<WsidPasswordEditText>(R.id.text_password).inputText)) {
            findViewById<WsidPasswordEditText>(R.id.text_password).setErrorBackground()
            findViewById<TextView>(R.id.text_password_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_password_error).setText(getString(R.string.password_empty))
        } else {
            findViewById<WsidPasswordEditText>(R.id.text_password).setNormalBackground()
            val email =  findViewById<WsidPasswordEditText>(R.id.text_email).getInputText()
            if(!email.contains("@")){
                // The toast sits centered vertically and shifted 100dp down; return skips the
                // request.
                val toast = ToastUtil.showToast(AppEnvironment.getContext(), getString(R.string.login_email_error), Toast.LENGTH_LONG)
                toast?.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    DensityUtils.dp2px(host, 100f)
                )
                return
            }else{
                AnalyticsTracker.getInstance().trackEventParams("SignUpClick")
                AdjustTracker.trackEvent("29io1k")

                // The button is disabled and progress shown for the duration of the request. Both
                // are restored first in the callback, on success and failure alike.
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.layout_login).isEnabled = false

                val username = findViewById<WsidPasswordEditText>(R.id.text_email).inputText.toString()
                val password = findViewById<WsidPasswordEditText>(R.id.text_password).inputText.toString()
                // Only the username is trimmed before sending; the password is sent exactly as
                // typed.
                loginViewModel.register(username.trim(), password) { success, resultBean ->
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.layout_login).isEnabled = true
                    if (success) {

                        AnalyticsTracker.getInstance().trackEventParams("SignDone","sign_outcome","Success")
                        AnalyticsTracker.getInstance().trackEventParams("SignSuccess")

                        AdjustTracker.trackEvent("f7kcw2")
                        onBeforeNavigate(host)
                        // Clears this task before StartupNavigator opens the next screen, so back
                        // cannot reach registration. In the lambda, `this` is this activity.
                        finishAffinity()
                        val user = AccountManager.getInstance().userInfo
                        StartupNavigator.onStartWithUser(this, user);
                    } else {
                        AnalyticsTracker.getInstance().trackEventParams("SignFail")
                        AnalyticsTracker.getInstance().trackEventParams("SignDone","sign_outcome","Fail")

                        // The fail reason is the response code, or "0" when there is no response
                        // bean.
                        if (resultBean!=null)
                            AnalyticsTracker.getInstance().trackEventParams("SignDone","sign_fail_reason",resultBean.code.toString())
                        else
                            AnalyticsTracker.getInstance().trackEventParams("SignDone","sign_fail_reason","0")


                        // For this code the dialog offers a login in place of registration, and
                        // LoginExistsDialogListener receives the username and password strings
                        // captured before the request.
                        if (resultBean != null && resultBean.code == 231100) {
                            AnalyticsTracker.getInstance().trackEventParams("SignUpClickPopUp")
                            DialogFactory.getInstance().showDialog(
                                host,
                                getString(R.string.account_exists_login_title),
                                getString(R.string.account_exists_login_tip),
                                R.string.login_text,
                                R.string.cancel,
                                LoginExistsDialogListener(this, username, password)
                            )
                        }

                    }
                }
            }
        }
    }

    /**
     * Holds the activity and credentials so confirm can call loginWithEmail on that same activity.
     * dialog is nullable, so it is dismissed only when present.
     */
    private class LoginExistsDialogListener(
        private val activity: RegisterActivity,
        private val email: String,
        private val password: String
    ) : DialogFactory.DialogListener {
        override fun onCancel() {
            AnalyticsTracker.getInstance().trackEventParams("SignUpClickPopUp_Cancel")
        }
        override fun onConfirm(dialog: CustomDialog?, text: String? ) {
            AnalyticsTracker.getInstance().trackEventParams("SignUpClickPopUp_Login")
            dialog?.dismiss()
            activity.loginWithEmail(email,password)
        }
    }

    /**
     * Calls onBeforeNavigate first, then closes only this screen and returns to whatever is below
     * it.
     */
    private fun onBackClick(view: View) {
        onBeforeNavigate(host)
        finish()
    }
}

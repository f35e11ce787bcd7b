/*
 * Reuses the login layout and base login screen as a guest registration form. onCreate relabels
 * the texts, hides the forgot-password and account-switch views, and installs its own submit
 * handler. That handler flags empty email or password fields and rejects an email without '@' with
 * a toast. Otherwise it calls loginViewModel.guestRegister, showing a progress bar and disabling
 * the submit button until the callback returns. Text watchers hide each field's error as soon as
 * its text changes, and a successful registration records analytics and finishes the activity.
 */
package com.cydalin.geo.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import app.ui.dialog.ToastUtil
import kotlinx.android.synthetic.main.activity_login.*
import app.log.AppEnvironment

class GuestRegisterActivity : BaseLoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.getInstance().trackEventParams("SignUpPage")
        text_login_title.text = getString(R.string.register_title)
        text_new_friend.text = getString(R.string.register_has_account)
        text_create_account.text = getString(R.string.login_text)
        text_login.text = getString(R.string.register_title)
        text_forgot.visibility = View.GONE
        // The two texts assigned above are hidden here, so neither appears on this screen.
        text_new_friend.visibility = View.GONE
        text_create_account.visibility = View.GONE
        layout_login.setOnClickListener {
            // Each empty field is marked on its own. With only one field empty, the handler falls
            // through without returning, and the both-filled branch below is skipped, so nothing
            // is sent.
            if (TextUtils.isEmpty(text_email.inputText)) {
                text_email.setErrorBackground()
                text_email_error.visibility = View.VISIBLE
                text_email_error.text = getString(R.string.email_empty)
            }
            if (TextUtils.isEmpty(text_password.inputText)) {
                text_password.setErrorBackground()
                text_password_error.visibility = View.VISIBLE
                text_password_error.text = getString(R.string.password_empty)
            }
            // When both fields are empty, the same error state is set again for each and the
            // handler returns.
            if (TextUtils.isEmpty(text_email.inputText) &&
                TextUtils.isEmpty(text_password.inputText)
            ) {
                text_password.setErrorBackground()
                text_password_error.visibility = View.VISIBLE
                text_password_error.text = getString(R.string.password_empty)
                text_email.setErrorBackground()
                text_email_error.visibility = View.VISIBLE
                text_email_error.text = getString(R.string.email_empty)
                return@setOnClickListener
            }
            if (!TextUtils.isEmpty(text_email.inputText) &&
                !TextUtils.isEmpty(text_password.inputText)
            ) {
                val account = text_email.inputText
                // Only the presence of '@' is checked. For example, "a@" passes, while "abc" is
                // rejected with a toast before any request is made.
                if (!account.contains("@")) {
                    ToastUtil.showToast(
                        AppEnvironment.getContext(), getString(R.string.login_email_error), 1
                    )
                    return@setOnClickListener
                }
                // Progress is shown and the button disabled so that a second tap cannot send
                // another request while this one is pending.
                progress_bar.visibility = View.VISIBLE
                layout_login.isEnabled = false
                val email = text_email.inputText.toString()
                val password = text_password.inputText.toString()
                loginViewModel.guestRegister(
                    email, password
                ) { result, resultBean ->
                    progress_bar.visibility = View.GONE
                    layout_login.isEnabled = true
                    // On failure the form stays open with the button re-enabled, and nothing
                    // further is shown here.
                    if (result) {
                        AnalyticsTracker.getInstance().trackEventParams("GuestRegisterSuccess")
                        AnalyticsTracker.getInstance().trackEventParams(
                            "Login_Type",
                            "login_type", "Guest"
                        )
                        hideKeyboard(getContext())
                        finish()
                    }
                }
            }
        }
        text_email.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit to the field, including deleting text, hides its error message.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                text_email_error.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        text_password.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                text_password_error.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        text_back.visibility = View.VISIBLE
        // Tapping the back text hides the keyboard first, then finishes without registering.
        text_back.setOnClickListener {
            hideKeyboard(getContext())
            finish()
        }
        AnalyticsTracker.getInstance().trackEventParams("GuestRegister")
    }
}

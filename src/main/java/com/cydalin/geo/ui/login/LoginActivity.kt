/*
 * Runs the email and password login screen. onCreate fills the fields from intent extras or the
 * last logout email, and wires the clicks to the top-level helpers below. It also shows a logout
 * dialog when the screen is launched with OTHER_LOGIN. Each text watcher hides its field's error
 * label as soon as the user types. validateAndLogin marks empty fields and rejects an email
 * without "@" with a toast; only after that does it show the progress bar, disable the login view
 * and call the inherited loginWithEmail.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import app.log.AppEnvironment
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.ui.dialog.ToastUtil

import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseLoginActivity() {

    companion object{
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsTracker.getInstance().trackEventParams("LogInPage")

        val context = this

        val intent = intent
        // Prefills from the same text_email and text_password extras that openRegister puts on its
        // intent.
        text_email.setText(intent.getStringExtra("text_email"))
        text_password.setText(intent.getStringExtra("text_password"))

        // The whole layout_login view is the submit trigger; validateAndLogin disables it while a
        // login starts.
        layout_login.setOnClickListener{ view: View -> validateAndLogin( context,view)}
        text_email.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing hides only the error label; the background set by setErrorBackground is
                // left as it is.
                text_email_error.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {

            }


        })
        text_password.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                text_password_error.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {

            }


        })
        text_forgot.setOnClickListener { view: View? -> openForgotPassword(context,view) }
        text_create_account.setOnClickListener { view : View? -> openRegister(context,view) }
        text_back.setOnClickListener { view : View? -> onBackClicked(context,view) }
        // OTHER_LOGIN closes every other activity first, then shows the logout dialog over this
        // screen.
        if (intent.getBooleanExtra("OTHER_LOGIN", false)) {

            MainApplication.getInstance().finishOtherActivities(this)
            DialogFactory.getInstance().showDialogWithFlag(getActivity(), getString(R.string.logout_title), getString(R.string.logout_msg), R.string.ok, R.string.cancel, true, DismissListener())
        }

        // LOGIN_ERROR clears the other activities in the same way but shows no dialog.
        if (intent.getBooleanExtra("LOGIN_ERROR", false)) {
            MainApplication.getInstance().finishOtherActivities(this)
        }
        // This runs after the extras are applied, so a non-empty last logout email replaces any
        // text_email extra.
        var cachedEmail = AccountManager.instance.getLastLogoutEmail()
        if (cachedEmail.isNotEmpty()) {
            text_email?.setText(cachedEmail)
        }
    }



    // Confirm only dismisses the dialog, and cancel does nothing here.
    class DismissListener :DialogFactory.DialogListener{
        override fun onCancel() {

        }

        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
        }

    }
}

private fun openRegister(context: LoginActivity, view: View?) {
    // Passes on whatever is typed, even empty text, then finishes, so Back from RegisterActivity
    // does not return to this instance.
    val intent = Intent(context.getActivity(), RegisterActivity::class.java)
    intent.putExtra("text_email", context.text_email.inputText.toString())
    intent.putExtra("text_password", context.text_password.inputText.toString())
    context.startActivity(intent)
    context.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
    context.finish()
    context.hideSoftInput(context.getActivity())
}

private fun openForgotPassword(context: LoginActivity, view: View?) {
    // Hands the typed email to WsidWebActivity and leaves the login screen open underneath.
    WsidWebActivity.startWithEmail(context.getActivity(), context.text_email.inputText)
}

private fun validateAndLogin(context: LoginActivity, view: View?) {
    // Each check marks its own field. For example, an empty email with password "x" marks only the
    // email; both later conditions are false, so the method ends without logging in.
    if (TextUtils.isEmpty(context.text_email.inputText)) {
        context.text_email.setErrorBackground()
        context.text_email_error.visibility = View.VISIBLE
        context.text_email_error.text = context.getString(R.string.email_empty)
    }
    if (TextUtils.isEmpty(context.text_password.inputText)) {
        context.text_password.setErrorBackground()
        context.text_password_error.visibility = View.VISIBLE
        context.text_password_error.text = context.getString(R.string.password_empty)
    }
    // When both fields are empty, this redoes both markings from above and returns.
    if (TextUtils.isEmpty(context.text_email.inputText) && TextUtils.isEmpty(context.text_password.inputText)) {
        context.text_password.setErrorBackground()
        context.text_password_error.visibility = View.VISIBLE
        context.text_password_error.text = context.getString(R.string.password_empty)
        context.text_email.setErrorBackground()
        context.text_email_error.visibility = View.VISIBLE
        context.text_email_error.text = context.getString(R.string.email_empty)
        return
    }
    if (!TextUtils.isEmpty(context.text_email.inputText) && !TextUtils.isEmpty(context.text_password.inputText)) {

        val emailText = context.text_email.inputText
        // "@" is the only format check, so "a@" passes through to the login.
        if (!emailText.contains("@")) {
            ToastUtil.showToast(AppEnvironment.getContext(), context.getString(R.string.login_email_error), Toast.LENGTH_LONG)
            return
        }
        AnalyticsTracker.getInstance().trackEventParams("LogInClick")

        // The view is disabled before the call so that a second tap cannot start another login.
        context.progress_bar.visibility = View.VISIBLE
        context.layout_login.isEnabled = false
        context.loginWithEmail(context.text_email.inputText.toString(), context.text_password.inputText.toString())

    }
}

private fun onBackClicked(context: LoginActivity, view: View?) {
    // The keyboard is hidden before finishing, the same order used by the back handler in
    // LoginCodeActivity.
    context.hideSoftInput(context.getActivity())
    context.finish()
}

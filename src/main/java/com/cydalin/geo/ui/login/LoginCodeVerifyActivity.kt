/*
 * Collects an emailed verification code, either for login or for account deletion depending on the
 * launch extras. Opening the screen sends a code at once and starts a countdown that keeps the
 * resend button disabled. Once the code view is full, the code is posted for validation. On
 * success the screen closes and either opens account deletion with the code or shows a toast. In
 * the deletion flow, the first send waits for an auto-login through the application-scoped
 * LoginViewModel, and only once per screen.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.ui.dialog.ToastUtil
import com.cydalin.geo.R
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.HostChecker
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.widget.code.VerificationCodeView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class LoginCodeVerifyActivity : BaseBackActivity() {
    /**
     * Selects captcha_type 11 instead of 5 in both the send and validate requests, and decides
     * whether success leads to DeleteAccountActivity.
     */
    private var isDeleteAccount: Boolean =false
    /**
     * Set right after the first auto-login request is issued, whatever its outcome, so later
     * resend clicks go straight to sendCode.
     */
    private var autoLoginRequested: Boolean = false
    private lateinit var mUserViewModel: LoginViewModel
    private var email: String?= ""
    private val countdownTotal = 60
    /**
     * Counts down from countdownTotal; each updateSendButton call subtracts one before it is
     * shown, so the first label reads 59.
     */
    private var countdown = countdownTotal
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance re-posts itself from updateSendButton, forming a one-second tick
     * chain until countdown reaches 0.
     */
    private val countdownRunnable = Runnable{
        updateSendButton()
    }

    companion object {}

    override fun getLayoutResId(): Int {
        return R.layout.activity_login_code_verify
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initWindow()
        initViews()
        // 使用 Application 作用域的 ViewModelProvider
        mUserViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(mContext.application)
        ).get(LoginViewModel::class.java)

        // May be null when the extra is absent; the tip text below covers both null and empty.
        email = intent.getStringExtra("KEY_EMAIL")
        isDeleteAccount = intent.getBooleanExtra("DELETE_ACCOUNT", false)

        KLog.info(email)
        try {
            if (!email.isNullOrEmpty()) {
                findViewById<TextView>(R.id.text_code_tip).text = getString(R.string.login_code_send_tip, email)
            } else {
                // Without a format argument the raw template still holds the placeholder, so it is
                // stripped to leave the tip without an address.
                val tip = getString(R.string.login_code_send_tip).replace("%s", "")
                findViewById<TextView>(R.id.text_code_tip).text = tip
            }
        } catch (e: Throwable) {
            KLog.error(e)
        }
        findViewById<TextView>(R.id.text_back).setOnClickListener {
            onBackClick(it)
        }

        findViewById<TextView>(R.id.text_send_again).setOnClickListener {
            onSendAgainClick(it)
        }

        // Triggers the first send as soon as the screen opens, going through the same auto-login
        // gate as a manual resend.
        findViewById<TextView>(R.id.text_send_again).callOnClick()

        findViewById<VerificationCodeView>(R.id.code_view).setInputCompleteListener(object :
            VerificationCodeView.InputCompleteListener {

            override fun inputChanged() {
            }

            // Once the user has deleted every digit, any previous validation error message is
            // cleared.
            override fun deleteContent() {
                Log.i("icv_delete", findViewById<VerificationCodeView>(R.id.code_view).inputContent)
                findViewById<VerificationCodeView>(R.id.code_view).inputContent.let {
                    if(it.isNullOrEmpty()){
                        findViewById<TextView>(R.id.text_code_error).text = ""
                    }
                }
            }

            override fun inputComplete() {
                val code = findViewById<VerificationCodeView>(R.id.code_view).inputContent
                hideKeyboard(mContext)

                val jsonObj = JSONObject()
                jsonObj.put("email", email)
                if(isDeleteAccount){
                    jsonObj.put("captcha_type", 11)
                }else{
                    jsonObj.put("captcha_type", 5)
                }
                // 日志中不输出验证码
                KLog.info(jsonObj.toString())

                // Added after logging, and this same object is the body sent for validation.
                jsonObj.put("captcha", code)

                val emailCaptchaValidate: Observable<ResponseBean<Any>> = HostChecker
                    .getAccountService(application).emailCaptchaValidate(HttpParamUtils.getInstance().getPostBody(jsonObj.toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

                emailCaptchaValidate.subscribe({
                    KLog.debug(it.toString())
                    // A non-zero response code leaves the screen and input unchanged with no
                    // message.
                    if (it.code == 0) {
                        hideKeyboard(mContext)
                        // The screen finishes first, and the entered code is handed to
                        // DeleteAccountActivity as KEY_CODE so it can be used there.
                        this@LoginCodeVerifyActivity.finish()
                        if(isDeleteAccount){
                            val intent = Intent(mContext, DeleteAccountActivity::class.java).apply {
                                putExtra("KEY_CODE", code)
                            }
                            mContext.startActivity(intent)
                        }else{
                            ToastUtil.showResToast(mContext, R.string.login_code_verified_succcess, 1)
                        }
                    }
                }, {
                    // On a request error the digits are cleared for re-entry and the handled error
                    // message is shown under the input.
                    findViewById<VerificationCodeView>(R.id.code_view).clearInputContent()
                    val error = ApiErrorHandler.handleError(it)
                    KLog.info(error.toString())
                    findViewById<TextView>(R.id.text_code_error).text = error.msg
                    KLog.error(it.localizedMessage)
                })

            }

        })
        // 将光标放入输入框中
        findViewById<VerificationCodeView>(R.id.code_view).editText.requestFocus()
    }

    private fun onBackClick(view: View) {
        hideKeyboard(mContext)
        finish()
    }

    private fun onSendAgainClick(view: View) {
        if (isDeleteAccount && !autoLoginRequested) {
            // The button stays disabled while auto-login runs and is re-enabled only on failure;
            // on success sendCode starts the countdown, which then controls it.
            view.isEnabled = false
            mUserViewModel.requestAutoLogin { success, error ->
                if (success) {
                    // 验证成功后再发送验证码
                    sendCode()
                } else {
                    view.isEnabled = true
                }
            }
            autoLoginRequested = true
        }else{
            sendCode()
        }
    }

    private fun sendCode() {
        // Resets the countdown and starts the tick chain before the request goes out, so the
        // button locks even if sending fails.
        countdown = countdownTotal
        updateSendButton()

        val jsonObj = JSONObject()
        jsonObj.put("email", email)
        if(isDeleteAccount){
            jsonObj.put("captcha_type", 11)
        }else{
            jsonObj.put("captcha_type", 5)
        }
        KLog.info(jsonObj.toString())
        val emailCaptcha: Observable<ResponseBean<Any>> = HostChecker
            .getAccountService(application).emailCaptcha(HttpParamUtils.getInstance().getPostBody(jsonObj.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        emailCaptcha.subscribe({
            KLog.info(it.toString())
        }, {
            // Send failures are only logged; the countdown keeps running and nothing is shown to
            // the user.
            val error = ApiErrorHandler.handleError(it)
            error?.let {
                KLog.info(it.toString())
            }
            KLog.error(it.localizedMessage)
        })
    }

    private fun updateSendButton() {
        // Stops the tick chain once the activity is finishing, so no further runnables are posted.
        if (isFinishing) return

        countdown--
        if (countdown == 0) {
            findViewById<TextView>(R.id.text_send_again).setTextColor(ContextCompat.getColor(mContext, R.color.wsid_main_color))
            findViewById<TextView>(R.id.text_send_again).isEnabled = true
            findViewById<TextView>(R.id.text_send_again).text = getString(R.string.login_code_send_again)
        } else {
            findViewById<TextView>(R.id.text_send_again).isEnabled = false
            findViewById<TextView>(R.id.text_send_again).setTextColor(ContextCompat.getColor(mContext, R.color.wsid_text_main_72))
            // Shows the resend label followed by the remaining seconds, for example the label then
            // 59 on the first tick.
            findViewById<TextView>(R.id.text_send_again).text = "%s %s".format(getString(R.string.login_code_send_again), countdown.toString())

            handler.postDelayed(countdownRunnable, 1000L)
        }
    }

}

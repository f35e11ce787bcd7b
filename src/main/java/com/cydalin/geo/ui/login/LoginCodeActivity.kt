/*
 * Shows a tip naming the email from the KEY_EMAIL extra. The ok button forwards the same intent,
 * with its extras, to LoginCodeVerifyActivity and closes this screen.
 */
package com.cydalin.geo.ui.login

import android.os.Bundle
import android.view.View

import app.log.KLog

import com.cydalin.geo.R
import com.cydalin.geo.ui.BaseBackActivity

import kotlinx.android.synthetic.main.activity_login_code.*

class LoginCodeActivity : BaseBackActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_login_code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        initViews()
        val context = this
        val email = intent.getStringExtra("KEY_EMAIL")
        try {
            if (!email.isNullOrEmpty()) {
                text_code_tip.text = getString(R.string.login_code_tip, email)
            } else {
                // With no email, the "%s" placeholder is stripped from the raw string; any error
                // from formatting is logged, and the tip keeps its layout text.
                text_code_tip.text = getString(R.string.login_code_tip).replace("%s", "")
            }
        } catch (e: Throwable) {
            KLog.error(e)
        }

        text_ok.setOnClickListener { view: View -> onNextClicked(context, view) }
        text_back.setOnClickListener { view: View -> onBackClicked(context, view) }
    }
}

private fun onNextClicked(context: LoginCodeActivity, view: View?) {
    context.hideSoftInput(context.getActivity())
    // Reusing the incoming intent carries KEY_EMAIL and every other extra over to the verify
    // screen.
    context.intent.setClass(context.getActivity(), LoginCodeVerifyActivity::class.java)
    context.startActivity(context.intent)
    // Finishing here means Back from the verify screen skips this one.
    context.finish()
}

private fun onBackClicked(context: LoginCodeActivity, view: View?) {
    context.hideSoftInput(context.getActivity())
    context.finish()
}

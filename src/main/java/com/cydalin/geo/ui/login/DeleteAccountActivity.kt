/*
 * Sends an account-deletion request and then shows its result on the same screen. The confirm
 * button posts the signed-in user's email and the KEY_CODE extra to the account service on an IO
 * thread and handles the reply on the main thread. A reply with code 0 switches to the success
 * state and then clears the local account and logs out; other codes leave the screen unchanged; a
 * stream error switches to the failure state. Each state rebinds text_ok, so the first tap sends
 * the request and the next one leaves.
 */
package com.cydalin.geo.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountActionFacade
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.HostChecker
import com.cydalin.geo.ui.BaseBackActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * 删除账号申请提交成功
 * 申请提交失败
 */
class DeleteAccountActivity : BaseBackActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()

        findViewById<ImageView>(R.id.image_icon).setOnClickListener {
            finish()
        }

        // May be null. JSONObject.put with a null value removes the key, so a missing code or
        // email is left out of the body rather than sent as null.
        val code = intent.getStringExtra("KEY_CODE")
        findViewById<TextView>(R.id.text_ok).setOnClickListener { it: View ->
            val gsonObject = JSONObject()
            val userInfo = AccountManager.getInstanceHolder().userInfo
            gsonObject.put("email", userInfo?.email)
            gsonObject.put("captcha", code)
            val params = HttpParamUtils.getInstance().getPostBody(gsonObject.toString())
            HostChecker.getAccountService(this.application).deleteAccount(params)
                .subscribeOn(
                    Schedulers.io()
                )
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(
                    {
                        KLog.debug(it.toString())
                        // Only code 0 counts as success. The success UI is set before the local
                        // account is deleted and logged out.
                        if(it.code==0){
                            onDeleteSucceeded()
                            AccountActionFacade.deleteAccount()
                            AccountActionFacade.logout()
                        }
                    }
                ) {
                    KLog.info(ApiErrorHandler.handleError(it).toString())
                    KLog.error(it.localizedMessage)
                    onDeleteFailed()
                }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_delete_account
    }

    private fun onDeleteFailed() {
        findViewById<TextView>(R.id.text_title).setText(R.string.delete_account_fail_title)
        findViewById<TextView>(R.id.text_tip).setText(R.string.delete_account_fail_tip)
        findViewById<TextView>(R.id.text_ok).setText(R.string.delete_account_got_it)
        // Failure only closes this screen and leaves the account and the back stack in place.
        findViewById<TextView>(R.id.text_ok).setOnClickListener {
            finish()
        }
    }

    private fun onDeleteSucceeded() {
        findViewById<TextView>(R.id.text_title)
            .setText(R.string.delete_account_success_title)
        findViewById<TextView>(R.id.text_tip).setText(R.string.delete_account_success_tip)
        findViewById<TextView>(R.id.text_ok).setText(R.string.delete_account_got_it)
        findViewById<TextView>(R.id.text_ok).setOnClickListener {
            // Clears the whole task so Back cannot reach screens of the deleted account, then
            // opens RegisterActivity.
            finishAffinity()
            startActivity(
                Intent(
                    getActivityContext(),
                    RegisterActivity::class.java
                )
            )
        }
    }

}

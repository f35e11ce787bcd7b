/*
 * Shows the user's membership plan and its start and end dates, fetched once when the screen is
 * created. The payment-info request runs on the IO scheduler, and its result is delivered on the
 * main thread. The three TextViews are filled only when the response code is 0, and any other
 * response is just logged. Errors are mapped through ApiErrorHandler and logged, with no message
 * shown on screen.
 */
package com.cydalin.geo.ui.account

import android.os.Bundle
import android.widget.TextView
import app.log.KLog
import app.util.DateUtils2
import com.cydalin.geo.R
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.BaseBackActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AccountMembershipActivity : BaseBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadMembershipInfo()

    }

    private fun loadMembershipInfo() {
        val createObservable = ApiService.Builder.getApiServer()
            .requestPaymentInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        createObservable
            .subscribe(
                { resultResponse ->
                    if (resultResponse.code == 0) {
                        findViewById<TextView>(R.id.text_membership_type).text = resultResponse.data.sku_name
                        // purchase_date_ms and expires_date_ms are passed straight to
                        // DateUtils2.formatDate for display.
                        findViewById<TextView>(R.id.text_start).text =  DateUtils2.formatDate(resultResponse.data.purchase_date_ms)
                        findViewById<TextView>(R.id.text_end).text =  DateUtils2.formatDate(resultResponse.data.expires_date_ms)
                    }
                    KLog.info(resultResponse.toString())

                },
                { throwable ->
                    KLog.info(ApiErrorHandler.handleError(throwable).toString())
                    KLog.error(throwable.localizedMessage)
                })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_menbership
    }

}

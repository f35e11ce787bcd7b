package com.cydalin.geo.core.billing

import com.android.billingclient.api.Purchase
import com.cydalin.geo.core.network.bean.UserInfoBean

/** What BillingViewModel reports to its screen. */
interface BillingCallback {
    /** The server was not told of the purchase after the retries; the screen may offer another. */
    fun onPurchaseFailed(purchase: Purchase)

    /** A purchase came back from the store and is being reported to the server. */
    fun onPaymentStarted()

    /** Products could not be loaded: the store's response code, -1 before it connected. */
    fun onHandleCode(code: Int)

    /** The purchase flow ended without a purchase: the store's response code. */
    fun onBuyFailed(code: Int)

    /** The server took the purchase: the user info it returned and the order id. */
    fun onFinishPay(userInfo: UserInfoBean, orderId: String?)
}

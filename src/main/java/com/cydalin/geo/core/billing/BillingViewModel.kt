/*
 * Connects a BillingManager to the screen. It registers itself as the manager's listener, and when
 * setup finishes it queries subscription product details and publishes them as a map keyed by
 * product id. Purchases are launched from that map, so purchase calls do nothing until a query has
 * succeeded. Each purchase update the manager reports is posted to the payment server on the UI
 * thread, and a shared counter caps retries of failed posts. Results and error codes go to the
 * optional BillingCallback.
 */
package com.cydalin.geo.core.billing

import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.event.EventManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import app.log.KLog
import java.util.ArrayList
import java.util.HashMap

class BillingViewModel(
    private val activity: Activity,
    val listener: BillingCallback?
)  : ActivityViewModelBase(activity), BillingManager.BillingListener {
    /**
     * The map is published with postValue, so the query callback may run on any thread.
     */
    private var mutableSkuDetailsLiveData = MutableLiveData<HashMap<String, ProductDetails>>()
    val skuDetailsLiveData: LiveData<HashMap<String, ProductDetails>>
        get() = mutableSkuDetailsLiveData

    /**
     * The manager is built during construction with this object as its listener, and its
     * setup-finished callback is what triggers initData.
     */
    private var billingManager: BillingManager? = BillingManager(activity, this)
    private var skuDetails: HashMap<String, ProductDetails>? = null

    /**
     * The counter is shared by all purchases. It is reset after a successful post or after giving
     * up.
     */
    var retryCount = 0

    /**
     * When the response is OK and non-empty, the whole map is replaced rather than merged. Any
     * other response, including OK with an empty list, reports the code to the listener. The
     * optional result runs in both cases.
     */
    private fun querySkuDetails(
        list: List<String>?,
        @BillingClient.ProductType skuType: String,
        result: Runnable? = null
    ) {
        KLog.error("addSkuRows")
        billingManager?.querySkuDetailsAsync(skuType, list,
            ProductDetailsResponseListener { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList.isNotEmpty()
                ) {
                    val map = HashMap<String, ProductDetails>()
                    for (skuDetails in skuDetailsList) {
                        KLog.error("Adding sku: $skuDetails")
                        map[skuDetails.productId] = skuDetails
                    }
                    this.skuDetails = map
                    mutableSkuDetailsLiveData.postValue(map)
                } else {
                    notifyError(billingResult.responseCode)
                }
                result?.run()
            })
    }

    private fun notifyError(responseCode: Int) {
        listener?.onHandleCode(responseCode)
    }

    private fun handlePurchaseOnUi(purchase: Purchase) {
        listener?.onPaymentStarted()
        notifyPaymentServer(purchase)
    }

    override fun onBuyFailed(responseCode: Int) {
        KLog.debug("BillingViewModel", "onBuyFailed responseCode = $responseCode")
        listener?.onBuyFailed(responseCode)
    }

    override fun onBillingClientSetupFinished() {
        KLog.error("onBillingClientSetupFinished")
        initData()
    }

    /**
     * handlePurchaseOnUi runs once per product id, so a purchase that lists two products is posted
     * to the server twice.
     */
    override fun onPurchasesUpdated(purchaseList: MutableList<Purchase>) {
        if (purchaseList.isEmpty()) {
            KLog.error("list is null")
        }

        for (purchase in purchaseList) {
            KLog.error("purchase：json $purchase")

            for(productId in purchase.products) {
                activity.runOnUiThread { handlePurchaseOnUi(purchase) }
                // This is a substring match, so any product id containing the year prefix fires
                // the event.
                if(productId.contains(BillingSkus.SKU_Year_Pre)){
                    AdjustTracker.trackEvent("wcwnjb")
                }
            }
        }
    }


    fun disconnect() {
        this.billingManager?.endConnection()
    }

    fun purchase(item: String) {
        initiatePurchaseFlow(item, "")
    }

    /**
     * The tracking event fires before the checks, so calls that are ignored are still counted. The
     * call returns silently if the map is not loaded, the item is empty, or the item is absent
     * from the map.
     */
    fun initiatePurchaseFlow(item: String, discountKey: String) {
        AdjustTracker.trackEvent("kvryed")
        try {
            if (skuDetails == null || TextUtils.isEmpty(item)) return
            skuDetails!![item]?.also {
                KLog.info("initiatePurchaseFlow sku:$it")
                billingManager?.launchPurchaseFlow(it, discountKey)
            }
        } catch (e: IllegalStateException) {
            KLog.error("exception: $e")
        }
    }

    /**
     * Each network error increments the counter and retries immediately, with no delay. Starting
     * from 0, three failed posts raise it to 3, and the fourth call gives up with
     * onPurchaseFailed. A reply whose code is not 0 neither retries nor reports failure.
     */
    fun notifyPaymentServer(purchase: Purchase) {
        if (this.retryCount > 2) {
            this.retryCount = 0
            listener?.onPurchaseFailed(purchase)
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("bundle_id", purchase.packageName)
        jsonObject.put("purchase_data", purchase.originalJson)
        jsonObject.put("signature", purchase.signature)
        // Only the first product id of the purchase is sent.
        jsonObject.put("sku", purchase.products[0])
        jsonObject.put("platform", 1)
        KLog.info("json = $jsonObject")

        val requestBody = HttpParamUtils.getInstance()
            .getPostBody(jsonObject.toString())
        ApiService.Builder.getApiServer()
            .postPaymentNotify(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    KLog.debug(it.toString())
                    if (it.code == 0) {
                        listener?.onFinishPay(it.data, purchase.orderId)
                        retryCount = 0
                    }
                },
                {
                    KLog.info(ApiErrorHandler.handleErrorWithBody(it, false).toString())
                    KLog.error(it.localizedMessage)
                    this.retryCount++
                    notifyPaymentServer(purchase)
                }
            )
    }

    fun initData() {
        // A response code of -1 or lower is treated as not connected and is reported as -1.
        if (billingManager == null || billingManager!!.billingClientResponseCode <= -1) {
            notifyError(-1)
            KLog.error("initData")
            return
        }
        KLog.debug("mBillingManager!!.billingClientResponseCode:" + billingManager!!.billingClientResponseCode)
        val subList = ArrayList<String>()
        subList.add(
            EventManager.getOrCreate(activity).buildAlternateSubscribeSku().sku
        )
        subList.add(
            EventManager.getOrCreate(activity).buildMonthlySkuInfo().sku
        )
        subList.add(
            EventManager.getOrCreate(activity).buildSubscribeSku().sku
        )
        subList.add(
            EventManager.getOrCreate(activity).buildHolidaySkuInfo().sku
        )
        querySkuDetails(
            list = subList,
            skuType = BillingClient.ProductType.SUBS
        )

        // Codes of 0 or above that are not OK still allow the query above to run, but they are
        // also reported to the listener.
        if (billingManager!!.billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
            notifyError(billingManager!!.billingClientResponseCode)
        }
    }

}

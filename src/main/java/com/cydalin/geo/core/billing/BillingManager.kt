/*
 * Wraps one Play Billing client for an activity and turns its callbacks into BillingListener
 * calls. The client is built and its connection started during construction. After a successful
 * setup, the owned subscriptions are queried and reach the listener through both
 * onPurchasesUpdated and onPurchasesLoaded. Results of a purchase flow come back through
 * onPurchasesUpdated, which this class implements for the client. After release() the client is
 * null, so the calls that use it do nothing.
 */
package com.cydalin.geo.core.billing

import android.app.Activity
import app.log.KLog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import java.util.Currency

/**
 * Connects to Play Billing on creation. Once connected it reports ready and the owned
 * subscriptions; a finished purchase flow reports its purchases, a failed one its response code.
 */
class BillingManager(private val activity: Activity, private val listener: BillingListener) :
    PurchasesUpdatedListener {

    companion object {
        /**
         * Picks the offer whose offerId is null, which is the base plan; when several match, the
         * last one wins because each match overwrites resultOffer. Returns that plan's first
         * pricing phase, or null when there are no offers or no base plan.
         */
        fun getFirstPricingPhase(productDetails: ProductDetails): ProductDetails.PricingPhase? {
            var resultOffer: ProductDetails.SubscriptionOfferDetails? = null
            productDetails.subscriptionOfferDetails?.forEach { offer ->
                KLog.info("${offer.basePlanId} offerId=${offer.offerId} offerToken=${offer.offerToken}")
                if (offer.offerId == null) {
                    resultOffer = offer
                }
            }
            return resultOffer
                ?.pricingPhases
                ?.pricingPhaseList
                ?.get(0)
        }

        /**
         * Puts amount, in the currency's fraction digits, in place of the first run of digits, dots and
         * commas of the phase's formatted price; the currency symbol and its position stay.
         */
        fun formatPrice(pricingPhase: ProductDetails.PricingPhase, amount: Double): String {
            val currency = Currency.getInstance(pricingPhase.priceCurrencyCode)
            val fractionDigits = currency.defaultFractionDigits
            // Example: a USD phase "$9.99" has 2 fraction digits, so amount 5.5 gives "5.50" and
            // the result is "$5.50".
            val formattedAmount = String.format("%." + fractionDigits + "f", amount)

            return pricingPhase.formattedPrice.replaceFirst("[0-9.,]+".toRegex(), formattedAmount)
        }
    }

    /**
     * Every method except onBuyFailed has an empty default, so an implementer has to supply only
     * that one.
     */
    interface BillingListener {
        fun onBillingReady() {}
        fun onBillingClientSetupFinished() {}
        fun onPurchasesUpdated(purchaseList: MutableList<Purchase>) {}
        fun onPurchasesLoaded(purchases: List<Purchase>?) {}
        fun onBuyFailed(responseCode: Int)
    }

    /** -1 until the connection has answered, then the setup's response code. */
    var billingClientResponseCode = -1
        private set

    private var billingClient: BillingClient? =
        BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    init {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // The code is stored whatever the result, so callers can read a failed setup as
                // well; the listener is told only on OK.
                billingClientResponseCode = result.responseCode
                KLog.info("billing setup $billingClientResponseCode")
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingReady()
                    listener.onBillingClientSetupFinished()
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only the code is updated here; nothing in this class reconnects.
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
            }
        })
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list on OK is passed on as an empty list, so the listener never gets null.
            listener.onPurchasesUpdated(purchases ?: mutableListOf())
        } else {
            listener.onBuyFailed(result.responseCode)
        }
    }

    fun queryPurchases() {
        // Only subscriptions are queried; a failed query reports nothing.
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The same purchases go to both callbacks, in this order.
                listener.onPurchasesUpdated(purchases.toMutableList())
                listener.onPurchasesLoaded(purchases)
            }
        }
    }

    fun querySkuDetailsAsync(skuType: String, skuList: List<String>?, detailsListener: ProductDetailsResponseListener) {
        // A null skuList gives an empty product list.
        val products = (skuList ?: emptyList()).map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(skuType).build()
        }
        billingClient?.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), detailsListener)
    }

    /** Buys the offer named by the discount key, or the base plan when the product has no such offer. */
    fun launchPurchaseFlow(details: ProductDetails, discountKey: String) {
        val offers = details.subscriptionOfferDetails ?: emptyList()
        // Example: with discountKey "discount-60", a product carrying that offer buys it;
        // otherwise the base plan is bought, and with neither the token is empty.
        val offer = offers.firstOrNull { it.offerId == discountKey } ?: offers.firstOrNull { it.offerId == null }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
            .setOfferToken(offer?.offerToken ?: "").build()
        val result = billingClient?.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
        // A null result, after release(), reports nothing. On OK the outcome arrives later through
        // onPurchasesUpdated.
        if (result != null && result.responseCode != BillingClient.BillingResponseCode.OK) {
            listener.onBuyFailed(result.responseCode)
        }
    }

    fun endConnection() {
        billingClient?.endConnection()
    }

    fun release() {
        endConnection()
        // Clearing the client makes every later billingClient?. call skip.
        billingClient = null
    }
}

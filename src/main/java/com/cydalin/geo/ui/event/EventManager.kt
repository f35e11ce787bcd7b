/*
 * Keeps one shared event campaign config and decides when its promotional alert dialog appears.
 * The single instance comes from getOrCreate and loads any cached EventBean JSON from a private
 * preferences file when it is built. updateConfig and systemInit refresh it, and their handlers
 * reach the private state through the companion accessors. After a successful config update,
 * queryAlertPrice asks Google Play Billing for prices and stores them, and both buildAlertUrl and
 * showEventDialog depend on those stored prices. The build*SkuInfo methods supply product entries,
 * and buildMonthlySkuInfo prefers the config's buy list over a built-in default.
 */
package com.cydalin.geo.ui.event

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.fragment.app.FragmentManager
import app.log.KLog
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.billing.BillingManager
import com.cydalin.geo.core.billing.BillingSkus
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.EventBean
import com.cydalin.geo.core.network.bean.Halloween
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The constructor is private, so getOrCreate is the only way to get an instance, and every caller
 * shares one cache and one preferences file.
 */
class EventManager private constructor(private var context: Context) {

    companion object {
        /**
         * Created on the first getOrCreate call and never cleared in this class.
         */
        private var instance: EventManager? = null

        /**
         * 地区编码列表
         * BRL - 巴西
         * PHP - 菲律宾
         * IDR - 印尼
         * PKR - 巴基斯坦
         */
        private val currencyCodes: List<String> = listOf("BRL", "PHP", "IDR", "PKR")

        // Reached by the config handlers (UpdateConfig*/SystemInit*).
        fun clearCache(m: EventManager) = m.clearPreferences()
        fun getPrefs(m: EventManager) = m.prefs
        fun getEvent(m: EventManager) = m.event
        fun setEvent(m: EventManager, e: EventBean) { m.event = e }
        fun setHalloween(m: EventManager, h: Halloween) { m.halloween = h }

        /**
         * Synchronized so two threads calling at once cannot build two instances. The stored
         * context is replaced on every call, so the getString lookups in the build methods use the
         * latest caller's context, while prefs stays bound to the context of the first call.
         */
        @Synchronized
        fun getOrCreate(context: Context): EventManager {
            if (instance == null) {
                instance = EventManager(context)
            }
            instance!!.context = context
            return instance!!
        }
    }

    /**
     * Created once from the constructor's context. event_cache_key holds the event JSON and
     * Halloween another JSON object. show_count counts the dialogs shown, and alert_price and
     * alert_price_original hold the prices from queryAlertPrice.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("event_cache_name", Context.MODE_PRIVATE)
    private var event: EventBean? = null
    private var halloween:Halloween?=null

    /**
     * Restores the cached objects so the manager works before any network reply. Both reads share
     * one try block, so if the event JSON fails to parse, the Halloween entry is not read either,
     * and the error is only printed.
     */
    init {
        try {
            prefs.getString("event_cache_key", "")?.let {
                if (it.isNotEmpty()) {
                    event = Gson().fromJson(it, EventBean::class.java)
                }
            }
            prefs.getString("Halloween", "")?.let {
                if (it.isNotEmpty()) {
                    halloween = Gson().fromJson(it, Halloween::class.java)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
    /**
     * Drops the in-memory event and every cached key, including show_count, so the dialog count
     * starts again from zero for the next config. Each removal is applied on its own editor.
     */
    private fun clearPreferences() {
        event=null
        prefs.edit().remove("show_count").apply()
        prefs.edit().remove("alert_price").apply()
        prefs.edit().remove("alert_price_original").apply()
        prefs.edit().remove("event_cache_key").apply()
        prefs.edit().remove("Halloween").apply()
    }

    /**
     * Both stored prices read as empty until queryAlertPrice has saved them.
     */
    private fun getOriginalPrice(): String {
        return prefs.getString("alert_price_original", "") ?: ""
    }

    private fun getAlertPrice(): String {
        return prefs.getString("alert_price", "") ?: ""
    }

    /**
     * Returns the entry at index in the config's sku_list only if the list is long enough and that
     * entry has a non-empty sku. For example, index 1 needs at least two entries. Otherwise null
     * tells the caller to use its default.
     */
    private fun findValidSku(skuBean: EventBean.SkuBean?, index: Int): EventBean.SkuInfo? {
        if (null != skuBean&&skuBean.sku_list!=null&&skuBean.sku_list.size>index) {
            if (!skuBean.sku_list[index].sku.isNullOrEmpty()) {
                    return skuBean.sku_list[index]
            }
        }
        return null
    }
    /** Fetches the event config; once it is stored, the alert's prices are asked of the store. */
    fun updateConfig(activity: Activity) {
        ApiService.Builder.getApiServer().requestEventConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UpdateConfigSuccessHandler(this) { if (it) queryAlertPrice(activity) }, UpdateConfigErrorHandler(this) {})
    }

    fun systemInit() {
        ApiService.Builder.getApiServer().requestSystemInit()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SystemInitSuccessHandler(this), SystemInitErrorHandler(this))
    }

    /**
     * Stores the alert product's base-plan price as alert_price, and the price before the discount
     * as alert_price_original: the alert price divided by sku_off, the share of the price it keeps.
     * In the currencyCodes regions, whose local prices don't keep that ratio, and without a sku_off,
     * it is the price of the yearly plan that the alert stands in for. Nothing is stored without both.
     */
    private fun queryAlertPrice(activity: Activity) {
        // Without an alert in the config there is nothing to price, so no billing connection is
        // opened.
        val alert = event?.alert ?: return
        // The yearly product is queried together with the alert so its price can serve as the
        // fallback original price.
        val yearSku = buildAlternateSubscribeSku().sku
        // Declared before the listener so the callback can refer to the manager being built; the
        // callback reads the variable when it runs, not when it is created.
        var billingManager: BillingManager? = null
        billingManager = BillingManager(activity, object : BillingManager.BillingListener {
            override fun onBillingReady() {
                billingManager?.querySkuDetailsAsync(BillingClient.ProductType.SUBS, listOf(alert.sku, yearSku)) { _, list ->
                    val phases = list.associate { it.productId to BillingManager.getFirstPricingPhase(it) }
                    val price = phases[alert.sku]
                    val original = if (price == null || price.priceCurrencyCode in currencyCodes || alert.sku_off <= 0) {
                        phases[yearSku]?.formattedPrice
                    } else {
                        // Worked example: 2_990_000 micros is 2.99, and with sku_off 0.3 the
                        // original is 2.99 / 0.3 ≈ 9.97 in the same currency, formatted by
                        // BillingManager.formatPrice.
                        BillingManager.formatPrice(price, price.priceAmountMicros / 1_000_000.0 / alert.sku_off)
                    }
                    // If either price is missing, the values stored earlier are left as they are.
                    if (price != null && original != null) {
                        prefs.edit().putString("alert_price", price.formattedPrice).putString("alert_price_original", original).apply()
                    }
                    // The billing connection is released after this single query.
                    billingManager?.release()
                }
            }

            // Nothing is bought here, so purchase failures are ignored.
            override fun onBuyFailed(responseCode: Int) {}
        })
    }

    /**
     * Empty when no event or no alert is configured.
     */
    fun  getAlertSku():String {
       return event?.alert?.sku?:""
    }

    /**
     * Returns an empty string when there is no alert. Otherwise it appends the stored prices,
     * which are empty until queryAlertPrice has succeeded, and the device language code, e.g.
     * lang=en.
     */
    fun buildAlertUrl(): String {
        val alert = event?.alert ?: return ""
        val url =
            alert.alert_url + "?platform=1&original_price=${getOriginalPrice()}&" +
                    "discount_price=${getAlertPrice()}&lang=${Locale.getDefault().language}"
        KLog.info("Event_Manager", "url=$url")
        return url
    }

    /**
     * Always built locally; it never reads the event config.
     */
    fun buildHolidaySkuInfo(): EventBean.SkuInfo {
        val tag = context.getString(R.string.billing_subscribe_holiday)
        return EventBean.SkuInfo().apply {
            sku = BillingSkus.HOLIDAY_SKU
            button_text = tag
            this.tag = context.getString(R.string.billing_subscribe_holiday_new_off2)
            sku_off = 1.0
        }
    }

    /**
     * Uses the second entry of the config's buy list when findValidSku accepts it, otherwise a
     * local monthly product with an empty tag.
     */
    fun buildMonthlySkuInfo(): EventBean.SkuInfo {
        val tag = context.getString(R.string.billing_new_subscribe_month)
        val monthlySkuInfo = findValidSku(event?.buy, 1)
        return monthlySkuInfo ?: EventBean.SkuInfo().apply {
            sku = BillingSkus.MONTHLY_SKU
            button_text = tag
            this.tag = ""
            sku_off = 1.0
        }
    }

    fun buildSubscribeSku(): EventBean.SkuInfo {
        val tag = context.getString(R.string.billing_subscribe)
        return EventBean.SkuInfo().apply {
            sku = BillingSkus.SUBSCRIBE_SKU
            button_text = tag
            this.tag = context.getString(R.string.billing_new_off2)
            sku_off = 1.0
        }
    }

    /**
     * Differs from buildSubscribeSku only by its product id; queryAlertPrice uses this sku as the
     * yearly fallback price.
     */
    fun buildAlternateSubscribeSku(): EventBean.SkuInfo {
        val tag = context.getString(R.string.billing_subscribe)
        return EventBean.SkuInfo().apply {
            sku = BillingSkus.ALTERNATE_SUBSCRIBE_SKU
            button_text = tag
            this.tag = context.getString(R.string.billing_new_off2)
            sku_off = 1.0
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected && networkInfo.state == NetworkInfo.State.CONNECTED
    }

  /**
   * Shows the alert dialog at most start_alert_count times in all and returns whether it did. It
   * declines when offline, when no alert price has been stored yet, or when there is no alert.
   */
  fun showEventDialog(fragmentManager: FragmentManager): Boolean {
        if (!isNetworkConnected(context)) {
            KLog.info("Event_Manager", "network error")
            return false;
        }
        if (getAlertPrice().isEmpty()) {
            return false
        }
        val member = AccountManager.getInstanceHolder().isMember()
        event ?.alert ?.let {
            // check_purchased 2 limits the alert to non-members and 1 limits it to members; any
            // other value shows it to everyone.
            if (it.check_purchased == 2 && member) {
                return false
            }
            if (it.check_purchased == 1 && !member) {
                return false
            }
            val showCount = prefs.getInt("show_count", 0)
            KLog.info("Event_Manager", "showEventDialog ${it.start_alert_count} $showCount")
            // With start_alert_count 3, the dialog appears while show_count is 0, 1 or 2, so three
            // times. The count is saved before the dialog is shown.
            if (it.start_alert_count > showCount) {
                prefs.edit().putInt("show_count", showCount + 1).apply()
                EventDialogFragment().show(fragmentManager, "")
                return true
            }
        }
        return false
    }
}

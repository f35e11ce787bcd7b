/*
 * Reports each purchase to analytics once, using the order's creation time stored in preferences
 * as the key. reportPurchase reads the stored CreateAt and overwrites it with any positive
 * created_at. It sends events only when the two values differ. A new order gets
 * In_app_purchase_success with revenue, USD and New or Renewal, plus a period event for period 1
 * or 12. Non-renewals also get an AdjustTracker revenue event.
 */
package com.cydalin.geo.core

import app.log.AppEnvironment
import app.util.PrefsStore
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.billing.AdjustTracker
import com.cydalin.geo.core.network.bean.UserInfoBean
import org.json.JSONObject

object OrderTracker {
    /**
     * Created at object initialization, so AppEnvironment must already have a context when this
     * object is first touched.
     */
    private val preferences = PrefsStore(AppEnvironment.getContext(), "FirebaseOrder")
    fun reportPurchase(curBean:UserInfoBean){
        // The default is 0 when nothing is stored, so the first positive order is always reported.
        // For example, stored 0 and created_at 500 stores 500 and sends events. Calling again with
        // 500 sends nothing, and created_at 0 neither stores nor sends.
        val createAt:Long = preferences.getLong("CreateAt", 0)
        curBean.orders?.let {
            if(it.created_at > 0){
                preferences.putLong2("CreateAt", it.created_at)
                if(it.created_at != createAt){
                    val eventObj = JSONObject()
                    eventObj.put("value", curBean.orders.revenue)
                    eventObj.put("currency", "USD")
                    eventObj.put("order_type", if(it.is_renew==1) "Renewal" else "New")
                    AnalyticsTracker.getInstance().trackEvent("In_app_purchase_success", eventObj)
                    // 报告月订阅事件
                    when (it.period) {
                        1 -> {
                            AnalyticsTracker.getInstance().trackEvent("Monthly_subscribe_success", eventObj)
                        }
                        12 -> {
                            AnalyticsTracker.getInstance().trackEvent("Yearly_subscribe_success", eventObj)
                        }
                    }
                    if (it.is_renew != 1) {
                        when (it.period) {
                            1 -> {
                                AnalyticsTracker.getInstance().trackEvent("Monthly_subscribe_success", eventObj)
                                AdjustTracker.trackRevenueEvent("ADJUST_MONTHLY_EVENT_TOKEN", curBean.orders.revenue, "USD")
                            }
                            12 -> {
                                AdjustTracker.trackRevenueEvent("ADJUST_YEARLY_EVENT_TOKEN", it.revenue, "USD")
                                AnalyticsTracker.getInstance().trackEvent("Yearly_subscribe_success", eventObj)
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Sends events to the Adjust SDK, either by name alone or with a revenue amount and its currency
 * code attached.
 */
package com.cydalin.geo.core.billing

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustTracker {
    fun trackEvent(eventName: String){
        Adjust.trackEvent(AdjustEvent(eventName))
    }

    fun trackRevenueEvent(eventName: String, revenueNum: Double, priceCurrencyCode: String){
        val event = AdjustEvent(eventName)
        event.setRevenue(revenueNum, priceCurrencyCode)
        Adjust.trackEvent(event)
    }
}

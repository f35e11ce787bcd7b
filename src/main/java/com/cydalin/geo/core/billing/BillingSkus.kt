package com.cydalin.geo.core.billing

/** Play product ids of the subscriptions, and the offer ids on their base plans. */
object BillingSkus {
    /** Every yearly product id starts with this. */
    const val SKU_Year_Pre = "geo_year"
    const val ALTERNATE_SUBSCRIBE_SKU = "geo_year_subscribe"
    const val HOLIDAY_SKU = "geo_year_holiday"
    const val SUBSCRIBE_SKU = "geo_week_subscribe"
    const val MONTHLY_SKU = "geo_month_subscribe"
    /** Offer id of the yearly plan's discount. */
    const val discount60 = "discount-60"
}

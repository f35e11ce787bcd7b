/*
 * A singleton that forwards VIP state, discount-active checks and discount display requests to one
 * shared BaseDiscountHelper, logging the display arguments first.
 */
package com.cydalin.geo.ui.billing

import android.content.Context
import discount.BaseDiscountHelper
import app.discount.DiscountHelper
import app.log.KLog

object DiscountHelp {
    /**
     * Built on the first call to any method, then reused.
     */
    private val baseDiscountHelp: DiscountHelper by lazy { BaseDiscountHelper() }

    fun showCircleDiscount(circleName: String, isPro: Boolean) {
        baseDiscountHelp.updateVipState(circleName, isPro)
    }

    fun hasDiscount(): Boolean {
        return baseDiscountHelp.isDiscountActive()
    }

    /**
     * Only runnable is required; every argument is passed on unchanged to checkAndShowDiscount.
     */
    fun showDiscount(
        context: Context,
        showDiscountOnly: Boolean = false,
        tipId: Int = 0,
        runnableYes: Runnable? = null,
        runnable: Runnable,
    ) {
        KLog.info(
            "DiscountHelp ",
            "showDiscountOnly=${showDiscountOnly} tipId=${tipId}"
        )
        baseDiscountHelp.checkAndShowDiscount(
            context,
            showDiscountOnly,
            tipId,
            runnableYes,
            runnable,
        )
    }
}

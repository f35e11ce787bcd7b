/*
 * Success handler usable as a function value that only logs the response's string form.
 */
package com.cydalin.geo.ui.account

import com.cydalin.geo.core.network.bean.ResponseBean

import app.log.KLog

object FeedbackGetFieldSuccess : (ResponseBean<*>) -> Unit {
    override fun invoke(responseBean: ResponseBean<*>) {
        KLog.info(responseBean.toString())
    }
}

/*
 * Failure handler usable as a function value: runs the throwable through ApiErrorHandler, logging
 * that result and the message.
 */
package com.cydalin.geo.ui.account

import app.log.KLog
import com.cydalin.geo.core.ApiErrorHandler

object FeedbackGetFieldFailure : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        KLog.info(ApiErrorHandler.handleError(throwable).toString())
        KLog.error(throwable.localizedMessage)
    }
}

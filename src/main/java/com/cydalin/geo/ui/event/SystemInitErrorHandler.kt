/*
 * Error path for the system init request. The untyped argument is cast to Throwable, and a 404
 * parsed from it clears EventManager's cache before the response is logged.
 */
package com.cydalin.geo.ui.event

import com.cydalin.geo.core.ApiErrorHandler
import app.log.KLog

class SystemInitErrorHandler(private val manager: EventManager): (Any?) -> Unit {
    override fun invoke(t: Any?) {
        invoke(t as Throwable)
    }

    operator fun invoke(throwable: Throwable) {
        val responseBean = ApiErrorHandler.handleErrorWithBody(throwable, false)
        if (responseBean.code == 404) {
            EventManager.clearCache(manager)
        }
        KLog.error("responseBean=$responseBean")
    }

}

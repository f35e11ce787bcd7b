/*
 * Error path for the config update. The argument is cast to Throwable, a parsed 404 clears
 * EventManager's cache, the response is logged, and then false is reported to the callback.
 */
package com.cydalin.geo.ui.event

import com.cydalin.geo.core.ApiErrorHandler
import app.log.KLog

class UpdateConfigErrorHandler(private val manager: EventManager,
                               private val callback: (Boolean) -> Unit): (Any?) -> Unit {
    override fun invoke(t: Any?) {
        invoke(t as Throwable)
    }

    operator fun invoke(throwable: Throwable) {
        val responseBean = ApiErrorHandler.handleErrorWithBody(throwable, false)
        if (responseBean.code == 404) {
            EventManager.clearCache(manager)
        }
        KLog.error("responseBean=$responseBean")
        callback.invoke(false)
    }

}

/*
 * Handles a failed request by logging ApiErrorHandler's result for the throwable, then its message
 * and stack trace.
 */
package com.cydalin.geo.ui.account

import com.cydalin.geo.core.ApiErrorHandler
import app.log.KLog

internal object LocationShareDialogGetShareUrlDisposable2 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        KLog.info(ApiErrorHandler.handleErrorWithBody(throwable, false).toString())
        KLog.error(throwable.localizedMessage)
        throwable.printStackTrace()
    }
}

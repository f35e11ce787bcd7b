/*
 * Asks the server, through postIosRefreshPush, to push a refresh for a circle. This happens either
 * when the circle id differs from the last one pushed or when more than 30 seconds have passed
 * since the last push. Both triggers share lastCircleId and lastPushTime, so a push from either
 * one resets both.
 */
package com.cydalin.geo.ui.circle

import app.log.KLog
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object IosLocationPush {

    private var lastCircleId: Int = 0

    /**
     * Starts at 0, so the first pushIfStale call always pushes.
     */
    private var lastPushTime: Long = 0

    fun pushIfChanged(circle: CircleBean) {
        if (circle.id != lastCircleId) {
            pushRefresh(circle.id)
        }
    }

    fun pushIfStale(circle: CircleBean) {
        if (System.currentTimeMillis() - lastPushTime > 30000) { // 30s
            pushRefresh(circle.id)
        }
    }

    private fun pushRefresh(circleId: Int) {
        lastCircleId = circleId
        lastPushTime = System.currentTimeMillis()
        // The request runs on the io scheduler, and its outcome is only logged on the main thread;
        // a failure is logged and not retried.
        ApiService.Builder.getApiServer().postIosRefreshPush(circleId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { responseBean -> KLog.info(responseBean.toString()) },
                        { throwable -> KLog.error(throwable.localizedMessage) }
                )
    }
}

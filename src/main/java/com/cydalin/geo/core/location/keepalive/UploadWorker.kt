/*
 * Defines a Worker whose doWork only logs and succeeds, while its foreground info reuses
 * LocationService's notification and id 10001.
 */
package com.cydalin.geo.core.location.keepalive

import android.content.Context
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import app.log.KLog

class UploadWorker(
    private val context: Context,
    workerParams: WorkerParameters
): Worker(context, workerParams) {
    override fun doWork(): Result {
        KLog.info("UploadWorker doWork")
        return Result.success()
    }

    /**
     * Returns a future that is already complete, because building the ForegroundInfo needs no
     * asynchronous work; WorkManager reads it when it must run this worker in the foreground.
     */
    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        val future = SettableFuture.create<ForegroundInfo>()
        future.set(createForegroundInfo())
        return future
    }

    fun createForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(10001, LocationService.createNotification(context))
    }
}

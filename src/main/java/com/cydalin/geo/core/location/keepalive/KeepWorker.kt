package com.cydalin.geo.core.location.keepalive

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.log.KLog
import location.AlarmLocationHelper

/**
 * The 15-minute periodic work from AlarmLocationHelper.startAlarm: each run starts a background fix.
 */
class KeepWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        KLog.info("KeepWorker doWork")
        AlarmLocationHelper.getInstance(applicationContext).onWorkEvent()
        return Result.success()
    }
}

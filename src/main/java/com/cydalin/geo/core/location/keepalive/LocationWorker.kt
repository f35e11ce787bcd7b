/*
 * Runs as a coroutine WorkManager job whose only task is a location notification: it asks
 * WorkManager to run the worker in the foreground and, if that is refused, posts an ordinary
 * notification under the same id. doWork calls createNotification once, ignores its true or false
 * result and any thrown error, and always reports success, so the job ends right after the
 * notification step.
 */
package com.cydalin.geo.core.location.keepalive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.cydalin.geo.R
import app.log.KLog
import java.util.concurrent.CancellationException

class LocationWorker(
    private val context: Context,
    private val workerParameters: WorkerParameters
): CoroutineWorker(context, workerParameters) {

    /**
     * 2000 is the notification id and, as the string "2000", also the channel id, so the channel,
     * the ForegroundInfo and the fallback notification all match.
     */
    private val notificationId = 2000
    private suspend fun createNotification(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when missing, so repeated runs reuse the existing one.
            if (notificationManager.getNotificationChannel(notificationId.toString()) == null) {
                val channel = NotificationChannel(
                    notificationId.toString(),
                    "location_sharing",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
        }
        val notification = NotificationCompat.Builder(applicationContext, notificationId.toString())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.mipmap.notify_icon)
            .setOngoing(true)
            .build()

        try {
            val foregroundInfo = ForegroundInfo(
                notificationId, notification
            )
            // setForeground suspends until WorkManager has promoted the worker, and throws
            // IllegalStateException when a foreground start is not allowed at this point.
            setForeground(foregroundInfo)
            return true
        } catch (e: IllegalStateException) {
            // java.util.concurrent.CancellationException extends IllegalStateException, so a
            // cancelled job lands in this catch too and returns false without posting anything.
            if (e is CancellationException) {
                return false
            }
            // Foreground could not be started; post a regular notification instead.
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            KLog.error("LocationWorker", "Unable to setForeground due to restrictions", e)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(notificationId.toString()) == null) {
                val channel = NotificationChannel(
                    notificationId.toString(),
                    "location_sharing",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            val notificationWhenIcantForeground = NotificationCompat.Builder(
                applicationContext, notificationId.toString()
            ).setSmallIcon(R.mipmap.notify_icon)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText("location sharing")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()

            // Posting under id 2000 means a later run reuses the same slot instead of adding a
            // second notification.
            notificationManager.notify(notificationId, notificationWhenIcantForeground)
            return false
        }
    }

    override suspend fun doWork(): Result {
        try {
            createNotification()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return Result.success()
    }
}

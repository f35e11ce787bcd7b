/*
 * Keeps a location service alive through static start and stop helpers, and builds the quiet,
 * non-clearable notification it shows. Callers start it through start or startServiceForeground,
 * and passing true sets a keepAlive flag that makes plain stop calls do nothing. Once created, the
 * service promotes itself to the foreground in onCreate and again on each start command, using the
 * notification from createNotification, which UploadWorker also reuses. The running flag tracks
 * the span between onCreate and onDestroy.
 */
package com.cydalin.geo.core.location.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.cydalin.geo.R
import app.log.KLog
import java.util.concurrent.atomic.AtomicBoolean

class LocationService : Service() {
    companion object {
        /**
         * Set true after onCreate promotes the service and false in onDestroy; only the
         * stopService log reads it.
         */
        private val running = AtomicBoolean(false)
        /**
         * Shared by all callers in the process: once set, it stays true until stopService is
         * called with setAliveStatus true.
         */
        private var keepAlive: Boolean = false
        fun start(context: Context) {
            LocationService.startServiceForeground(context, false)
        }

        fun stop(context: Context) {
            KLog.info("LocationService stopService")
            stopService(context, false)
        }

        /**
         * Example: after startServiceForeground(ctx, true), stopService(ctx, false) (what stop
         * uses) skips the stop, while stopService(ctx, true) clears keepAlive and then stops the
         * service.
         */
        fun stopService(context: Context , setAliveStatus: Boolean) {
            if (setAliveStatus){
                keepAlive = false
            }
            if (!keepAlive){
                KLog.info("LocationService stopService ${running.get()}")
                context.stopService(Intent(context, LocationService::class.java))
            }
        }

        /**
         * mKeep can only set keepAlive to true, so passing false leaves an earlier true in place;
         * start failures, such as the platform refusing a background start, are logged and not
         * rethrown.
         */
        fun startServiceForeground(context: Context, mKeep: Boolean) {
            KLog.info("LocationService startServiceForeground mKeep=$keepAlive")
            if (mKeep) {
                keepAlive = true
            }

            val intent = Intent(context, LocationService::class.java)
            try {
                KLog.info("LocationService startService")
                context.startService(intent)
            } catch (e: Exception) {
                KLog.error("exception: $e")
            }
        }

        fun createNotification(context: Context): Notification {
            val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            var channelId = ""
            // Channels exist only from API 26, so the channel is created there before the builder
            // refers to its id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = "foreground_channel_id"
                createChannel(notificationManager)
            }

            // API 31+ uses the platform builder so it can set FOREGROUND_SERVICE_IMMEDIATE, which
            // asks the system to show the notification at once rather than delay it; older
            // versions get the same content through NotificationCompat.
            val notification = if (Build.VERSION.SDK_INT >= 31) {
                Notification.Builder(context, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.notify_icon)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(context.getResources().getString(R.string.location_running))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(-1)
                    .setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory("sys")
                    .setOnlyAlertOnce(true)
                    .setNumber(0)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .build()
            } else {
                NotificationCompat.Builder(context, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.notify_icon)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(context.getResources().getString(R.string.location_running))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(-1)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory("sys")
                    .setOnlyAlertOnce(true)
                    .setNumber(0)
                    .build()
            }
            // FLAG_NO_CLEAR is added after both branches so that clearing all notifications leaves
            // this one in place.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            return notification
        }

        /**
         * Lights, badge, vibration and sound are all turned off so the ongoing notification stays
         * silent; it runs on every createNotification call with the same channel id.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel(notificationManager: NotificationManager) {
            val numberMin = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(
                "foreground_channel_id",
                "foreground_channel_name",
                numberMin
            )
            channel.enableLights(false)
            channel.setLightColor(Color.TRANSPARENT)
            channel.setImportance(NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            channel.enableVibration(false)
            channel.vibrationPattern = longArrayOf(0L)
            channel.setSound(null, null)

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Calling startForeground again with the same id 10001 updates the existing foreground
     * notification, and errors are only logged so onCreate and onStartCommand still finish.
     */
    private fun startForegroundNotify() {
        try {
            val notification = createNotification(this)
            startForeground(10001, notification)
            KLog.info("LocationService startForeground notify")
        } catch (e: Exception) {
            KLog.info("LocationService startForeground error=$e")
        }
    }

    override fun onCreate() {
        super.onCreate()
        KLog.info("LocationService onCreate")
        startForegroundNotify()
        running.set(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        KLog.info("LocationService onDestroy")
        running.set(false)
    }

    /**
     * Every start request is followed by startForeground, and START_STICKY asks for re-creation
     * after the process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotify()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null
}

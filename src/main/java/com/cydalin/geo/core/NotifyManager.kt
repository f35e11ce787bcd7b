/*
 * Shows heads-up-style text notifications on channel "1". The channel is registered on Android O
 * and later before each post. notifyWithType attaches a broadcast to NotifyReceiver only for
 * AppUpdate and then delegates to showNotification. The notification id comes from a time string,
 * so posts with the same time replace each other.
 */
package com.cydalin.geo.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.cydalin.geo.R
import com.cydalin.geo.ui.NotifyReceiver

class NotifyManager(private val context: Context) {

    private var notificationManager: NotificationManager? = null
    private val builder: NotificationCompat.Builder = NotificationCompat.Builder(context)

    init {
        builder.setDefaults(Notification.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setPriority(0)
                .setSmallIcon(R.mipmap.notify_icon)
    }

    /**
     * Looks up the system NotificationManager on first use and reuses it afterwards.
     */
    private val notificationManager1: NotificationManager
        get() {
            if (notificationManager == null) {
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            return notificationManager!!
        }

    /**
     * Converts a millisecond string to whole seconds for use as the notification id; for example,
     * "5000" gives 5. A null, empty or non-numeric string gives 101, so those posts share one id.
     */
    private fun parseSeconds(time: String?): Int{
        if(!TextUtils.isEmpty(time)){
            try {
                val seconds = time!!.toLong() / 1000
                return seconds.toInt()
            }catch (e: Exception){
                return 101
            }
        }
        return 101
    }

    fun notifyWithType(type: NotifyType, title: String?, message: String?, time: String?) {
        var clickIntent: PendingIntent? = null
        if (type == NotifyType.AppUpdate) {
            val nIntent = Intent(context, NotifyReceiver::class.java)
            // The fixed request code 1234 with FLAG_UPDATE_CURRENT reuses the same PendingIntent
            // on each call instead of creating a new one.
            clickIntent = PendingIntent.getBroadcast(context, 1234, nIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        showNotification(title, message, time, clickIntent)
    }


    fun showNotification(title: String?, message: String?, time: String?, clickIntent: PendingIntent?) {
        // Registering an existing channel id again does not recreate the channel, so calling this
        // before every post is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("1", context.getString(R.string.notices_title), NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableLights(false)
            channel.lightColor = Color.GREEN
            channel.setShowBadge(true)
            notificationManager1.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "1")
        builder.setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setPriority(0)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.mipmap.notify_icon)
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        if (clickIntent != null) {
            builder.setContentIntent(clickIntent)
        }
        val notification = builder.build()
        // Replaces any flags that build() set with exactly only-alert-once and auto-cancel.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE or Notification.FLAG_AUTO_CANCEL
        notificationManager1.notify(parseSeconds(time), notification)
    }

    enum class NotifyType(){
        None,
        AppUpdate,
        christmas2022
    }
}

/*
 * Runs a started, unbound service that puts itself in the foreground with a fixed notification
 * each time it is started. Every onStartCommand call goes through showForegroundNotification,
 * which creates the channel on API 26+ and then calls startForeground. Any failure in either step
 * is only printed.
 */
package com.cydalin.geo.core.location.keepalive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cydalin.geo.R

class ForegroundNotifyService : Service() {

    companion object {
        private val TAG = ForegroundNotifyService::class.java.simpleName
    }

    /**
     * The same id creates the channel and builds the notification, and the two must match for the
     * notification to post on API 26+.
     */
    private val channelId = "channel_foreground_notify"

    private fun showForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel: NotificationChannel =
                    NotificationChannel(channelId, "Location Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
                getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            }
            val notification = NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Location tracking")
                .setSmallIcon(R.mipmap.notify_icon)
                .build()
            // Id 1234 is fixed, so repeated start commands replace the same foreground
            // notification rather than adding new ones.
            startForeground(1234, notification)
        }catch (t: Throwable){
            t.printStackTrace()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind()")
        return null
    }
    override fun onCreate() {
        super.onCreate()
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service-onDestroy")
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try{
            super.onStartCommand(intent, flags, startId)
            Log.d(TAG, "onStartCommand()")
            showForegroundNotification()
        }catch (t: Throwable){
            t.printStackTrace()
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null, which this method never reads.
        return START_STICKY
    }
}

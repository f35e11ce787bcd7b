/*
 * Runs a foreground service that subscribes to activity recognition updates, which are delivered
 * through a PendingIntent that starts DetectedActivityIntentService. onStartCommand posts the
 * foreground notification, first creating its channel on Android O and later. It then builds the
 * client and PendingIntent and requests updates every 15000 ms. onDestroy unregisters using the
 * same PendingIntent. On Android Q and later, both subscribing and unsubscribing return silently
 * when ACTIVITY_RECOGNITION is not granted.
 */
package com.google.android.gms.location.sample.activityrecognition.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognitionClient
import com.cydalin.geo.R

class ActivityDetectionService : Service() {
    /**
     * Assigned only in onStartCommand, so if the service is destroyed before any start command,
     * removeActivityUpdatesHandler does nothing.
     */
    private var mActivityRecognitionClient: ActivityRecognitionClient? = null
    /**
     * Removal must pass the same PendingIntent that was used for requestActivityUpdates, so that
     * the right subscription is cancelled.
     */
    private var mPendingIntent: PendingIntent? = null

    companion object{
        val TAG: String = ActivityDetectionService::class.java.simpleName


        /**
         * Does nothing below API 26. Re-registering an existing channel id is accepted by the
         * platform, so this can run on every start.
         */
        fun createActivityDetectionChannel(manager: NotificationManager) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = manager.getNotificationChannel("channel_01_location")
                if (channel != null ) {
                    Log.d("TTTTTTT", "$channel")
                }else{
                    Log.d("TTTTTTT","null channel")
                }
                val notificationChannel = NotificationChannel(
                    "channel_01_location",
                    "Location Service Channel", NotificationManager.IMPORTANCE_DEFAULT
                )
                manager.createNotificationChannel(notificationChannel)
            }
        }
    }

    private fun prepareForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemService = getSystemService(NotificationManager::class.java)!!
            val channel = systemService.getNotificationChannel("channel_01_location")
            if (channel != null ) {
                Log.d("TTTTTTT", "$channel")
            }else{
                Log.d("TTTTTTT","null channel")
            }
            createActivityDetectionChannel(systemService)
            Log.d("TTTTTTT","createActivityDetectionChannel")
        }

        // The id given here must match the channel created above, or on O and later the
        // notification has no channel. The second setContentTitle replaces the first, so the title
        // shown is "Location tracking".
        val notification = NotificationCompat.Builder(this, "channel_01_location")
            .setContentTitle("TestGeo")
            .setContentTitle("Location tracking")
            .setSmallIcon(R.mipmap.notify_icon)
            .build()
        startForeground(1234, notification)
    }

    private fun removeActivityUpdatesHandler() {
        if (mActivityRecognitionClient != null ) {
            // Below Q there is no runtime check. On Q and later, returning here leaves any
            // existing subscription in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                return
            }
            val task = mActivityRecognitionClient!!.removeActivityUpdates(mPendingIntent!!)
            task.addOnSuccessListener {
                Log.d(TAG, "Removed activity updates successfully!")
            }
            task.addOnFailureListener {
                Log.e(
                    TAG,
                    "Failed to remove activity updates!"
                )
            }
        }
    }

    // Subscribe to activity updates
    private fun requestActivityUpdatesHandler() {
        Log.d(TAG,"requestActivityUpdatesHandler()")
        if (mActivityRecognitionClient != null ) {
            // Without the permission on Q and later, no request is made and the service keeps
            // running with no updates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                return
            }
            // The detection interval is in milliseconds, so 15000 means about every 15 seconds.
            val task = mActivityRecognitionClient!!.requestActivityUpdates(
                15000,
                mPendingIntent!!
            )
            task.addOnSuccessListener {
                Log.d(
                    TAG,
                    "Successfully requested activity updates"
                )
            }
            task.addOnFailureListener {
                Log.e(TAG, "Requesting activity updates failed to start")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG,"onCreate()")
        initData()
    }

    private fun initData() {

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG,"Service-onDestroy")
        removeActivityUpdatesHandler()
        stopSelf()
    }

    /**
     * Each start command replaces the client and PendingIntent. Request code 1 with the same
     * target Intent and FLAG_UPDATE_CURRENT reuses the matching PendingIntent. FLAG_MUTABLE lets
     * the system add the detected-activity extras.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.d(TAG,"onStartCommand()")
        prepareForegroundNotification()
        mActivityRecognitionClient = ActivityRecognitionClient(this)
        mPendingIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, DetectedActivityIntentService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        requestActivityUpdatesHandler()
        // If the system kills the service it restarts it and may call this method with a null
        // intent. The intent is unused, so setup simply reruns.
        return Service.START_STICKY
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG,"onBind()")
        return null
    }
}

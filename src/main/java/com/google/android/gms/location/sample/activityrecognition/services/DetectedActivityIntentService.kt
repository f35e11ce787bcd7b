/*
 * Handles activity-recognition result intents on the IntentService worker thread. It turns the
 * probable activities into JSON, stores that JSON in the default shared preferences and sends the
 * same list as an in-process local broadcast.
 */
package com.google.android.gms.location.sample.activityrecognition.services

import android.app.IntentService
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.cydalin.geo.core.drive.recognition.tryGoogleRecognize.Utils

class DetectedActivityIntentService :
    IntentService(TAG) {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            Log.d(TAG, TAG + "onHandleIntent()")
            // A null intent or result throws here; the empty catch below swallows it, so nothing
            // is stored or broadcast.
            val result = ActivityRecognitionResult.extractResult(intent!!)
            val detectedActivities = result!!.probableActivities as ArrayList<DetectedActivity>
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(this)
            // apply() writes asynchronously, so the stored value can land after the broadcast is
            // sent.
            preferences
                .edit()
                .putString(
                    "com.google.android.gms.location.activityrecognition.DETECTED_ACTIVITIES",
                    Utils.detectedActivitiesToJson(detectedActivities)
                )
                .apply()
            broadcastActivity(detectedActivities)
        } catch (e: Exception) {
        }
    }

    private fun broadcastActivity(detectedActivities: ArrayList<DetectedActivity>) {
        Log.d(TAG, TAG + "broadcastActivity()")
        // Receivers must register for action "activity_intent" through LocalBroadcastManager and
        // read the JSON from the "activity" extra.
        val intent = Intent("activity_intent")
        intent.putExtra("activity", Utils.detectedActivitiesToJson(detectedActivities))
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        val TAG = DetectedActivityIntentService::class.java.simpleName
    }
}

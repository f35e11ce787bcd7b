package com.cydalin.geo.core

import app.log.KLog
import app.sos.SosAlarmManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the app's pushes: an "sos" event goes to the SOS alarm (sound and notification), any
 * other event to PushMessageCenter (map refresh, pending-message dialogs). A new token is stored
 * and uploaded.
 */
class AppMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        KLog.info("push", data.toString())
        if ("sos" == data["event"]) {
            SosAlarmManager.handleSosPush(this, data)
        } else {
            PushMessageCenter.getInstance().onMessageReceived(data)
        }
    }

    override fun onNewToken(token: String) {
        FirebaseTokenUploader.getInstance().saveToken(this, token)
    }
}

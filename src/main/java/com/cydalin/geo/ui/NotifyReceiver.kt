package com.cydalin.geo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Tap on the app-update notification: opens the app's store page (market scheme, else https). */
class NotifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        for (base in arrayOf("market://details?id=", "https://play.google.com/store/apps/details?id=")) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(base + context.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) {
            }
        }
    }
}

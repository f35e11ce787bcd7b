/*
 * Reads a geofence transition out of the broadcast Intent and forwards the fence ids, transition
 * type and triggering location to GeoFenceEventMonitor, logging and dropping events that are
 * missing or carry an error.
 */
package com.cydalin.geo.core.drive.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.KLog
import com.cydalin.geo.core.geofence.GeoFenceEventMonitor
import com.google.android.gms.location.GeofencingEvent

/**
 * Receives the device geofence transitions registered through GeofenceManager.
 */
class SelfGeoFenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        // fromIntent may return null when the Intent holds no geofencing data, so the log then
        // prints a null error code.
        if (event == null || event.hasError()) {
            KLog.error("geo_event", "geofence error ${event?.errorCode}")
            return
        }
        // With no triggering geofences there is nothing to report, so the broadcast ends quietly.
        val ids = event.triggeringGeofences?.map { it.requestId } ?: return
        GeoFenceEventMonitor.getInstance().onGeofenceEvent(context, event.geofenceTransition, ids, event.triggeringLocation)
    }
}

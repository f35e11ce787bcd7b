package com.cydalin.geo.core.geofence

import android.content.Context
import android.location.Location
import app.geofence.GeofenceManager
import app.log.KLog
import com.cydalin.geo.core.network.bean.GeofenceBean
import com.cydalin.geo.core.network.bean.GeofenceEventBean

/**
 * Registers the user's places as device geofences (request id = fence id) and passes their enter
 * and exit events on to GeoFenceInfoUploader.
 */
class GeoFenceEventMonitor private constructor() {
    private val fences = HashMap<Int, GeofenceBean>()

    /**
     * Replaces all registered fences with the given places; places whose data could not be
     * decrypted (no place) are skipped.
     */
    fun updateGeoFence(list: List<GeofenceBean>?, context: Context) {
        val manager = GeofenceManager.getInstance(context)
        manager.removeGeofence(context)
        fences.clear()
        list?.forEach {
            val place = it.place ?: return@forEach
            fences[it.id] = it
            manager.addGeofence(context, it.id.toString(), place.latitude, place.longitude, it.radius.toFloat())
        }
        KLog.info(TAG, "updateGeoFence ${fences.keys}")
    }

    /**
     * One transition for the fences with the given request ids; the distance reported for each is
     * from the triggering location to the place, in metres (0 when unknown).
     */
    fun onGeofenceEvent(context: Context, transition: Int, requestIds: List<String>, location: Location?) {
        val events = ArrayList<GeofenceEventBean>()
        val distances = ArrayList<Int>()
        for (id in requestIds) {
            val fenceId = id.toIntOrNull() ?: continue
            events.add(GeofenceEventBean().apply {
                fence_id = fenceId
                event_type = transition
                event_time = System.currentTimeMillis()
            })
            val place = fences[fenceId]?.place
            distances.add(if (place == null || location == null) 0 else FloatArray(1).also {
                Location.distanceBetween(location.latitude, location.longitude, place.latitude, place.longitude, it)
            }[0].toInt())
        }
        KLog.info(TAG, "onGeofenceEvent $events")
        if (events.isNotEmpty()) GeoFenceInfoUploader.uploadGeoFenceInfo(context, events, distances)
    }

    companion object {
        private const val TAG = "geo_event"
        private val instance = lazy { GeoFenceEventMonitor() }

        @JvmStatic
        fun getInstance() = instance.value
    }
}

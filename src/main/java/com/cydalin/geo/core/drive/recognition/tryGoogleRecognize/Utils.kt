/*
 * Turns Play services activity detections into a compact JSON array string for storage or logging.
 */
package com.cydalin.geo.core.drive.recognition.tryGoogleRecognize

import com.google.android.gms.location.DetectedActivity
import org.json.JSONArray
import org.json.JSONObject

object Utils {
    /**
     * Encodes Play services detections as [{"type":..,"confidence":..}], most probable first.
     */
    fun detectedActivitiesToJson(activities: List<DetectedActivity>): String {
        val array = JSONArray()
        // The sort is stable, so confidences 40, 70, 40 give 70 first and the two 40s keep their
        // input order.
        for (a in activities.sortedByDescending { it.confidence }) {
            array.put(JSONObject().put("type", a.type).put("confidence", a.confidence))
        }
        return array.toString()
    }
}

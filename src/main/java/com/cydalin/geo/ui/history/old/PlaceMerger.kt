/*
 * Reduces a list of history points to distinct stops. mergePlaces passes the input through r_2.A,
 * keeps points whose accuracy is at most 1000, and compares each one with the last kept point
 * through isDifferentPlace. A point that counts as the same place extends that point's end_time,
 * and may replace its address, instead of being added. The result is returned through r_2.B.
 */
package com.cydalin.geo.ui.history.old

import android.location.Location
import com.cydalin.geo.core.network.bean.TimePlace
import kotlin.collections.r_2
import kotlin.math.abs

open class PlaceMerger {

    /**
     * Copies coordinates, accuracy and time into a Location so that distanceTo can measure the
     * separation.
     */
    private fun toLocation(place: TimePlace): Location {
        val location = Location("")
        location.latitude = place.latitude
        location.longitude = place.longitude
        location.accuracy = place.accuracy
        location.time = place.time
        return location
    }

    // Drops inaccurate points and folds each point that is not a new place into the previous one.
    open fun mergePlaces(places: List<TimePlace>): List<TimePlace> {
        var lastPlace: TimePlace? = null
        val newPlaces = mutableListOf<TimePlace>()
        for (place in r_2.A(places)) {
            if (place.accuracy <= 1000) {
                if (lastPlace == null) {
                    newPlaces.add(place)
                } else {
                    if (!isDifferentPlace(lastPlace, place)) {
                        // lastPlace does not advance on a merge, so later points are still
                        // compared with the first point of the stop. Example: points at 0, 1 and 3
                        // minutes, all within 200 m, fold into the first point, whose end_time
                        // becomes the third point's time.
                        lastPlace.end_time = place.time
                        if (place.address.isNotEmpty()) {
                            lastPlace.address = place.address
                        }
                        continue
                    } else {
                        newPlaces.add(place)
                    }
                }
                lastPlace = place
            }
        }
        // The last kept point is appended once more unless r_2.G returns true for it.
        lastPlace?.let {
            if (!r_2.G(newPlaces, it)) {
                newPlaces.add(it)
            }
        }
        return r_2.B(newPlaces)
    }

    // True only when the two points are more than 200 m and more than two minutes apart.
    fun isDifferentPlace(oldPlace: TimePlace, newPlace: TimePlace): Boolean {
        val oldLocation = toLocation(oldPlace)
        val newLocation = toLocation(newPlace)
        val timeDiff = newLocation.time - oldLocation.time
        val dis = oldLocation.distanceTo(newLocation)
        return if (dis > 200f && abs(timeDiff) > 2 * 60 * 1000) {
            true
        } else {
            false
        }
    }


}

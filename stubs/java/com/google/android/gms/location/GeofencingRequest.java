// Stand-in for Play services' GeofencingRequest: geofences to add and the transitions reported at once.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1, INITIAL_TRIGGER_EXIT = 2;

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int trigger) { initialTrigger = trigger; return this; }
        public Builder addGeofence(Geofence geofence) { geofences.add(geofence); return this; }
        /**
         * An empty list builds here, while Play services throws IllegalArgumentException.
         */
        public GeofencingRequest build() { return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger); }
    }
}

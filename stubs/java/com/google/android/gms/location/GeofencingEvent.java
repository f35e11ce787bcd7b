// Stand-in for Play services' GeofencingEvent: reads back what GeofencingClient put in the intent.
// An intent without those extras (e.g. from an immutable PendingIntent) reads as an error.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String TRANSITION = "gms.geofence.transition", IDS = "gms.geofence.ids",
            REGIONS = "gms.geofence.regions", LOCATION = "gms.geofence.location";
    /** GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE */
    private static final int NOT_AVAILABLE = 1000;

    private final Intent intent;

    private GeofencingEvent(Intent intent) { this.intent = intent; }

    public static GeofencingEvent fromIntent(Intent intent) { return intent == null ? null : new GeofencingEvent(intent); }

    public boolean hasError() { return !intent.hasExtra(TRANSITION); }

    public int getErrorCode() { return hasError() ? NOT_AVAILABLE : -1; }

    public int getGeofenceTransition() { return intent.getIntExtra(TRANSITION, -1); }

    public List<Geofence> getTriggeringGeofences() {
        String[] ids = intent.getStringArrayExtra(IDS);
        double[] r = intent.getDoubleArrayExtra(REGIONS);
        if (ids == null || r == null) return null;
        List<Geofence> list = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Each geofence is rebuilt with only its id, its circle and the transition that fired
            // as its types, unlike Play services, which returns the geofences as they were added.
            list.add(new Geofence.Builder().setRequestId(ids[i]).setCircularRegion(r[3 * i], r[3 * i + 1], (float) r[3 * i + 2])
                    .setTransitionTypes(getGeofenceTransition()).build());
        }
        return list;
    }

    public Location getTriggeringLocation() { return intent.getParcelableExtra(LOCATION); }
}

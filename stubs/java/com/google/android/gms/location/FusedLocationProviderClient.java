// Stand-in for Play services' FusedLocationProviderClient: hands on to LocationManager. High
// accuracy listens to GPS and network, other priorities to network only.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager lm;

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the GPS and network providers, or null. */
    static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public Task<Location> getLastLocation() { return Tasks.forResult(lastKnown(lm)); }

    /**
     * Ignores the request's fastest interval and minimum displacement, using its interval as the
     * minimum time and zero distance; the library honours both.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener l = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, l);
        for (String p : lm.getAllProviders()) {
            if (p.equals(LocationManager.NETWORK_PROVIDER)
                    || p.equals(LocationManager.GPS_PROVIDER) && request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                lm.requestLocationUpdates(p, request.getInterval(), 0, l, looper);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener l = listeners.remove(callback);
        if (l != null) lm.removeUpdates(l);
        return Tasks.forResult(null);
    }
}

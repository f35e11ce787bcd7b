// Stand-in for Play services' GeofencingClient. Like the system service it keeps one set of
// geofences for the app and watches LocationManager's GPS and network fixes on the main looper.
// A fix that puts the device inside or outside a fence, for the first time or changed, sends the
// fence's PendingIntent with extras that GeofencingEvent.fromIntent reads back; the first known
// state is reported only if the request's initial trigger asks for it. Dwell is not reported.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeofencingClient {
    /** GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION */
    private static final int NO_PERMISSION = 1004;
    private static final List<Fence> fences = new ArrayList<>();
    private static final LocationListener watcher = GeofencingClient::onLocation;
    private static Context app;
    private static LocationManager lm;
    private final Context context;

    private static final class Fence {
        final Geofence g;
        final PendingIntent intent;
        final int initial;
        final long expiresAt;
        int state;

        Fence(Geofence g, PendingIntent intent, int initial, long expiresAt) {
            this.g = g;
            this.intent = intent;
            this.initial = initial;
            this.expiresAt = expiresAt;
        }
    }

    GeofencingClient(Context context) { this.context = context; }

    /**
     * Adding succeeds with location turned off and with any number of fences, unlike Play
     * services, which fails with GEOFENCE_NOT_AVAILABLE when location is off and allows at most
     * 100 geofences per app.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(NO_PERMISSION)));
        }
        Context a = context.getApplicationContext();
        if (a != app) { // another application (a new test run): forget the old one's fences
            stop();
            fences.clear();
            app = a;
            lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        }
        long now = SystemClock.elapsedRealtime();
        for (Geofence g : request.geofences) {
            fences.removeIf(f -> Objects.equals(f.g.getRequestId(), g.getRequestId()));
            long d = g.getExpirationDuration();
            fences.add(new Fence(g, intent, request.initialTrigger, d < 0 ? Long.MAX_VALUE : now + d));
        }
        for (String p : lm.getAllProviders()) {
            if (p.equals(LocationManager.GPS_PROVIDER) || p.equals(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(p, 0, 0, watcher, Looper.getMainLooper());
            }
        }
        Location last = FusedLocationProviderClient.lastKnown(lm);
        if (last != null) onLocation(last);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        fences.removeIf(f -> f.intent.equals(intent));
        if (fences.isEmpty()) stop();
        return Tasks.forResult(null);
    }

    private static void stop() {
        if (lm != null) lm.removeUpdates(watcher);
    }

    private static void onLocation(Location l) {
        long now = SystemClock.elapsedRealtime();
        float[] d = new float[1];
        for (Fence f : new ArrayList<>(fences)) {
            if (now > f.expiresAt) {
                fences.remove(f);
                continue;
            }
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), f.g.getLatitude(), f.g.getLongitude(), d);
            int state = d[0] <= f.g.getRadius() ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (state != f.state && (f.g.getTransitionTypes() & state) != 0 && (f.state != 0 || (f.initial & state) != 0)) {
                Intent data = new Intent()
                        .putExtra(GeofencingEvent.TRANSITION, state)
                        .putExtra(GeofencingEvent.IDS, new String[]{f.g.getRequestId()})
                        .putExtra(GeofencingEvent.REGIONS, new double[]{f.g.getLatitude(), f.g.getLongitude(), f.g.getRadius()})
                        .putExtra(GeofencingEvent.LOCATION, l);
                try {
                    f.intent.send(app, 0, data);
                } catch (PendingIntent.CanceledException e) {
                    fences.remove(f);
                }
            }
            f.state = state;
        }
        if (fences.isEmpty()) stop();
    }
}

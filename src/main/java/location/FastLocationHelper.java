/*
 * Keeps one app-wide fused locator that, once started, passes high-accuracy fixes to a single
 * registered listener about every second, without filtering them. Start and stop check the
 * locator's own started state, and their boolean results tell the caller whether the call changed
 * that state.
 */
package location;

import android.content.Context;
import android.location.Location;

import app.location.FusedLocationHelper;
import app.location.LocationReceiver;
import app.log.AppEnvironment;
import app.log.KLog;
import app.util.DateUtils2;

import com.google.android.gms.location.LocationRequest;

public class FastLocationHelper {

    private static FastLocationHelper instance;
    private final Context context;
    private LocationReceiver listener;

    private final FusedLocationHelper locator;

    /**
     * Takes the context from AppEnvironment, so the instance can be created without a context from
     * the caller.
     */
    private FastLocationHelper() {
        this.context = AppEnvironment.getContext();
        locator = new FusedLocationHelper(context, new LocationReceiver() {
            @Override
            public void onLocationFound(Location location) {
                KLog.verbose("Location_Help_Fast", location.toString());
                if (listener != null) {
                    listener.onLocationFound(location);
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                KLog.debug("Location_Help_Fast", "time=" + DateUtils2.formatDateTimeFull(location.getTime()) + " " + location.toString());

                if (listener != null) {
                    listener.onLocationChanged(location);
                }

            }
        });

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locator.setLocationRequest(locationRequest);
    }

    public static synchronized FastLocationHelper getInstance() {
        if (instance == null) {
            instance = new FastLocationHelper();
        }
        return instance;
    }

    public void setListener(LocationReceiver listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when this call started the locator; a call while it is already running
     * returns false and leaves it as it is.
     */
    public boolean startUpdates() {
        KLog.debug("Location_Help_Fast", "startLocationUpdates=" + locator.isStarted());
        if (!locator.isStarted()) {
            locator.startLocation();
            return true;
        }
        return false;
    }

    /**
     * Mirrors startUpdates: returns true only when this call stopped a running locator, and false
     * when it was already stopped.
     */
    public boolean stopUpdates() {
        KLog.debug("Location_Help_Fast", "stopLocationUpdates=" + locator.isStarted());
        if (locator.isStarted()) {
            locator.stopLocation();
            return true;
        }
        return false;
    }

}

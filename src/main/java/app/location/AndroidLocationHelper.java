/*
 * Wraps the platform LocationManager for cached and continuous location. The static helpers check
 * permission and then pick the newer of the network and GPS cached fixes. deliverLastKnownLocation
 * hands that fix to the callback's onLocationFound. startLocationUpdates registers one
 * ForwardingListener with each enabled provider, and stopLocationUpdates removes it. Streamed
 * fixes reach onLocationChanged, so the callback must be set, by constructor or setCallback,
 * before either delivery path runs.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.log.KLog;

public class AndroidLocationHelper extends LocationStateCallback
{

    public final String tag = "Location_Help_Android";

    private Context context;
    private ForwardingListener listener;
    /**
     * Receives both the one-shot fix and streamed updates. It stays null under the single-argument
     * constructor until setCallback is called.
     */
    private LocationReceiver callback;
    private LocationManager locationManager;
    /**
     * True once startLocationUpdates passes its permission check without throwing, even if no
     * provider was enabled. stopLocationUpdates clears it.
     */
    private boolean started = false;

    public AndroidLocationHelper(Context context, LocationReceiver callback)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    public AndroidLocationHelper(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location getBestLastKnownLocation(Context context)
    {
        Location location = null;
        // Below API 23, permissions are granted at install time, so only newer releases need the
        // runtime check. Without fine or coarse permission, no fix is read and null is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return null;
            }
        }
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // A GPS fix replaces the network one only when it is strictly newer, and a missing fix
        // counts as time 0. Example: network at 1000 ms and GPS at 2000 ms gives GPS. A null GPS
        // fix gives 0 > 1000, which is false, so network stays, and equal times also keep network.
        // If both fixes are missing, null is returned.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (getLocationTime(gpsLocation) > getLocationTime(location))
            {
                location = gpsLocation;
            }
        }
        return location;
    }

    /**
     * Maps a null fix to 0, so comparisons treat a missing fix as older than any real one.
     */
    public static long getLocationTime(Location location)
    {
        return location == null ? 0 : location.getTime();
    }

    public static boolean isLocationEnabled(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean netEnable = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        KLog.error("netEnable=" + netEnable + " gpsEnable=" + gpsEnable);
        // Reports enabled only when network and GPS are both on; if either is off, it returns
        // false.
        boolean locationEnabled = netEnable && gpsEnable;
        return locationEnabled;
    }

    public void deliverLastKnownLocation()
    {
        Location lastLocation = getBestLastKnownLocation(context);
        // Nothing is delivered when permission or a cached fix is missing.
        if (lastLocation != null)
        {
            callback.onLocationFound(lastLocation);
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    public void setCallback(LocationReceiver callback)
    {
        this.callback = callback;
    }

    public void startLocationUpdates()
    {
        try
        {
            if (started)
            {
                return;
            }
            KLog.info(tag, "startLocationUpdates");
            // Created once and reused so that stopLocationUpdates removes the same instance that
            // was registered.
            if (listener == null)
            {
                listener = new ForwardingListener();
            }
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }

            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                KLog.info(tag, "LocationHelperCallback.GPS_PROVIDER");
                // Requests updates at most every 10000 ms with no minimum distance. Both providers
                // share the listener, so callbacks interleave fixes from each.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, listener);
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                KLog.info(tag, "LocationHelperCallback.NETWORK_PROVIDER");
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, listener);
            }

            // Set even when neither provider was enabled, so a later start will not retry until
            // stop is called.
            started = true;
        } catch (Exception e)
        {
            KLog.error("exception:" + e.toString());
        }
    }

    public void stopLocationUpdates()
    {
        KLog.debug(tag, "stopLocationUpdates");
        try
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Without permission, this returns before removing updates and leaves started
                    // true.
                    return;
                }
            }
            if (locationManager != null)
            {
                locationManager.removeUpdates(listener);
            }
            started = false;
        } catch (Exception e)
        {
            KLog.error("exception:" + e.toString());
        }
    }

    /**
     * Forwards every platform fix to the current callback. Provider status and enable or disable
     * changes are ignored.
     */
    private class ForwardingListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            KLog.error(tag, "onLocationChanged! " + location);
            callback.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    }
}

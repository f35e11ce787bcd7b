/*
 * Wraps the Play services fused location client for one receiver. The constructor builds the
 * client, a default request and one reusable callback. startLocationUpdates registers that
 * callback on the main looper, and stopLocationUpdates removes it. Streamed fixes go to
 * onLocationChanged, while requestLastLocation passes a single cached fix to onLocationFound.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import app.log.KLog;

public class GoogleFusedProvider extends LocationStateCallback
{
    public final String tag = "Location_Help_Google";

    private FusedLocationProviderClient client;
    private LocationReceiver receiver;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private boolean started = false;
    private Context context;


    public GoogleFusedProvider(Context context, LocationReceiver receiver)
    {
        this.context = context;
        this.receiver = receiver;
        if (context instanceof Activity)
        {
            client = LocationServices.getFusedLocationProviderClient((Activity) context);
        } else
        {
            client = LocationServices.getFusedLocationProviderClient(context);
        }
        createLocationRequest();
        createLocationCallback();
    }

    /**
     * Built once, because the same instance must be passed to both requestLocationUpdates and
     * removeLocationUpdates for removal to match.
     */
    private void createLocationCallback()
    {
        if (locationCallback == null)
        {
            locationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    super.onLocationResult(locationResult);

                    List<Location> locations = locationResult.getLocations();
                    // A result can carry several fixes in a batch. Each non-null fix is forwarded
                    // in order, and nothing is sent while receiver is null.
                    for (Location location : locations)
                    {
                        if (location != null && receiver != null)
                        {

                            receiver.onLocationChanged(location);
                        }
                    }
                }
            };
        }
    }

    private void createLocationRequest()
    {
        locationRequest = LocationRequest.create();
        // 单位：毫秒
        locationRequest.setInterval(10000);
        // Asks for a fix about every 10 s, but accepts fixes as often as every 5 s when they are
        // available.
        locationRequest.setFastestInterval(5000);
        //定位模式，高精度模式，低耗电模式，仅设备模式。
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    private void notifyLocation(Location location)
    {
        // getLastLocation can succeed with a null fix when none is cached. That case and a null
        // receiver deliver nothing.
        if (location != null && receiver != null)
        {
            receiver.onLocationFound(location);
        }
    }

    public void requestLastLocation()
    {
        if (client == null)
        {
            client = LocationServices.getFusedLocationProviderClient(context);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // Only success is handled, so a failed task delivers nothing. The listener runs later,
        // after this method returns.
        client.getLastLocation().addOnSuccessListener(location -> this.notifyLocation(location));
    }

    public boolean isStarted()
    {
        return started;
    }

    public void setLocationRequest(LocationRequest locationRequest)
    {
        this.locationRequest = locationRequest;

    }

    public void startLocationUpdates()
    {
        // Permission is checked before the started guard, so without it the call returns with
        // started still false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        if (started)
        {
            return;
        }
        KLog.debug(tag, "Fused_PROVIDER startLocationUpdates");
        started = true;
        // Callbacks run on the main thread because the main looper is passed. The current
        // locationRequest is used here, so a later setLocationRequest takes effect only after a
        // stop and start.
        client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    public void stopLocationUpdates()
    {
        KLog.debug(tag, "Fused_PROVIDER stopLocationUpdates");
        // Clears started and removes the callback even when updates were not started.
        started = false;
        client.removeLocationUpdates(locationCallback);
    }
}

/*
 * Keeps Play Services geofences centred on the device's latest location and relays events to a
 * listener. onLocationChanged stores the location, removes the geofences tied to the shared
 * PendingIntent, then adds two circles of 100 m and 1000 m tagged DRIVE_GEO0 and DRIVE_GEO1, each
 * firing on enter and exit and delivered to SelfGeoFenceBroadcastReceiver. reportLocation logs
 * distance and seconds since the stored location, then notifies the listener, so setListener must
 * be called before it. The instance is created lazily by getInstance on the application context,
 * and add and remove results all arrive at onComplete.
 */
package app.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cydalin.geo.core.drive.geofence.SelfGeoFenceBroadcastReceiver;

import app.log.KLog;

public class GeofenceManager implements OnCompleteListener {

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static GeofenceManager instance;

    private GeofencingClient client;
    private Context context;
    private GeofenceListener listener;
    private Location lastLocation;

    /**
     * The tag doubles as the request id; the geofence never expires and fires on both enter and
     * exit, and the -1 loitering delay is stored but toGeofence does not copy it.
     */
    private GeofenceRequest buildGeofence(String tag, double lat,double lng,float radius){
        return new GeofenceRequest.Builder(tag)
                .setTag(tag)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLatitude(lat)
                .setLongitude(lng)
                .setRadius(radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(-1)
                .build();
    }

    /** PendingIntent that delivers geofence transitions to SelfGeoFenceBroadcastReceiver. */
    private PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, SelfGeoFenceBroadcastReceiver.class);
        // Request code 888 and the same target give a matching PendingIntent every call, so
        // removeGeofence reaches geofences added earlier; FLAG_MUTABLE lets Play Services attach
        // the transition extras.
        return PendingIntent.getBroadcast(context,888, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
    }


    public static GeofenceManager getInstance(Context context) {
        if(instance == null){
            // Prefers the application context so the singleton is not tied to the caller's
            // context.
            if(context.getApplicationContext() != null){
                instance = new GeofenceManager(context.getApplicationContext());
            }else{
                instance = new GeofenceManager(context);
            }
        }
        return instance;
    }

    public GeofenceManager(Context context){
        this.context = context;
        client = LocationServices.getGeofencingClient(context);
    }

    /** Returns the newer of the network and GPS last known locations, or null without location permission. */
    public static Location getLastKnownLocation(Context context){
         // Returns null only on API 23 and above when neither fine nor coarse permission is
         // granted; either one suffices.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location l = null;
        Location gpsLocation = null;
        Location networkLocation = null;
        // A disabled provider leaves its location null, which then counts as time 0 below.
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        long gpsLocationTime = 0;
        if (null != gpsLocation) {
            gpsLocationTime = getTimeOrZero(gpsLocation);
        }

        long netLocationTime = 0;
        if (null != networkLocation) {
            netLocationTime = getTimeOrZero(networkLocation);
        }

        // Example: GPS time 5000 and network 3000 give 2000 > 0, so GPS wins; equal times, or both
        // missing, fall to the network fix, which may be null.
        if ( 0 < gpsLocationTime - netLocationTime ) {
            l = gpsLocation;
        }
        else {
            l = networkLocation;
        }
        return l;
    }

    /**
     * Mapping null to 0 makes a missing fix lose any comparison against a real one.
     */
    public static long getTimeOrZero(Location location) {
        if (null == location) {
            return 0;
        } else {
            return location.getTime();
        }
    }

    public boolean addGeofence(Context context,String tag,double lat,double lng,float radius){
        GeofenceRequest mRequest = buildGeofence(tag,lat,lng,radius);
        GeofencingRequest.Builder mBuilder = new GeofencingRequest.Builder();
        // With an exit initial trigger, the fence fires at once if the device is already outside
        // it when added.
        mBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        mBuilder.addGeofence(mRequest.toGeofence());
        // Registration is asynchronous; true is returned immediately and the task's outcome goes
        // to onComplete.
        client.addGeofences(mBuilder.build(), createPendingIntent(context))
                .addOnCompleteListener(this);
        return true;
    }

    public void reportLocation(){
        Location currentLocation = getLastKnownLocation(context);
        // Both fixes are needed for the distance; the interval divides milliseconds by 1000, so
        // 90500 ms logs 90.
        if(null != currentLocation && null != lastLocation){
            KLog.debug("geo_event",currentLocation.toString());
            KLog.debug("geo_event", "distance = " + currentLocation.distanceTo(lastLocation) + "  interval=" + ((currentLocation.getTime() - lastLocation.getTime()) / 1000));
        }
        // Called whether or not a location was found.
        listener.onGeofenceEvent();
    }


    public void onLocationChanged(Location location) {
        lastLocation = location;
        // Old circles around the previous location are removed before the new pair is added.
        removeGeofence(context);
        addGeofence(context,"DRIVE_GEO0",lastLocation.getLatitude(), lastLocation.getLongitude(),100f);
        addGeofence(context,"DRIVE_GEO1",lastLocation.getLatitude(), lastLocation.getLongitude(),1000f);
        KLog.debug("geo_event","add google geo = " + lastLocation.getLatitude() + " , " +  lastLocation.getLongitude());
    }


    /**
     * Removes every geofence registered with this PendingIntent, both tags at once, and always
     * returns true.
     */
    public boolean removeGeofence(Context context){
        client.removeGeofences(createPendingIntent(context))
                .addOnCompleteListener(this);
        return true;
    }

    public void setListener(GeofenceListener listener){
        this.listener = listener;
    }

    @Override
    public void onComplete(Task task) {

    }

    /**
     * Callback through which reportLocation notifies the owner.
     */
    public interface GeofenceListener {
        public void onGeofenceEvent();
    }


}

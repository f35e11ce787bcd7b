/*
 * Drives foreground, map-facing tracking through one app-wide fused locator with one-second
 * high-accuracy updates. Each accepted fix goes through a stationary filter that averages nearby
 * fixes, is stored as the last location, and reaches the listener at most about once every 9
 * seconds. A main-thread handler checks every 10 seconds whether the map is open with the app in
 * the foreground, and stops the locator after more than 30 seconds without activity. openMap,
 * resumeUpdates, startForegroundLocate and onRealtime each mark activity and start the locator;
 * closeMap only clears the flag and leaves stopping to the timeout.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import app.location.AndroidLocationHelper;
import app.location.FusedLocationHelper;
import app.location.LocationReceiver;
import app.log.AppEnvironment;
import app.log.KLog;
import app.util.DateUtils2;

import com.google.android.gms.location.LocationRequest;
import com.cydalin.geo.core.LocationHelper;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.drive.wifi.StillLocationHelp;
import com.cydalin.geo.core.network.bean.RealtimeBean;

public class ForegroundLocationHelper {
    private static ForegroundLocationHelper instance;
    private final Context context;
    private final FusedLocationHelper locator;
    private Location lastLocation;
    private LocationReceiver listener;
    private boolean openMap = false;
    /**
     * Last moment a caller or the timeout check saw activity; stopIfIdle measures idle time from
     * it.
     */
    private long lastActiveTime = 0;
    /**
     * Wall-clock time of the last fix sent to the listener; starting at 0 lets the first accepted
     * fix through at once.
     */
    private long lastFixTime = 0;
    /**
     * Running average of the current cluster of nearby fixes; it is reset whenever a fix lands 10
     * metres or more away.
     */
    private LocationStats stats = new LocationStats();

    private ForegroundLocationHelper() {
        this.context = AppEnvironment.getContext();

        locator = new FusedLocationHelper(context, new LocationReceiver() {
            @Override
            public void onLocationFound(Location location) {
                KLog.verbose("Location_Help_Foreground", location.toString());
            }

            @Override
            public void onLocationChanged(Location location) {
                // Fixes with an accuracy radius above 50 metres are dropped before any state
                // changes, so they neither move the average nor reach the listener.
                if (location.getAccuracy() > 50) {
                    return;
                }

                StillLocationHelp.INSTANCE.onLocationUpdate(context, location);
                long times = System.currentTimeMillis() - lastFixTime;

                // The first accepted fix seeds the cluster with count 1. Below, that same fix is
                // averaged with itself at distance 0, which leaves the point unchanged and raises
                // count to 2.
                if (stats.count == 0) {
                    stats.count++;
                    stats.latitude = location.getLatitude();
                    stats.longitude = location.getLongitude();
                    stats.startTime = location.getTime();
                    stats.duration = 0L;
                }

                Location lastLocation = new Location("");
                lastLocation.setLatitude(stats.latitude);
                lastLocation.setLongitude(stats.longitude);
                float distance = lastLocation.distanceTo(location);
                // Average nearby fixes; after 30s in place, report the averaged point as stationary
                if (distance < 10) {
                    // Incremental mean: with count 2 and a stored latitude of 10.0000, a fix at
                    // 10.0003 gives (2*10.0000 + 10.0003)/3 = 10.0001.
                    stats.latitude = (stats.count * stats.latitude + location.getLatitude()) / (stats.count + 1);
                    stats.longitude = (stats.count * stats.longitude + location.getLongitude()) / (stats.count + 1);
                    stats.count++;
                    stats.duration = location.getTime() - stats.startTime;
                    KLog.verbose("Location_Help_Foreground", String.format("distance=%s speed=%.1f %s", distance, location.getSpeed(), stats.duration) + " time=" + DateUtils2.formatFullTime(location.getTime()));

                    // After more than 30 seconds inside the cluster, the fix itself is overwritten
                    // with the averaged point and zero speed, so both lastLocation and the
                    // listener get the smoothed position.
                    if (stats.duration > 30000) {
                        location.setSpeed(0f);
                        location.setLatitude(stats.latitude);
                        location.setLongitude(stats.longitude);
                    }
                } else {
                    // A jump of 10 metres or more starts a new cluster at this fix with count 1.
                    stats.count = 1;
                    stats.latitude = location.getLatitude();
                    stats.longitude = location.getLongitude();
                    stats.startTime = location.getTime();
                    stats.duration = 0L;
                }

                ForegroundLocationHelper.this.lastLocation = location;

                // Wall-clock throttle. A fix 5 seconds after the last delivered one is stored but
                // not forwarded, while one 10 seconds after is forwarded; Math.abs also lets a fix
                // through after the clock is set backwards.
                if (Math.abs(times) > 9000) {
                    lastFixTime = System.currentTimeMillis();
                    if (listener != null) {
                        listener.onLocationChanged(location);
                    }
                }

                String realProvider = LocationHelper.INSTANCE.resolveProvider(context, location);
                // The provider is rewritten on the same object already stored in lastLocation and
                // passed to the listener.
                location.setProvider(realProvider);
                KLog.verbose("Location_Help_Foreground", String.valueOf(Math.abs(times) > 9000) + " distance=" + distance + String.format(" speed=%.1f", location.getSpeed()) + " time=" + DateUtils2.formatFullTime(location.getTime()) + " " + location.toString());
            }
        });

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locator.setLocationRequest(locationRequest);
    }

    public static synchronized ForegroundLocationHelper getInstance() {
        if (instance == null) {
            instance = new ForegroundLocationHelper();
        }
        return instance;
    }

    private PowerManager.WakeLock wakeLock = null;

    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
            KLog.info("Location_Help_Foreground", "releaseWakeLock ");
        }
    }

    /**
     * Starts the locator if needed and restarts the 10-second timeout chain, so at most one
     * timeout check stays pending.
     */
    private void startLocationUpdates() {
        KLog.debug("Location_Help_Foreground", "startLocationUpdates isOpenMap=" + openMap + " " + locator.isStarted());

        if (!locator.isStarted()) {
            locator.startLocation();
        }

        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * Stops the locator and releases any wake lock once more than 30 seconds have passed since
     * lastActiveTime; Math.abs makes a backwards clock jump count as elapsed time.
     */
    private void stopIfIdle() {
        long interval = Math.abs(System.currentTimeMillis() - lastActiveTime);
        if (interval > 30000) {
            KLog.debug("Location_Help_Foreground", "stopLocationUpdates");
            if (locator.isStarted()) {
                locator.stopLocation();
            }
            releaseWakeLock();
        }
    }


    /**
     * Runs every 10 seconds while the locator is started, and counts an open map with the app in
     * the foreground as activity. Example: if closeMap is called about 1 second after openMap, the
     * locator stays on through the checks at 10, 20 and 30 seconds, and the check at about 40
     * seconds stops it.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isActive = isOpenMap() && MainApplication.isInForeground();
            if (isActive) {
                lastActiveTime = System.currentTimeMillis();
            }
            stopIfIdle();

            // Reposts only while the locator runs, so the chain ends once stopIfIdle has stopped
            // it.
            if (locator.isStarted()) {
                handler.postDelayed(timeoutRunnable, 10000);
            }
        }
    };

    /**
     * Bound to the main looper, so the timeout checks and the last-known delivery run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Location getLastLocation() {
        return lastLocation;
    }

    public void onStart() {
    }

    public void closeMap() {
        openMap = false;
    }

    public void resumeUpdates() {
        if (openMap) {
            lastActiveTime = System.currentTimeMillis();
            startLocationUpdates();
        }
    }

    public void openMap() {
        openMap = true;
        lastActiveTime = System.currentTimeMillis();
        startLocationUpdates();
    }

    /**
     * Besides starting updates, schedules a one-off delivery of the best last-known location 10
     * seconds later, whether or not a fix has arrived by then.
     */
    public void startForegroundLocate() {
        lastActiveTime = System.currentTimeMillis();
        handler.removeCallbacks(lastKnownRunnable);
        handler.postDelayed(lastKnownRunnable, 10000);
        startLocationUpdates();
    }

    private boolean isOpenMap() {
        return openMap;
    }


    private final Runnable lastKnownRunnable = new Runnable() {
        @Override
        public void run() {
            Location lastKnownLocation = AndroidLocationHelper.getBestLastKnownLocation(context);
            if (lastKnownLocation != null) {
                KLog.debug("Location_Help_Foreground", "time=" + DateUtils2.formatDateTimeFull(lastKnownLocation.getTime()) + " " + lastKnownLocation.toString());
                listener.onLocationChanged(lastKnownLocation);
            }
        }
    };

    public void onRealtime(RealtimeBean realtimeBean) {
        // Only a view_interval strictly between 0 and 30000 counts as activity; 0, negative or
        // larger values leave the tracking state untouched.
        if (realtimeBean.view_interval > 0 && realtimeBean.view_interval < 30000) {
            lastActiveTime = System.currentTimeMillis();
            startLocationUpdates();
        }
    }

    public void setListener(LocationReceiver listener) {
        this.listener = listener;
    }

    public static class LocationStats {
        int count = 0;
        public double latitude = 0.0;
        public double longitude = 0.0;
        public long startTime = 0L;
        public long duration = 0L;
    }
}

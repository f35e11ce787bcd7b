/*
 * Runs short location attempts in the background through one app-wide instance. Periodic work,
 * screen-on events or direct calls start a fused high-accuracy locator together with a keep-alive
 * service. The fused callback stops both once it gets a recent, accurate enough fix, then records
 * analytics. Every fix, accepted or not, is also passed on to the registered LocationReceiver. The
 * background variants hold their worker thread for a fixed wait, can run a second
 * Android-framework locator alongside, and then stop the keep-alive service.
 */
package location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import analytics.BatteryTracker;

import app.location.AndroidLocationHelper;
import app.location.FusedLocationHelper;
import app.location.LocationReceiver;
import app.log.KLog;
import app.util.BackgroundExecutor;
import app.util.DateUtils2;

import com.google.android.gms.location.LocationRequest;
import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.common.network.NetUtils;
import com.cydalin.geo.core.CircleKeyHandle;
import com.cydalin.geo.core.LocationHelper;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.PermissionCheck;
import com.cydalin.geo.core.drive.wifi.WifiLocationHelp;
import com.cydalin.geo.core.geofence.GeoFencingManager;
import com.cydalin.geo.core.location.keepalive.KeepWorker;
import com.cydalin.geo.core.location.keepalive.LocationService;
import com.cydalin.geo.ui.permission.KeepAliveFaqTool2;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmLocationHelper {
    private static AlarmLocationHelper instance;
    private FusedLocationHelper locator;
    private final Context context;
    private LocationReceiver listener;
    private WorkListener workListener;
    private volatile AndroidLocationHelper androidLocator;
    /**
     * Set at construction time, so startScreenOnLocate ignores any call made in the first two
     * minutes after the instance is created.
     */
    private long lastAlarmTime = System.currentTimeMillis();

    private AlarmLocationHelper(Context context) {
        this.context = context;
        // The fused callback decides when a background attempt has succeeded; apart from
        // stopLocate, it is the only place in this class that stops the fused locator.
        locator = new FusedLocationHelper(context, new LocationReceiver() {
            @Override
            public void onLocationFound(Location location) {
                KLog.debug("Location_Help_Alarm", "LastKnown time=" + DateUtils2.formatDateTimeFull(location.getTime()) + " " + location.toString());
                if (listener != null) {
                    listener.onLocationFound(location);
                }
            }

            @Override
            public void onLocationChanged(Location location) {

                String realProvider = LocationHelper.INSTANCE.resolveProvider(context, location);
                // Accept accurate fixes, GPS fixes, or any fix while on Wi-Fi
                boolean validAcc = location.getAccuracy() < 20 || realProvider.equals(LocationManager.GPS_PROVIDER) || NetUtils.getNetworkState(context).equals("network_wifi");
                KLog.info("Location_Help_Alarm", "validAcc=" + validAcc + " realProvider=" + realProvider + " " + NetUtils.getNetworkState(context) + " " + location.getAccuracy());

                // Age of the fix in milliseconds. Against the 300 000 ms limit, an accurate fix
                // taken 6 minutes ago counts as old, while a 12 m fix taken 1 minute ago on mobile
                // data is accepted.
                long lastLocationTimeGap = System.currentTimeMillis() - location.getTime();
                if (lastLocationTimeGap < 300 * 1000 && validAcc) {
                    // Stopping the locator and the keep-alive service here ends the attempt early;
                    // the stop that follows a background attempt's wait then finds the service
                    // already stopped.
                    locator.stopLocation();
                    LocationService.Companion.stop(context);
                    WifiLocationHelp.INSTANCE.updateWifiLocation(context, location);
                    reportStatus("LocationUpdateGetSuccess");
                } else {
                    KLog.info("Location_Help_Alarm", "old location onLocationUpdate ");
                }

                KLog.debug("Location_Help_Alarm", "LocationUpdateGetSuccess time=" + DateUtils2.formatDateTimeFull(location.getTime()) + " " + location.toString());
                // The listener receives every update, including those rejected above as old or
                // inaccurate, so any further filtering is up to it.
                if (listener != null) {
                    listener.onLocationChanged(location);
                }

            }
        });

        // High-accuracy requests every 5 seconds; the fused locator keeps this rate until a fix is
        // accepted or stopLocate is called.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locator.setLocationRequest(locationRequest);
    }

    /**
     * Sends one analytics event named by params, with a snapshot of time of day, GPS provider
     * state, network availability, screen state and app foreground state. A JSONException is only
     * logged, and the event is then not sent.
     */
    private void reportStatus(String params) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("location_time", DateUtils2.isDaytime() ? "daytime" : "night");
            jsonObject.put("gps_enable", networkEnabled);
            jsonObject.put("net_enable", NetUtils.isNetworkAvailable(context));
            jsonObject.put("screen_on", isScreenOn);
            jsonObject.put("is_foreground", MainApplication.isInForeground());

            AnalyticsTracker.getInstance().trackEvent(params, jsonObject);
        } catch (JSONException e) {
            KLog.error(e.getLocalizedMessage());
        }
    }

    /**
     * Refreshes geofences and circle data, re-checks permissions and records battery state; it
     * runs at the end of each work event and stops no service itself.
     */
    private void stopServices() {
        GeoFencingManager.INSTANCE.refreshGeofenceList();
        CircleKeyHandle.INSTANCE.refreshCircleData();
        PermissionCheck.INSTANCE.checkPermission(context);
        BatteryTracker.INSTANCE.trackBattery(context);
    }

    private String getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        // Percentage from the sticky battery broadcast, using integer division: level 45 of scale
        // 100 gives "45", and level 3 of scale 4 gives "75". Returns "error" when no sticky intent
        // is available.
        return batteryStatus != null ? Integer.toString(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) : "error";
    }

    /**
     * Lazily creates the single instance; the context from the first call is kept in the static
     * instance, and contexts passed later are ignored.
     */
    public static synchronized AlarmLocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmLocationHelper(context);
        }
        return instance;
    }

    /**
     * Blocks the calling thread for 30 seconds while the fused locator runs, then stops the
     * keep-alive service. The Android-framework locator is added only when the fused locator was
     * already running before this call, and only that helper is stopped afterwards; stopping the
     * fused locator is left to its callback.
     */
    private void tryOneLocation() {
        reportStatus("LocationUpdate");
        LocationService.Companion.start(context);
        boolean startLocationUpdates = locator.isStarted();
        KLog.debug("Location_Help_Alarm", "onTryOneLocation startLocationUpdates=" + locator.isStarted());
        AndroidLocationHelper androidHelper = null;
        if (startLocationUpdates) {
            locateAndroid();
            // Captured right away, so a later locateAndroid call that replaces androidLocator does
            // not change which helper this attempt stops.
            androidHelper = androidLocator;
        }
        locator.startLocation();
        try {
            Thread.sleep(30 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (androidHelper != null) {
            androidHelper.stopLocationUpdates();
        }
        stopKeepService();
    }

    /**
     * Lighter attempt for screen-on events: it waits 20 seconds only when the fused locator was
     * idle before this call, and otherwise stops the keep-alive service right away.
     */
    private void tryOneLocationScreenOn() {
        reportStatus("LocationUpdate");
        LocationService.Companion.start(context);
        boolean startLocationUpdates = locator.isStarted();
        KLog.debug("Location_Help_Alarm", "onTryOneLocationScreenOn startLocationUpdates=" + startLocationUpdates);
        locator.startLocation();
        if (!startLocationUpdates) {
            try {
                Thread.sleep(20 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        stopKeepService();
    }

    private void stopKeepService() {
        LocationService.Companion.stop(context);
    }

    /**
     * Replaces any running Android-framework helper with a new one, stopping the previous one
     * first. The new helper's callback stops it after its first changed location, so it is
     * one-shot; last-known fixes are forwarded without stopping it.
     */
    private void locateAndroid() {
        AndroidLocationHelper previous = androidLocator;
        if (previous != null) {
            previous.stopLocationUpdates();
        }
        AndroidLocationHelper locationHelper = new AndroidLocationHelper(context);
        androidLocator = locationHelper;
        locationHelper.setCallback(new LocationReceiver() {
            @Override
            public void onLocationFound(Location location) {
                KLog.debug("Location_Help_Alarm", "AndroidLocationHelper LastKnown time=" + DateUtils2.formatDateTimeFull(location.getTime()) + " " + location.toString());
                if (listener != null) {
                    listener.onLocationFound(location);
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                locationHelper.stopLocationUpdates();
                KLog.debug("Location_Help_Alarm", "AndroidLocationHelper LocationUpdateGetSuccess time=" + DateUtils2.formatDateTimeFull(location.getTime()) + " " + location.toString());
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
        locationHelper.startLocationUpdates();
    }

    /**
     * Cancels all work in the app's WorkManager, not only the request tagged by startAlarm.
     */
    public void cancelWork() {
        WorkManager.getInstance(context).cancelAllWork();
    }


    public void stopUpdates() {
        locator.checkLocationSettings();
    }

    /**
     * Stops the fused locator and the keep-alive service at once, then hands the best last-known
     * location, if there is one, to the listener as a changed location.
     */
    public void stopLocate() {
        locator.stopLocation();
        LocationService.Companion.stop(context);
        Location lastKnownLocation = AndroidLocationHelper.getBestLastKnownLocation(context);
        if (lastKnownLocation != null) {
            listener.onLocationChanged(lastKnownLocation);
        }
    }

    public void startLocate() {
        BackgroundExecutor.runInBackground(this::tryOneLocation);
    }

    /**
     * Throttled to one attempt per 2 minutes. With lastAlarmTime at 0:00, a call at 1:59 does
     * nothing, while a call at 2:01 runs and moves lastAlarmTime to 2:01.
     */
    public void startScreenOnLocate() {
        if (System.currentTimeMillis() - lastAlarmTime > 2 * 60 * 1000) {
            lastAlarmTime = System.currentTimeMillis();
            BackgroundExecutor.runInBackground(this::tryOneLocationScreenOn);
        }
    }

    /**
     * Called for each periodic work event, and notifies workListener first. It neither waits nor
     * stops anything itself: it starts the keep-alive service and the fused locator and relies on
     * the fused callback to stop both once a fix is accepted.
     */
    public void onWorkEvent() {
        if (workListener != null) {
            workListener.onEvent();
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        KLog.info("Location_Help_Alarm", "LocationUpdate onWorkEvent net=" + NetUtils.isNetworkAvailable(context) + " enableNet=" + networkEnabled + " enableGps=" + gpsEnabled + " screenOn=" + isScreenOn);

        reportStatus("LocationUpdate");
        KeepAliveFaqTool2.INSTANCE.recordShowTime(context);

        LocationService.Companion.start(context);
        KLog.debug("Location_Help_Alarm", "startLocationUpdates=" + locator.isStarted() + " battery=" + getBatteryLevel());
        locator.startLocation();

        stopServices();
    }

    public void setLocationListener(LocationReceiver listener) {
        this.listener = listener;
    }

    public void setWorkListener(WorkListener workListener) {
        this.workListener = workListener;
    }

    /**
     * Enqueues a periodic KeepWorker request every 15 minutes, the shortest period WorkManager
     * allows; each call enqueues a further request rather than replacing an earlier one.
     */
    public void startAlarm() {
        KLog.info("Location_Help_Alarm", "startAlarm");
        PeriodicWorkRequest locationRequest =
                new PeriodicWorkRequest.Builder(KeepWorker.class, 15, TimeUnit.MINUTES)
                        .addTag("KeepWorkRequest")
                        .build();

        WorkManager.getInstance(context).enqueue(locationRequest);
    }


    /**
     * Notified at the start of each onWorkEvent, before any location work begins.
     */
    public interface WorkListener {
        void onEvent();
    }
}

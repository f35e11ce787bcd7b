/*
 * Merges two activity sources into one listener stream and remembers the latest mode. The first
 * registerListener call wires up both sources. The first is a local-broadcast receiver for
 * "activity_intent", whose JSON payload is mapped through toMode and reported as exact. The second
 * is the detector's callback, which is throttled per mode and reported as inexact. Both paths end
 * in notifyListeners, which updates currentActivity before calling the listeners. setDriving and
 * requestUpdates set the Play services polling interval through a PendingIntent aimed at
 * DetectedActivityIntentService.
 */
package app.recognition;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.sample.activityrecognition.services.DetectedActivityIntentService;
import com.cydalin.geo.core.drive.recognition.ActivityMode;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import activity.ActivityDetector;
import app.log.KLog;

/**
 * Joins Play services activity recognition (exact results, delivered through
 * DetectedActivityIntentService's local broadcast) and the app's own accelerometer ActivityDetector
 * (inexact results) into one stream for the registered listeners.
 */
public class ActivityRecognizer {
    private static final String TAG = "drive_recognize";
    /** The own detector repeats an unchanged mode at most this often. */
    private static final long SELF_REPEAT_MS = 15 * 1000;
    private final Context context;
    /**
     * Copy-on-write, so notifyListeners can iterate while registerListener adds from another
     * thread without a ConcurrentModificationException.
     */
    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();
    private final ActivityDetector detector;
    private ActivityMode currentActivity;
    /**
     * Throttle state for the detector path only; exact results neither read nor update it.
     */
    private ActivityMode lastSelfMode;
    private long lastSelfTime;
    private boolean driving = false;
    /**
     * Keeps the receiver, the Play services request and the detector from being wired a second
     * time by later listeners.
     */
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only entry 0's "type" is used. Malformed JSON, a missing extra or a missing key
                // throws into the catch below, so a bad broadcast is logged rather than crashing
                // the receiver.
                JSONArray array = new JSONArray(intent.getStringExtra("activity"));
                // An empty array reports nothing and leaves currentActivity unchanged.
                if (array.length() > 0) {
                    notifyListeners(toMode(array.getJSONObject(0).getInt("type")), true);
                }
            } catch (Exception e) {
                KLog.error(TAG, "activity result " + e);
            }
        }
    };

    public ActivityRecognizer(Context context) {
        // Prefers the application context, so this long-lived object does not keep a screen's
        // context alive; falls back to the given one when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        detector = new ActivityDetector(this.context);
    }

    /** The last mode from either source, or null before the first one. */
    public ActivityMode getCurrentActivity() {
        return currentActivity;
    }

    /** The first listener starts both sources. */
    public synchronized void registerListener(ActivityListener listener) {
        // The listener is added before the sources start, so the first listener receives the first
        // result.
        listeners.add(listener);
        if (!started) {
            started = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("activity_intent"));
            requestUpdates();
            detector.start(context, new ActivityListener() {
                @Override
                public void onActivityChanged(ActivityMode mode, boolean exact) {
                    long now = System.currentTimeMillis();
                    // Example: STILL at 0 s is reported, STILL at 10 s is dropped, STILL at 16 s
                    // is reported again, and ON_FOOT at 17 s is reported at once because the mode
                    // changed.
                    if (mode != lastSelfMode || now - lastSelfTime > SELF_REPEAT_MS) {
                        lastSelfMode = mode;
                        lastSelfTime = now;
                        notifyListeners(mode, false);
                    }
                }
            });
        }
    }

    /** While driving, Play services is asked every 5 s instead of every 15 s. */
    public void setDriving(boolean driving) {
        // Resubscribes only on a real change, so repeated calls with the same value make no new
        // request.
        if (this.driving != driving) {
            this.driving = driving;
            requestUpdates();
        }
    }

    /** (Re)subscribes to Play services updates; does nothing without ACTIVITY_RECOGNITION. */
    public void requestUpdates() {
        // Below Android Q activity recognition needs no runtime permission, so the check is
        // skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            KLog.info(TAG, "no ACTIVITY_RECOGNITION permission");
            return;
        }
        // The same request code and FLAG_UPDATE_CURRENT give back the same PendingIntent, so a new
        // request replaces the old interval instead of adding a second subscription. FLAG_MUTABLE
        // lets Play services add its result extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1,
                new Intent(context, DetectedActivityIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        new ActivityRecognitionClient(context).requestActivityUpdates(driving ? 5000 : 15000, pendingIntent);
    }

    private void notifyListeners(ActivityMode mode, boolean exact) {
        // Set before the listeners run, so a listener calling getCurrentActivity sees the new
        // mode.
        currentActivity = mode;
        for (ActivityListener listener : listeners) {
            listener.onActivityChanged(mode, exact);
        }
    }

    private static ActivityMode toMode(int type) {
        // ON_FOOT, WALKING and RUNNING collapse into ON_FOOT; every unlisted type, such as
        // TILTING, becomes UNKNOWN.
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityMode.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ActivityMode.BICYCLE;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                return ActivityMode.ON_FOOT;
            case DetectedActivity.STILL:
                return ActivityMode.STILL;
            default:
                return ActivityMode.UNKNOWN;
        }
    }
}

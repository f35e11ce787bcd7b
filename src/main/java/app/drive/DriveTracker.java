/*
 * Decides when a trip starts and ends from activity-recognition callbacks and location fixes, then
 * hands each finished trip to background analysis. Fixes queue on a single-thread executor into
 * processLocation, and recognizer reports arrive through the listener registered in
 * startActivityRecognition. Both feed markDriveActivity, which refreshes the last-movement time
 * and starts a trip, and checkStopDrive, which ends a trip after enough idle time. Starting and
 * stopping hold a partial wake lock, reset counters and notify the DriveListener. When a trip
 * longer than three minutes stops, its window and activities go to an analyzer on a separate
 * one-thread executor, after which the listener receives onRecordDone.
 */
package app.drive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import app.recognition.ActivityListener;
import app.recognition.ActivityRecognizer;

import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.core.drive.bean.ActivityBean;
import com.cydalin.geo.core.drive.recognition.ActivityMode;

import analytics.RecordCounter;
import app.log.KLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveTracker {
    private static final String TAG_DRIVE_HELP = "drive_help";
    /**
     * Idle time after the last movement that ends a trip when a fix is recent; the 10-minute limit
     * ends a trip regardless.
     */
    private static final long OVERFLOW_TIME_5m = 5 * 60 * 1000L;
    private static final long OVERFLOW_TIME_10m = 10 * 60 * 1000L;
    /**
     * Trip age after which checkStopDrive compares the still and moving activity counts.
     */
    private static final long CHECK_START_TIME_30S = 30 * 1000L;
    /**
     * Fixes whose accuracy radius in metres is this value or more are ignored by the
     * accuracy-gated checks in processLocation.
     */
    private static final int MAX_ALLOW_ACCURACY = 200;
    /**
     * Speed in metres per second above which a GPS fix starts a trip when none is running.
     */
    private static final int WALKING_AVERAGE_SPEED = 2;
    /**
     * Speed in metres per second above which a GPS fix counts as movement during a trip.
     */
    private static final float AVERAGE_SPEED = 3;
    private Context context;
    private boolean driving = false;
    public DriveListener listener;

    /**
     * A single worker with an unbounded queue, so fixes are processed one at a time in arrival
     * order.
     */
    private ExecutorService locationExecutor = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * At most one thread with an unbounded queue, so record jobs run one after another; an idle
     * thread ends after 60 ms.
     */
    private ExecutorService recordExecutor = new ThreadPoolExecutor(0, 1, 60,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    private PowerManager.WakeLock wakeLock;
    /**
     * Holds -1 whenever no trip is running.
     */
    private long lastDriveTime = -1; // 上次驾车时间
    /**
     * First idle moment noticed more than 5 s after lastDriveTime. Every markDriveActivity call
     * clears it to -1, and it becomes the end of the recorded window.
     */
    private long stopTime = -1; // 开始停留时间
    /**
     * Set once per trip and reset to -1 by stopDrive.
     */
    private long startTime = -1;
    /**
     * Highest GPS speed seen during the trip; stopDrive resets it to -1.
     */
    private float topSpeed;
    /**
     * Also stamped by one-off location requests, which keeps those requests at least two minutes
     * apart.
     */
    private long lastLocationTime = -1; // 上次定位时间
    private Location lastLocation = null;
    /**
     * Consecutive inexact vehicle or on-foot callbacks; two in a row count as movement.
     */
    private int vehicleCount = 0;
    /**
     * Exact moving and exact non-moving callbacks counted during the current trip; startDrive
     * zeroes both counts.
     */
    private int moveCount = 0;
    private int stillCount = 0;
    /**
     * Reference fix for the 500-metre displacement check that can start a trip.
     */
    private Location anchorLocation = null;


    /**
     * Set once any GPS fix is seen; nothing in this class clears it.
     */
    boolean hasGps = false;
    /**
     * Exact activities collected during a trip. The list is synchronized because the record job on
     * recordExecutor removes entries while callbacks may still add them.
     */
    private List activityList = Collections.synchronizedList(new LinkedList());

    public DriveTracker(Context context) {
        this.context = context;
        recognizer = new ActivityRecognizer(context);

    }

    private ActivityRecognizer recognizer;

    public ActivityRecognizer getRecognizer() {
        return recognizer;
    }

    /**
     * True when the last fix's timestamp lies within five minutes of now, in either direction.
     */
    public boolean hasRecentLocation() {
        return this.lastLocation != null && Math.abs(System.currentTimeMillis() - this.lastLocation.getTime()) < 5 * 60 * 1000;
    }


    /**
     * Prefers the newest exact activity from this trip's list and falls back to
     * ActivityModeTracker only when that list is empty. An entry older than 30 seconds yields
     * UNKNOWN, with no fallback. IN_VEHICLE is reported as BICYCLE when topSpeed is below 7;
     * topSpeed only rises during a trip, so outside one this is always the case.
     */
    public ActivityMode getCurrentActivity() {
        List<ActivityBean> activityBeans = ActivityModeTracker.INSTANCE.getActivities();
        ActivityMode mode = ActivityMode.UNKNOWN;
        if (!activityList.isEmpty()) {
            ActivityBean activityBean = (ActivityBean) activityList.get(activityList.size() - 1);
            if (Math.abs(System.currentTimeMillis() - activityBean.time) < 30 * 1000) {
                mode = activityBean.activityMode;
            }
        } else if (!activityBeans.isEmpty()) {
            ActivityBean activityBean = activityBeans.get(activityBeans.size() - 1);
            if (Math.abs(System.currentTimeMillis() - activityBean.time) < 30 * 1000) {
                mode = activityBean.activityMode;
            }
        }

        if (mode == ActivityMode.IN_VEHICLE && topSpeed < 7) mode = ActivityMode.BICYCLE;
        return mode;
    }

    /**
     * Work runs on locationExecutor, and the time passed to processLocation is taken when the task
     * runs, not when the fix arrived.
     */
    public void updateLocation(Location location) {
        locationExecutor.execute(new Runnable() {
                                     @Override
                                     public void run() {
                                         ActivityModeTracker.INSTANCE.setLastLocation(location);
                                         LocationRecorder.getInstance().recordLocation(location, context);
                                         KLog.debug(TAG_DRIVE_HELP, "location.getSpeed()=" + location.getSpeed() + "  time " + DriveLocationUtils.formatTime(location.getTime()) + " " + location.getProvider() + "  hcc=" + location.getAccuracy());
                                         processLocation(location, System.currentTimeMillis());

                                     }
                                 }

        );

    }

    /**
     * Only one lock is held at a time; a call made while one exists does nothing.
     */
    private void acquireWakeLock(Context context) {
        if (this.wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            this.wakeLock.acquire();
            KLog.info(TAG_DRIVE_HELP, "acquireWakeLock ");
        }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver and returns a percentage
     * string, or "error" when no broadcast is available. Example: level 45 on a scale of 50 gives
     * "90".
     */
    private String getBatteryLevel() {
        String battery;
        IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = context.registerReceiver(null, batteryIntent);
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            battery = Integer.toString(level * 100 / scale);
        } else {
            battery = "error";
        }


        return battery;
    }

    /**
     * 设置监听器
     *
     * @param listener
     */
    public void setListener(DriveListener listener) {
        this.listener = listener;
    }

    /**
     * 开始运动识别
     */
    public void startActivityRecognition() {
        // Turns activity reports into trip evidence. Non-STILL reports trigger a one-off location
        // request at most every two minutes, and exact moving reports start or extend a trip and
        // are logged to activityList. Other exact reports are logged only during a trip, while
        // inexact reports go to ActivityModeTracker, where two consecutive moving ones count as
        // movement. Every callback ends with a stop check.
        recognizer.registerListener(new ActivityListener() {
            @Override
            public void onActivityChanged(ActivityMode mode, boolean exact) {
                KLog.debug(TAG_DRIVE_HELP, "mode=" + mode + " exact=" + exact);
                if (listener != null) {
                    listener.onActivityChanged(mode, exact);
                }
                RecordCounter.INSTANCE.countActivity(mode, exact);
                if (mode != ActivityMode.STILL
                        && System.currentTimeMillis() - lastLocationTime > 2 * 60 * 1000) {
                    // Stamping the time before the request stops further callbacks within two
                    // minutes from asking again.
                    lastLocationTime = System.currentTimeMillis();
                    requestLocationOnce();
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("activity_exact", exact);
                    jsonObject.put("activity_mode", mode.name());
                    AnalyticsTracker.getInstance().trackEvent("DriveActivity", jsonObject);
                } catch (JSONException e) {
                    KLog.error(e.getLocalizedMessage());
                }

                if (exact) {
                    if (mode == ActivityMode.IN_VEHICLE || mode == ActivityMode.BICYCLE
                            || mode == ActivityMode.ON_FOOT) {
                        // markDriveActivity runs before the entry is added because starting a trip
                        // clears activityList; this order keeps the starting activity as the first
                        // entry.
                        markDriveActivity(true, System.currentTimeMillis());
                        vehicleCount = 0;
                        activityList.add(new ActivityBean(mode, System.currentTimeMillis()));
                        moveCount++;
                    } else {
                        if (DriveTracker.this.driving) {
                            activityList.add(new ActivityBean(mode, System.currentTimeMillis()));
                            stillCount++;
                        }
                    }
                } else {
                    ActivityModeTracker.INSTANCE.onActivityChanged(mode, exact);
                    if (mode == ActivityMode.IN_VEHICLE || mode == ActivityMode.ON_FOOT) {
                        // Exact moving reports and inexact STILL reports reset the run, while
                        // other inexact modes neither add to it nor reset it. Example: inexact
                        // IN_VEHICLE, then BICYCLE, then ON_FOOT reaches 2 and fires.
                        vehicleCount++;
                        if (vehicleCount == 2) {
                            vehicleCount = 0;
                            markDriveActivity(true, System.currentTimeMillis());

                        }
                    } else if (mode == ActivityMode.STILL) {
                        vehicleCount = 0;
                    }
                }
                checkStopDrive(System.currentTimeMillis());

            }
        });
    }


    /**
     * 启动驾车开始
     * @param forced
     * @param time
     */
    private synchronized void markDriveActivity(boolean forced, long time) {
        // Every shown caller passes forced as true. Each call therefore sets lastDriveTime to the
        // given time and clears stopTime, while only the first call of a trip sets startTime. It
        // then starts the trip if none is running.
        if (this.lastDriveTime == -1 || forced) {
            this.lastDriveTime = time;
            this.stopTime = -1;
        }
        if (forced && this.startTime == -1) {
            this.startTime = time;
        }
        startDrive();
    }


    /**
     * Acts only during a trip. It stamps stopTime on the first check more than 5 s after the last
     * movement. It then ends the trip after 5 idle minutes when a fix from the last 5 minutes
     * exists, or after 10 idle minutes in any case. Example: last movement at minute 20 with no
     * recent fix ends the trip at the first check after minute 30.
     */
    public synchronized void checkStopDrive(long time) {
        if (this.driving) {
            if (time - lastDriveTime > (5 * 1000) && this.stopTime == -1) {
                this.stopTime = time;
            }
            KLog.info(TAG_DRIVE_HELP, "checkStopDrive ============= mStopDriveTime="
                    + DriveLocationUtils.formatTime(stopTime) + " time="
                    + DriveLocationUtils.formatTime(time) + "  sysTime=" + DriveLocationUtils.formatTime(System.currentTimeMillis())
                    + " mLastDriveTime=" + DriveLocationUtils.formatTime(lastDriveTime) + " mStartDriveTime="
                    + DriveLocationUtils.formatTime(startTime) + " mMaxSpeed=" + topSpeed);

            if (((time - this.lastDriveTime) > OVERFLOW_TIME_5m &&
                    hasRecentLocation()) || time - lastDriveTime > OVERFLOW_TIME_10m) {
                KLog.info(TAG_DRIVE_HELP, "OVERFLOW_TIME_5m");
                stopDrive();
            } else {
                // Once the trip is more than 30 seconds old, more still than moving exact reports
                // end it, but only if no GPS fix has ever been seen; the low-speed branch below
                // only logs.
                if (time - this.startTime > CHECK_START_TIME_30S) {
                    KLog.info(TAG_DRIVE_HELP, "CHECK_START_TIME_30S =" + moveCount + " still=" + stillCount + " hasGps=" + hasGps);
                    if (this.stillCount > this.moveCount) {//停止动作大于 运动动作 并且没有定位
                        if (!hasGps) {
                            KLog.info(TAG_DRIVE_HELP, "CHECK_START_TIME_30s activity error move=" + moveCount + " still=" + stillCount);
                            stopDrive();
                        }
                    }
                    if (this.topSpeed < WALKING_AVERAGE_SPEED) {
                        KLog.info(TAG_DRIVE_HELP, "CHECK_START_TIME_30s");
                    }
                }
            }
        }
    }

    /**
     * Only the first call of a trip does anything: it clears the activity list, resets
     * ActivityModeTracker and the counts, takes the wake lock and notifies the listener. The
     * recognizer is told about driving only when a listener is set.
     */
    private void startDrive() {
        if (!this.driving) {
            activityList.clear();
            ActivityModeTracker.INSTANCE.reset();
            moveCount = 0;
            stillCount = 0;
            driving = true;
            acquireWakeLock(context);
            KLog.info(TAG_DRIVE_HELP, "start drive ============= battery=" + getBatteryLevel());
            if (listener != null) {
                this.listener.onDriveStart();
                recognizer.setDriving(driving);
            }
        }

    }

    /**
     * Releases the wake lock, notifies the listener and reports counts, top speed and duration to
     * analytics. It queues analysis only when stopTime is more than 3 minutes after startTime.
     * stopTime marks the first idle moment, so the window ends when movement stopped, not when the
     * stop was declared. Example: a start at minute 0, last movement at 20 and stop at 26 records
     * minutes 0 to 20. If stopTime is still -1, the difference is negative and nothing is queued.
     */
    private void stopDrive() {
        releaseWakeLock();
        KLog.info(TAG_DRIVE_HELP, "stop drive ============= mStartTime= " + startTime + " mStopTime=" + stopTime
                + " mMaxSpeed=" + topSpeed + " battery=" + getBatteryLevel());
        this.driving = false;
        if (listener != null) {
            listener.onDriveStop();
            recognizer.setDriving(driving);
        }
        try {
            int googleCount = activityList.size();
            int selfCount = ActivityModeTracker.INSTANCE.getActivities().size();
            long dt = (stopTime - startTime) / 1000;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityGoogleCount", googleCount);
            jsonObject.put("activitySelfCount", selfCount);
            jsonObject.put("top_speed", topSpeed);
            jsonObject.put("drive_time", dt);
            AnalyticsTracker.getInstance().trackEvent("EventRecordEnd", jsonObject);
        } catch (JSONException e) {
            KLog.error(e.getLocalizedMessage());
        }
        if (stopTime - startTime > 3 * 60 * 1000) {
            KLog.info(TAG_DRIVE_HELP, "============= record drive " + DriveLocationUtils.formatTime(startTime) + "~" + DriveLocationUtils.formatTime(stopTime) + " " + startTime + "-" + stopTime);
            // Copies the window and activities so that neither the field resets below nor a new
            // trip affects the queued job.
            final long startTime = this.startTime;
            final long stopTime = this.stopTime;
            final List driveActivities = new LinkedList(activityList);
            recordExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    // Prefers this trip's exact activities merged by ActivityModeTracker, then the
                    // tracker's own activities, and finally speed-based detection over the time
                    // window.
                    if (!driveActivities.isEmpty()) {
                        BehaviorAnalyzer behaviorAnalyzer = new BehaviorAnalyzer(context);
                        behaviorAnalyzer.analyzeBehavior(startTime, stopTime, ActivityModeTracker.INSTANCE.mergeActivities(driveActivities));
                    } else if (!ActivityModeTracker.INSTANCE.getActivities().isEmpty()) {
                        List<ActivityBean> activityList = ActivityModeTracker.INSTANCE.getActivities();
                        BehaviorAnalyzer behaviorAnalyzer = new BehaviorAnalyzer(context);
                        behaviorAnalyzer.analyzeBehavior(startTime, stopTime, activityList);
                    } else {
                        DriveBehaviorDetector behaviorDetector = new DriveBehaviorDetector(context);
                        behaviorDetector.detectBehaviors(startTime, stopTime);
                        KLog.info(TAG_DRIVE_HELP, "============= record " + "SpeedActivityBehavior");
                    }
                    // Removes only the copied entries and leaves any added since the copy; this
                    // names the shared field, not the block-local list above.
                    activityList.removeAll(driveActivities);
                    KLog.info(TAG_DRIVE_HELP, "============= record drive end");
                    ActivityModeTracker.INSTANCE.resetState();
                    if (listener != null) {
                        listener.onRecordDone();
                    }
                }
            });
        }

        // stopTime is left as it is; the next markDriveActivity call clears it.
        this.lastDriveTime = -1;
        this.startTime = -1;
        this.topSpeed = -1;
    }

    /**
     * Fixes more accurate than 200 m update lastLocation and the anchor, and they can start a trip
     * in two ways. One is a slow GPS fix more than two minutes after the previous accurate fix
     * whose average speed over that gap exceeds 2 m/s. The other is a fix more than 500 m from the
     * anchor. GPS fixes then extend or start a trip by speed, and any fix slower than 1 m/s
     * triggers a stop check whatever its accuracy.
     */
    private void processLocation(Location location, long time) {
        // 精度足够的定位点
        if (location.getAccuracy() < MAX_ALLOW_ACCURACY) {
            lastLocationTime = time;
            if (!driving) {
                // 上一次定位大于两分钟，才认为可能开始驾车。但是需要gps定位，速度不超过7.2公里。
                if (lastLocation != null && "gps".equals(location.getProvider()) && location.getSpeed() <= 2.0f) {// 判断速度
                    long dt = (location.getTime() - lastLocation.getTime());
                    if (dt > 2 * 60 * 1000) {
                        float v = location.distanceTo(lastLocation);
                        // Average speed over the gap in metres per second. Example: 400 m in 150
                        // 000 ms gives about 2.67 and starts a trip, while 300 m gives exactly 2.0
                        // and does not.
                        float s = (v * 1000) / dt;
                        KLog.debug(TAG_DRIVE_HELP, "distance=" + v + " speed=" + s);
                        //双检查
                        if (s > 2) {
                            markDriveActivity(true, location.getTime());
                        }
                    }
                }
            }
            this.lastLocation = location;
            if (this.anchorLocation == null) {
                this.anchorLocation = location;
            }
            float checkDistance = location.distanceTo(this.anchorLocation);
            if (checkDistance > 500) {
                KLog.debug(TAG_DRIVE_HELP, "tryStartDrive" + " checkDistance=" + checkDistance);
                markDriveActivity(true, location.getTime());
            }
            // While driving, the anchor follows every fix, so the 500 m check compares consecutive
            // accurate fixes. While idle, it is renewed only after 30 minutes, so drifting 500 m
            // within that time also starts a trip.
            if (this.driving || location.getTime() - this.anchorLocation.getTime() > 30 * 60 * 1000) {
                this.anchorLocation = location;
            }
        }
        // Only GPS fixes pass checkGpsFix, so speed-based starts and movement evidence need GPS.
        if (checkGpsFix(location) && location.getAccuracy() < MAX_ALLOW_ACCURACY) {
            if (driving) {
                if (location.getSpeed() > topSpeed) {
                    topSpeed = location.getSpeed();
                }
                if (location.getSpeed() > AVERAGE_SPEED) {
                    markDriveActivity(true, location.getTime());
                }
            } else {
                if (location.getSpeed() > WALKING_AVERAGE_SPEED) {
                    markDriveActivity(true, location.getTime());
                }
            }
        }

        if (location.getSpeed() < 1) {
            checkStopDrive(time);
        }
    }

    /**
     * Returns true only for the "gps" provider, and records in hasGps that GPS has been seen.
     */
    private boolean checkGpsFix(Location location) {
        boolean result = false;
        if ("gps".equals(location.getProvider())) {//GPS定位点
            hasGps = true;
            result = true;
        } else if (!hasGps) {
            if (location.getAccuracy() < 20) {
                if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {//网络定位
                }
            }
        }
        return result;
    }


    /**
     * Clearing the field lets acquireWakeLock create a fresh lock for the next trip.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            this.wakeLock.release();
            wakeLock = null;
            KLog.info(TAG_DRIVE_HELP, "releaseWakeLock ");
        }
    }

    /**
     * Asks the listener to fetch a location; without a listener nothing happens.
     */
    private void requestLocationOnce() {
        KLog.info(TAG_DRIVE_HELP, "getOneLocationByAndroid ");
        if (listener != null) {
            listener.requestLocation();
        }
    }

}

/*
 * Splits the location points that getFineAll loads for a time range into on-foot and vehicle
 * segments, then empties the location table. detectBehaviors walks the points in list order. It
 * uses the first point only as a seed and skips any point with accuracy worse than 200. For each
 * remaining point it updates the foot tracker, lets a closed foot segment trim the pending vehicle
 * segment, and then extends and checks the vehicle segment. Both trackers are inner classes that
 * share the detector's context and its majority-vote speed test. A segment that passes its
 * thresholds has its time range passed to a recorder that generates a report.
 */
package app.drive;

import android.content.Context;
import android.location.Location;

import app.log.KLog;

import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase;

import java.util.List;

public class DriveBehaviorDetector {
    /**
     * Used both to open the location database and to hand to each recorder that generates a
     * report.
     */
    private Context context;

    public DriveBehaviorDetector(Context context) {
        this.context = context;
    }


    private static float distanceBetween(DriveLocation a, DriveLocation b) {
        Location loc0 = toAndroidLocation(a);
        Location loc1 = toAndroidLocation(b);
        return loc0.distanceTo(loc1);
    }

    /**
     * Sums path length over the points whose time lies in [start, end], anchored at the first such
     * point. The anchor moves only when a point is more than 10 s and more than 50 m away from it,
     * so jitter while standing still adds nothing. Example: with the anchor at t=0, a point at 5 s
     * and 80 m away is skipped; one at 20 s and 60 m away adds 60 and becomes the new anchor.
     */
    private static int calculateDistance(List<DriveLocation> driveLocations, long start, long end) {
        if (driveLocations.isEmpty()) {
            return 0;
        }
        int distance = 0;
        DriveLocation last = null;
        for (DriveLocation item : driveLocations) {
            if (item.mTime < start || item.mTime > end) {
                continue;
            }
            if (last == null) {
                last = item;
            }
            float currDistance = distanceBetween(item, last);
            if (item.mTime - last.mTime > 10 * 1000L && currDistance > 50) {
                // Compound assignment truncates the running total to whole metres at each
                // addition.
                distance += currDistance;
                last = item;
            }
        }
        return distance;
    }

    private static Location toAndroidLocation(DriveLocation poi) {
        Location location = new Location(poi.mProvider);
        location.setAccuracy(poi.mHAcc);
        location.setLatitude(poi.mLatitude);
        location.setLongitude(poi.mLongitude);
        location.setTime(poi.mTime);
        location.setAltitude(poi.mAltitude);
        location.setSpeed(poi.mSpeed);
        return location;
    }

    /**
     * Returns 0 when the list is empty or no point in range has a positive speed.
     */
    private static float calculateMaxSpeed(List<DriveLocation> driveLocations, long start, long end) {
        float max = 0;
        if (!driveLocations.isEmpty()) {
            for (DriveLocation item : driveLocations) {
                if (item.mTime < start || item.mTime > end) {
                    continue;
                }
                if (item.mSpeed > max) {
                    max = item.mSpeed;
                }
            }
        }
        return max;
    }

    public void detectBehaviors(final long start, final long end) {
        // The database is open only for this read. It is reopened after the scan and every stored
        // location is deleted, not only those inside [start, end].
        DriveLocationDatabase db = DriveLocationDatabase.getDb(context);
        List<DriveLocation> driveLocations = db.locationDao().getFineAll(start, end);
        db.close();

        DriveLocation last = null;

        FootBehaviorTracker footBehaviorTracker = new FootBehaviorTracker();
        DriveBehaviorTracker driveBehaviorTracker = new DriveBehaviorTracker();

        for (int i = 0; i < driveLocations.size(); i++) {
            // Marks the final index so that both trackers can close a segment that is still open.
            boolean lastData = driveLocations.size() - 1 == i;
            DriveLocation curr = driveLocations.get(i);
            // A skipped low-accuracy point still becomes last below, and the first point only
            // seeds last.
            boolean lowAcc = curr.mHAcc > 200;//精度过差
            if (last != null && !lowAcc) {
                footBehaviorTracker.updateStart(driveLocations, i);
                // When a foot segment closes, checkReset cuts its time span out of the pending
                // vehicle segment and evaluates or discards what remains.
                if (footBehaviorTracker.checkFootBehavior(i, lastData, driveLocations)) {
                    driveBehaviorTracker.checkReset(footBehaviorTracker.startTime, footBehaviorTracker.endTime,
                            driveLocations);
                }
                driveBehaviorTracker.trackLocation(driveLocations, i);
                // trackLocation runs first, so a fast curr has just become endLocation and the gap
                // to it is 0. A mid-stream close therefore needs a slow point more than 5 min
                // after the last fast one, or the final point.
                driveBehaviorTracker.checkBehavior(curr, lastData, driveLocations);
            }
            last = curr;
        }

        db = DriveLocationDatabase.getDb(context);
        db.locationDao().deleteAll();
        db.close();
    }

    //判断窗口内多数点的速度是否超过阈值，窗口越界时只看当前点
    public boolean isMovingFast(List<DriveLocation> locationList, int center, int step, float speed) {
        if (center - step > 0 && center + step < locationList.size()) {
            int sum = 0;
            int begin = center - step;
            int end = center + step;
            for (int i = begin; i <= end; i++) {
                if (locationList.get(i).mSpeed > speed) {
                    sum++;
                } else {
                    sum--;
                }
            }
            return sum > 0;
        } else {
            return locationList.get(center).mSpeed > speed;
        }
    }

    /**
     * Tracks one vehicle segment as the first and latest points judged fast (a majority above 2
     * over a 7-point window). It also keeps the start and end times of the segment it last
     * evaluated.
     */
    class DriveBehaviorTracker {
        DriveLocation startLocation = null, endLocation = null;
        long startTime = 0, endTime = 0;

        public void trackLocation(List<DriveLocation> locationList, int i) {
            DriveLocation locationItem = locationList.get(i);
            // A null start means no segment is open, so the times from the previous evaluation are
            // cleared too.
            if (startLocation == null) {
                startTime = 0;
                endTime = 0;
            }
            boolean faster = isMovingFast(locationList, i, 3, 2);
            if (!faster) {
                return;
            }
            if (startLocation == null) {
                startLocation = locationItem;
            }
            endLocation = locationItem;
        }

        /**
         * Classifies the open segment from its maximum point speed and its average speed (metres
         * over the given milliseconds). It counts only when max > 3.5 and average > 1, and counts
         * as driving when max > 8.5 and average > 5 as well; otherwise it is cycling. Example: max
         * 10 with 6000 m over 600000 ms gives 10 m/s, so driving. Max speed and distance come from
         * startLocation..endLocation, so both must be set, while the report uses
         * startTime/endTime.
         */
        private boolean recordVehicleBehavior(List<DriveLocation> locationList, long interval) {
            float maxSpeed = calculateMaxSpeed(locationList, startLocation.mTime, endLocation.mTime);
            long distance = calculateDistance(locationList, startLocation.mTime, endLocation.mTime);
            float averageSpeed = DriveLocationUtils.calculateSpeed(distance, interval);
            if (maxSpeed > 3.5f && averageSpeed > 1) {
                boolean isDrive = maxSpeed > 8.5f && averageSpeed > 5;
                if (isDrive) {//驾车
                    new DriveRecorder().generateReport(context, startTime, endTime);
                } else {//自行车
                    new BicycleRecorder().generateReport(context, startTime, endTime);
                }
                KLog.info((isDrive ? "drive" : "bicycle")
                        + " onBehaviorCheck="
                        + DriveLocationUtils.formatTime(startTime)
                        + " " + DriveLocationUtils.formatTime(endTime)
                        + " maxSpeed=" + maxSpeed
                        + " distance=" + distance
                        + " averageSpeed=" + averageSpeed
                );
                return true;
            }
            return false;
        }

        /**
         * Closes the open segment when it spans more than 3 minutes and either curr is more than 5
         * minutes past its last fast point or this is the final point. After evaluation,
         * startLocation is cleared whether or not a report was made, and the return value says
         * whether one was made.
         */
        boolean checkBehavior(DriveLocation curr, boolean lastData, List<DriveLocation> locationList) {
            //与上一个经纬度的时间间隔，间隔大于3分钟，表示可以进行一次计算
            if (startLocation != null) {
                long recordInterval = endLocation.mTime - startLocation.mTime;
                long newRecordStartInterval = curr.mTime - endLocation.mTime;
                if (recordInterval > 3 * 60 * 1000//与之前的累积大于xx分钟
                        && (newRecordStartInterval > 5 * 60 * 1000//与后面的间隔时间大于xx分钟
                        || lastData//与后面已经没有数据了
                )//则表明应该触发一次
                ) {
                    KLog.info("onBehaviorCheck onBehaviorCheck=");
                    startTime = startLocation.mTime;
                    endTime = endLocation.mTime;
                    boolean success = recordVehicleBehavior(locationList, recordInterval);
                    startLocation = null;
                    return success;
                } else {
                    KLog.verbose("drive onBehaviorCheck interval=" + recordInterval);
                }
            }
            return false;
        }

        /**
         * Trims the open vehicle segment by the span of a just-reported foot segment. A start that
         * falls inside the span moves to the span's end, and an end that falls inside moves to the
         * span's start. Example: vehicle 10:00–10:20 with foot 10:15–10:30 leaves 10:00–10:15,
         * which is 15 minutes and gets evaluated. If both ends fall inside, the interval is
         * negative and the segment is discarded.
         */
        boolean checkReset(long startCheck, long endCheck, List<DriveLocation> locationList) {
            if (startLocation != null) {
                long currStartTime, currEndTime;
                if (startLocation.mTime >= startCheck && startLocation.mTime <= endCheck) {
                    currStartTime = endCheck;
                } else {
                    currStartTime = startLocation.mTime;
                }
                if (endLocation.mTime >= startCheck && endLocation.mTime <= endCheck) {
                    currEndTime = startCheck;
                } else {
                    currEndTime = endLocation.mTime;
                }
                long interval = currEndTime - currStartTime;
                if (interval > 3 * 60 * 1000) {
                    KLog.info("onResetCheck onBehaviorCheck=");
                    startTime = currStartTime;
                    endTime = currEndTime;
                    boolean success = recordVehicleBehavior(locationList, interval);
                    startLocation = null;
                    endLocation = null;
                    return success;
                } else {
                    KLog.verbose("drive onBehaviorCheck interval=" + interval);
                }
            }
            // Reached when nothing was open or the remainder was 3 minutes or less; the vehicle
            // segment is dropped.
            startLocation = null;
            endLocation = null;
            return false;
        }
    }

    /**
     * Opens a foot segment at the first tracked point with speed above 0.5. It closes the segment
     * when movement turns fast or the data ends.
     */
    class FootBehaviorTracker {
        DriveLocation startLocation = null;
        long startTime = 0, endTime = 0;

        public void updateStart(List<DriveLocation> locationList, int i) {
            DriveLocation curr = locationList.get(i);
            if (startLocation == null) {
                startTime = 0;
                endTime = 0;
            }
            // Only opens a segment when none is open, so a running segment keeps its original
            // start.
            boolean isStart = startLocation == null && curr.mSpeed > 0.5;
            if (isStart) {
                startLocation = curr;
            }
        }

        boolean checkFootBehavior(int i, boolean lastData, List<DriveLocation> locationList) {
            DriveLocation curr = locationList.get(i);
            //检测到更快的运动
            //或者已经是最后一个
            if (startLocation != null) {
                // Uses a 5-point window; a majority of points above 3 ends the foot segment.
                boolean isFaster = isMovingFast(locationList, i, 2, 3);
                if (isFaster || lastData) {
                    long recordInterval = curr.mTime - startLocation.mTime;
                    long distance = calculateDistance(locationList, startLocation.mTime, curr.mTime);
                    float averageSpeed = DriveLocationUtils.calculateSpeed(distance, recordInterval);
                    // Example: 400 m over 300000 ms averages about 1.33 m/s and passes all three
                    // checks.
                    if (recordInterval > 3 * 60 * 1000//与之前的累积大于xx分钟
                            && averageSpeed > 0.3f//步速合理
                            && distance > 200//距离足够
                    ) {
                        startTime = startLocation.mTime;
                        endTime = curr.mTime;
                        new DriveRecordGenerator().generateReport(context, startTime, endTime);
                        KLog.info("foot onBehaviorCheck="
                                + DriveLocationUtils.formatTime(startTime)
                                + " " + DriveLocationUtils.formatTime(endTime)
                                + " distance=" + distance
                                + " averageSpeed=" + averageSpeed
                        );
                        startLocation = null;
                        return true;
                    } else {
                        KLog.verbose("foot onBehaviorCheck"
                                + " interval=" + recordInterval
                                + " " + DriveLocationUtils.formatTime(startLocation.mTime) + "--"
                                + DriveLocationUtils.formatTime(curr.mTime)
                                + " distance=" + distance
                                + " averageSpeed=" + averageSpeed
                        );
                    }
                    // Reached only when the segment fails the thresholds. It drops the segment so
                    // that updateStart can open a new one at the next point above 0.5.
                    startLocation = null;
                }
            }
            return false;
        }
    }
}

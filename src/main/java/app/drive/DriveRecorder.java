/*
 * Builds an activity record from the fine fixes in a time window, first extending the track
 * backwards with plausible fixes from just before it. The fixes are outlier-filtered, smoothed in
 * vehicle mode and reduced to key points. Over-speed and hard-brake events are detected on the raw
 * fixes. generateReport classifies the record as vehicle or bicycle from its speeds, then hands it
 * to ActivityRecordManager or stores it. Only on the storing path does it save the record's end
 * time to the DriveBehavior preferences. buildRecord reads that value back to bound the next
 * backward search.
 */
package app.drive;

import android.content.Context;

import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.common.address.AddressHelp;
import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase;
import com.cydalin.geo.core.drive.bean.DriveRecordDatabase;
import com.cydalin.geo.core.drive.bean.UserActivityRecord;
import com.cydalin.geo.core.network.bean.ActivityEnum;
import com.cydalin.geo.core.drive.recognition.ActivityMode;

import analytics.RecordCounter;
import app.log.KLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveRecorder {
    public void generateReport(Context appContext, long startTime, long endTime) {
        UserActivityRecord record = buildRecord(appContext, startTime, endTime);
        KLog.info("drive_behavior", "generateDrivingReport:" + (record == null ? " null" : record.toString()));
        if (record != null) {
            KLog.info("drive_behavior", "BehaviorCheck== " + DriveLocationUtils.formatTime(record.startTime) + " " + DriveLocationUtils.formatTime(record.endTime));
            long recordTime = record.endTime - record.startTime;
            float averageSpeed = DriveLocationUtils.calculateSpeed(record.distance, recordTime);
            // Raising highSpeed to at least the average keeps the top speed consistent with the
            // average used in the check below.
            record.highSpeed = Math.max(averageSpeed, record.highSpeed);
            KLog.info("drive_behavior", "userActivityRecord highSpeed=" + record.highSpeed + " averageSpeed=" + averageSpeed);
            // Vehicle is chosen only when top speed exceeds 7 and average exceeds 4. For example,
            // top 12 with average 3 is classed as bicycle.
            if (!(record.highSpeed > 7.0f && averageSpeed > 4.0f)) {
                record.type = ActivityEnum.ON_BICYCLE.getValue();
                KLog.info("drive_behavior", "userActivityRecord Bicycle");
            } else {
                record.type = ActivityEnum.IN_VEHICLE.getValue();
                KLog.info("drive_behavior", "userActivityRecord Drive");
            }
            final ActivityRecordManager recordManager = ActivityRecordManager.INSTANCE;
            // When the manager takes the record, DRIVE_END_TIME is not updated, so the next
            // backward search still starts from the older saved end.
            if (recordManager.isActive()) {
                recordManager.addRecord(record);
            } else {
                DriveRecordDatabase db = DriveRecordDatabase.getDb(appContext);
                db.recordDao().insertAll(record);
                db.close();
                saveDriveEndTime(appContext, record.endTime);
            }
        }
    }

    public UserActivityRecord buildRecord(Context appContext, long startTime, long endTime) {
        DriveLocationDatabase db = DriveLocationDatabase.getDb(appContext);
        List fineAll = db.locationDao().getFineAll(startTime, endTime);
        long drive_end_time = lastDriveEndTime(appContext);
        // The backward search runs from the saved end time, but no earlier than 1,200,000 ms
        // before startTime, up to 1,000 ms before it. For example, with startTime 10,000,000 and a
        // saved end of 9,500,000, the search covers 9,500,000 to 9,999,000. With nothing saved
        // (0), it covers 8,800,000 to 9,999,000.
        long lastEnd = startTime - 1200000;
        long max = startTime - 1000;
        if (drive_end_time <= lastEnd) {
            drive_end_time = lastEnd;
        }
        List preFineAll = db.locationDao().getFineAll(drive_end_time, max);
        db.close();
        if (!fineAll.isEmpty()) {
            if (!preFineAll.isEmpty()) {
                // Walks the earlier fixes newest first and inserts each accepted one at the front,
                // so the prepended fixes stay in time order. Each check measures against the
                // current first fix, which changes after every insert.
                for (int i = preFineAll.size() - 1; i >= 0; i--) {
                    DriveLocation pre = (DriveLocation) preFineAll.get(i);
                    if (pre.mHAcc < 100) {
                        float distance = DriveLocationUtils.distanceBetween(pre, (DriveLocation) fineAll.get(0));
                        long duration = ((DriveLocation) fineAll.get(0)).mTime - pre.mTime;
                        // Distance times 1,000 over milliseconds gives speed per second. For
                        // example, 300 m over 60,000 ms gives 5, which passes the threshold of 2.
                        float speed = (1000 * distance) / ((float) duration);
                        if (distance < 5000 && speed >= 2) {
                            fineAll.add(0, pre);
                            KLog.debug("drive_behavior", "add pre location "
                                    + DriveLocationUtils.formatTime(pre.mTime));
                        }
                    }
                }
                KLog.debug("drive_behavior", "pre size=" + preFineAll.size() + " " + preFineAll.toString());
            }
            AddressHelp addressHelp = AddressHelp.getInstance(appContext);
            List filterTrack = TrackFilter.filterTrack(fineAll);
            // Smoothing and the analytics activity_mode always use vehicle mode, whatever type
            // generateReport later assigns.
            ActivityMode activityMode = ActivityMode.IN_VEHICLE;
            List pointsList = keyPoints(LocationSmoother.INSTANCE.smoothByMode(filterTrack, activityMode));
            if (pointsList.size() <= 1) {
                return null;
            }
            UserActivityRecord record = new UserActivityRecord();
            // Times, distance and top speed include any prepended fixes, so startTime can be
            // earlier than requested; the debug log shows both.
            record.startTime = ((DriveLocation) fineAll.get(0)).mTime;
            record.endTime = ((DriveLocation) fineAll.get(fineAll.size() - 1)).mTime;
            record.distance = DriveLocationUtils.calculateTotalDistance(fineAll);
            record.highSpeed = DriveLocationUtils.getMaxSpeed(fineAll);
            record.startAddress = addressHelp.getAddressWithOffset(DriveLocationUtils.toAndroidLocation((DriveLocation) pointsList.get(0)));
            record.endAddress = addressHelp.getAddressWithOffset(DriveLocationUtils.toAndroidLocation((DriveLocation) pointsList.get(pointsList.size() - 1)));
            // Over-speed and brake detection run on the raw fixes, not the filtered track.
            List overSpeedPointsList = detectOverSpeed(fineAll);
            List brakePointsList = detectBrakes(fineAll);
            record.location = DriveLocationUtils.toJson2(pointsList);
            record.overSpeed = DriveLocationUtils.toJson2(overSpeedPointsList);
            record.brake = DriveLocationUtils.toJson2(brakePointsList);
            KLog.debug("drive_behavior", "oldStart=" + DriveLocationUtils.formatTime(startTime) + " realStart=" + DriveLocationUtils.formatTime(record.startTime) + " end=" + DriveLocationUtils.formatTime(record.endTime));
            try {
                JSONObject event = new JSONObject();
                event.put("speed_number", overSpeedPointsList.size());
                event.put("brake_number", brakePointsList.size());
                event.put("top_speed", record.highSpeed);
                event.put("drive_time", (record.endTime - record.startTime) / 1000);
                event.put("drive_distance", record.distance);
                event.put("activity_mode", activityMode.name());
                AnalyticsTracker.getInstance().trackEvent("DriveRecord", event);
            } catch (JSONException e) {
                KLog.error(e.getLocalizedMessage());
            }
            RecordCounter.INSTANCE.countRecord();
            KLog.info("drive_behavior", "============= recordDriveBehavior end size = " + fineAll.size());
            return record;
        }
        KLog.info("drive_behavior", "============= recordDriveBehavior end size = " + fineAll.size());
        return null;
    }

    /**
     * Keeps a fix when, relative to the last kept fix, it is more than 10 s and 50 m away, or more
     * than 30 s and 5 m away, or its bearing differs by over 30 degrees from the last kept bearing
     * and it is more than 5 m away. The reference bearing starts at 0, so the first kept move is
     * compared against 0. The last fix is appended if missing.
     */
    private List keyPoints(List list) {
        List list2 = new LinkedList();
        if (!list.isEmpty()) {
            DriveLocation prev = (DriveLocation) list.get(0);
            float direction = 0.0f;
            list2.add(prev);
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                DriveLocation loc = (DriveLocation) iterator.next();
                float distance = DriveLocationUtils.distanceBetween(loc, prev);
                long interval = Math.abs(loc.mTime - prev.mTime);
                float direction2 = DriveLocationUtils.bearingBetween(loc, prev);
                boolean isInterval = interval > 10000 && distance > 50.0f;
                boolean isKeptPoint = interval > 30000 && distance > 5.0f;
                boolean isKeptPoint2 = DriveLocationUtils.angleDifference(direction2, direction) > 30.0f && distance > 5.0f;
                if (isInterval || isKeptPoint || isKeptPoint2) {
                    list2.add(loc);
                    prev = loc;
                    direction = direction2;
                }
            }
            DriveLocation end = (DriveLocation) list.get(list.size() - 1);
            if (!list2.contains(end))
                list2.add(end);
        }
        return list2;
    }

    private long lastDriveEndTime(Context appContext) {
        // Returns 0 when no end time has been saved; buildRecord then clamps the search start to
        // 20 minutes before startTime.
        return appContext.getSharedPreferences("DriveBehavior", 0).getLong("DRIVE_END_TIME", 0);
    }

    /**
     * Records the first fix of each run with mSpeed above 33.4, but only if it comes more than
     * 300,000 ms after the previously recorded one. isOverSpeed is set even for a run skipped by
     * that rule, so no later fix of the same run is recorded. For example, run starts at
     * 1,000,000, 1,200,000 and 1,400,000 record the first and third.
     */
    private List detectOverSpeed(List list) {
        List list2 = new LinkedList();
        float maxSpeed = 33.4f;
        long lastOvSpeedtime = 0;
        boolean isOverSpeed = false;
        KLog.info("drive_behavior", "maxSpeed=" + maxSpeed);
        if (!list.isEmpty()) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                DriveLocation loc = (DriveLocation) iterator.next();
                if (loc.mSpeed > maxSpeed) {
                    if (!isOverSpeed) {
                        long time = loc.mTime;
                        if (time - lastOvSpeedtime > 300000L) {
                            list2.add(loc);
                            lastOvSpeedtime = time;
                        }
                    }
                    isOverSpeed = true;
                } else {
                    isOverSpeed = false;
                }
            }
        }
        return list2;
    }

    /**
     * For each fix, looks ahead to the first fix more than 800 ms later, or else the last fix. It
     * then computes acceleration as speed change times 1,000 over the gap in milliseconds. For
     * example, speed falling from 20 to 15 over 1,000 ms gives -5, which is below -4.5, so the
     * earlier fix counts as a brake. A brake is recorded only if it is more than 10,000 ms after
     * the last recorded one.
     */
    private List detectBrakes(List list) {
        List list2 = new LinkedList();
        float brakeThreshold = (float) (-4.5);
        if (!list.isEmpty()) {
            KLog.info("drive_behavior", "brakeThreshold=" + brakeThreshold);
            int i = 0;
            while (true) {
                int next = i + 1;
                if (next >= list.size()) {
                    break;
                }
                DriveLocation loc = (DriveLocation) list.get(i);
                // first point more than 800 ms later, or the last point
                DriveLocation loc2 = null;
                for (int j = next; j < list.size(); j++) {
                    loc2 = (DriveLocation) list.get(j);
                    if (loc2.mTime - loc.mTime > 800) {
                        break;
                    }
                }
                if (loc2 != null) {
                    long interval = loc2.mTime - loc.mTime;
                    // The fallback to the last fix can still be within 800 ms, so the gap is
                    // checked again before dividing.
                    if (interval > 800) {
                        float acc = (loc2.mSpeed - loc.mSpeed) * 1000.0f;
                        float acc2 = acc / ((float) interval);
                        if (acc2 < brakeThreshold) {
                            if (list2.isEmpty()) {
                                list2.add(loc);
                                KLog.debug("drive_behavior", "getBrakeList " +
                                        DriveLocationUtils.formatTime(loc.mTime) + " acc=" + acc2 + "  interval=" + interval);
                            } else if (((double) (loc.mTime - ((DriveLocation) list2.get(list2.size() - 1)).mTime)) > 10000.0d) {
                                list2.add(loc);
                                KLog.debug("drive_behavior", "getBrakeList " +
                                        DriveLocationUtils.formatTime(loc.mTime) + " acc=" + acc2 + "  interval=" + interval);
                            }
                        }
                    }
                }
                i = next;
            }
        }
        return list2;
    }

    private void saveDriveEndTime(Context appContext, long endTime) {
        // apply persists the value asynchronously; buildRecord reads it back on the next run.
        appContext.getSharedPreferences("DriveBehavior", 0).edit().putLong("DRIVE_END_TIME", endTime).apply();
    }

}

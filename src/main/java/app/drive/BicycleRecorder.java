/*
 * Turns the fine location fixes recorded between two times into a single bicycle activity record.
 * buildRecord loads the fixes, drops speed outliers via TrackFilter and thins them. It then fills
 * in times, distance, top speed, addresses and the track, and sends an analytics event.
 * generateReport marks the result as a bicycle record and passes it to ActivityRecordManager when
 * that is active, otherwise it writes it to the record database.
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

public class BicycleRecorder {
    public void generateReport(Context appContext, long startTime, long endTime) {
        UserActivityRecord record = buildRecord(appContext, startTime, endTime);
        KLog.info("drive_behavior", "generateDrivingReport:" + (record == null ? " null" : record.toString()));
        final ActivityRecordManager recordManager = ActivityRecordManager.INSTANCE;
        // On the manager path addRecord is reached even when record is null; the database path
        // runs only for a non-null record.
        if (recordManager.isActive()) {
            if (record != null) {
                record.type = ActivityEnum.ON_BICYCLE.getValue();
            }
            recordManager.addRecord(record);
        } else if (record != null) {
            // The record database is opened for this single insert and closed right after.
            DriveRecordDatabase db = DriveRecordDatabase.getDb(appContext);
            record.type = ActivityEnum.ON_BICYCLE.getValue();
            db.recordDao().insertAll(record);
            db.close();
        }
    }

    private UserActivityRecord buildRecord(Context appContext, long startTime, long endTime) {
        DriveLocationDatabase db = DriveLocationDatabase.getDb(appContext);
        List fineAll = db.locationDao().getFineAll(startTime, endTime);
        // The fixes are already loaded into a list, so the database can be closed before
        // processing.
        db.close();
        if (!fineAll.isEmpty()) {
            AddressHelp addressHelp = AddressHelp.getInstance(appContext);
            // Addresses and the stored track use the filtered, thinned points. Start and end
            // times, distance and top speed use the unfiltered fixes.
            List filterTrack = TrackFilter.filterTrack(fineAll);
            List points = thinPoints(filterTrack);
            // With fewer than two thinned points there is no distinct start and end, so no record
            // is produced.
            if (points.size() <= 1) {
                return null;
            }
            UserActivityRecord record = new UserActivityRecord();
            record.startTime = ((DriveLocation) fineAll.get(0)).mTime;
            record.endTime = ((DriveLocation) fineAll.get(fineAll.size() - 1)).mTime;
            record.distance = DriveLocationUtils.calculateTotalDistance(fineAll);
            record.highSpeed = DriveLocationUtils.getMaxSpeed(fineAll);
            record.startAddress = addressHelp.getAddressWithOffset(DriveLocationUtils.toAndroidLocation((DriveLocation) points.get(0)));
            record.endAddress = addressHelp.getAddressWithOffset(DriveLocationUtils.toAndroidLocation((DriveLocation) points.get(points.size() - 1)));
            record.location = DriveLocationUtils.toJson2(points);
            KLog.debug("drive_behavior", "oldStart=" + DriveLocationUtils.formatTime(startTime) + " realStart=" + DriveLocationUtils.formatTime(record.startTime)
                    + " end=" + DriveLocationUtils.formatTime(record.endTime));
            try {
                JSONObject event = new JSONObject();
                event.put("top_speed", record.highSpeed);
                // Converts milliseconds to whole seconds by integer division, so 95,500 ms becomes
                // 95.
                event.put("drive_time", (record.endTime - record.startTime) / 1000);
                event.put("drive_distance", record.distance);
                event.put("activity_mode", ActivityMode.BICYCLE.name());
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
     * Keeps the first fix, then any fix more than 5,000 ms and 5 m away from the last kept one.
     * The first iteration compares the first fix with itself, giving interval 0, so it is not
     * added twice. For example, with a fix kept at 0 s, one at 4 s and 20 m away is skipped, while
     * one at 6 s and 20 m away is kept and becomes the new reference.
     */
    private List thinPoints(List list) {
        List list2 = new LinkedList();
        if (list.isEmpty()) {
            return list2;
        }
        DriveLocation prev = (DriveLocation) list.get(0);
        list2.add(prev);
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            DriveLocation loc = (DriveLocation) iterator.next();
            float distance = DriveLocationUtils.distanceBetween(loc, prev);
            long interval = loc.mTime-prev.mTime;
            if (interval > 5000L && distance > 5.0f) {
                list2.add(loc);
                prev = loc;
            }
        }
        DriveLocation end = (DriveLocation) list.get(list.size() - 1);
        // The last fix is always appended unless already kept. A single-fix input therefore yields
        // one point, and buildRecord returns null.
        if (!list2.contains(end))
            list2.add(end);
        return list2;
    }


}

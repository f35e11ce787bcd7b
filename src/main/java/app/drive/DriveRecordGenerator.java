/*
 * Turns the stored location points of a time window into one walking record, thinning and
 * measuring them along the way. buildRecord reads fine points from the location database and drops
 * speed outliers with filterOutliers. It then smooths the remaining points as on-foot movement and
 * thins them with filterWalkingPoints, which relies on calcAverageSpeed and isGpsLocation. The
 * thinned track supplies the distance, addresses and stored path, while the start and end times
 * and the top speed come from the unfiltered points. generateReport hands the record to an active
 * ActivityRecordManager or else inserts it into the record database.
 */
package app.drive;

import android.content.Context;
import android.location.LocationManager;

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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveRecordGenerator {

    private static final String TAG_DRIVE_BEHAVIOR = "drive_behavior";

    /**
     * Total distance after walking-point thinning, so hops that are too short or too fast are not
     * counted; the int total widens to long.
     */
    public static long calcFilteredDistance(List<DriveLocation> driveLocations) {
        return calcTotalDistance(filterWalkingPoints(driveLocations));
    }

    /**
     * Sums hops between accepted points. A point counts only when more than 5 seconds and more
     * than 5 distance units separate it from the last accepted point, and only then does it become
     * the new reference. The first element is compared with itself and adds nothing. Example:
     * points at 0 s, 3 s (8 away) and 7 s (12 away from the first) give 12, because the 3 s point
     * comes too soon. An empty list gives 0.
     */
    private static int calcTotalDistance(List<DriveLocation> driveLocationList) {
        int dis = 0;
        if (!driveLocationList.isEmpty()) {
            DriveLocation previous = driveLocationList.get(0);
            for (DriveLocation current : driveLocationList) {
                float v = DriveLocationUtils.distanceBetween(current, previous);
                long dt = current.mTime - previous.mTime;
                if (dt > 5 * 1000) {
                    if (v > 5) {
                        // The compound assignment casts the float sum back to int, dropping the
                        // fraction at each step.
                        dis += v;
                        previous = current;
                    }

                }

            }
        }
        return dis;
    }

    /**
     * Returns null when the window has no points or when fewer than two points survive thinning.
     * The location database is closed right after the read, before any processing. Example: 40 raw
     * points whose thinned track keeps only the first and last point still yield a record, because
     * two points pass the size check.
     */
    private UserActivityRecord buildRecord(Context context, long startTime, long endTime) {
        DriveLocationDatabase locationDatabase = DriveLocationDatabase.getDb(context);
        List<DriveLocation> driveLocations = locationDatabase.locationDao().getFineAll(startTime, endTime);
        locationDatabase.close();
        UserActivityRecord r = null;
        if (!driveLocations.isEmpty()) {
            AddressHelp addressHelp = AddressHelp.getInstance(context);
            List<DriveLocation> filterList = filterOutliers(driveLocations);
            filterList = LocationSmoother.INSTANCE.smoothByMode(filterList, ActivityMode.ON_FOOT);
            List<DriveLocation> simpleLocations = filterWalkingPoints(filterList);
            // A single point cannot form a track, so no record, analytics event or count is
            // produced.
            if (simpleLocations.size() <= 1) return null;
            r = new UserActivityRecord();
            // Times come from the raw points, so the record spans the whole stored window even
            // when filtering dropped its ends.
            r.startTime = driveLocations.get(0).mTime;
            r.endTime = driveLocations.get(driveLocations.size() - 1).mTime;
            r.distance = calcTotalDistance(simpleLocations);
            // Top speed is also taken from the raw points, before outlier removal.
            r.highSpeed = DriveLocationUtils.getMaxSpeed(driveLocations);
            r.startAddress = (addressHelp.getAddressWithOffset(DriveLocationUtils.toAndroidLocation(simpleLocations.get(0))));
            r.endAddress = (addressHelp.getAddressWithOffset(DriveLocationUtils.toAndroidLocation(simpleLocations.get(simpleLocations.size() - 1))));
            r.location = (DriveLocationUtils.toJson2(simpleLocations));
            KLog.debug(TAG_DRIVE_BEHAVIOR,
                    "oldStart=" + DriveLocationUtils.formatTime(startTime) + " realStart=" + DriveLocationUtils.formatTime(r.startTime) + " end=" + DriveLocationUtils.formatTime(r.endTime));
            // The analytics event reports duration in seconds; a JSON failure is only logged and
            // the record is still returned.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("top_speed", r.highSpeed);
                jsonObject.put("drive_time", (r.endTime - r.startTime) / 1000);
                jsonObject.put("drive_distance", r.distance);
                jsonObject.put("activity_mode", ActivityMode.ON_FOOT.name());
                AnalyticsTracker.getInstance().trackEvent("DriveRecord", jsonObject);
            } catch (JSONException e) {
                KLog.error(e.getLocalizedMessage());
            }
            RecordCounter.INSTANCE.countRecord();
        }
        KLog.info(TAG_DRIVE_BEHAVIOR, "============= recordDriveBehavior end size = " + driveLocations.size());
        return r;
    }

    /**
     * Estimates an overall average speed from the accepted total distance over the full time span.
     * It then samples hop speeds at gaps longer than 10 seconds to get their variance. The points
     * are filtered forwards and backwards against those figures, and the pass that kept more
     * points wins; a tie keeps the backward pass. Empty input gives an empty list.
     */
    private List<DriveLocation> filterOutliers(List<DriveLocation> driveLocations) {
        List<DriveLocation> result = new LinkedList<>();
        if (!driveLocations.isEmpty()) {
            // The absolute value keeps the span positive whichever end holds the earlier time.
            float averageSpeed = DriveLocationUtils.calculateSpeed(calcTotalDistance(driveLocations), Math.abs(driveLocations.get(0).mTime - driveLocations.get(driveLocations.size() - 1).mTime));
            DriveLocation previous = driveLocations.get(0);
            float distance;
            long dt;
            List<Float> otherSpeeds = new LinkedList<>();
            for (DriveLocation current : driveLocations) {
                distance = DriveLocationUtils.distanceBetween(current, previous);

                dt = Math.abs(current.mTime - previous.mTime);
                if (current.mTime - previous.mTime > 10000) { //10秒采样
                    // Each sample is the speed over one gap longer than 10 seconds, measured from
                    // the last sampled point.
                    otherSpeeds.add(DriveLocationUtils.calculateSpeed((long) distance, dt));
                    previous = current;
                }
            }
            float varianceSpeed = FloatStatistics.variance(otherSpeeds);
            // This second variance, taken around the overall average, is only logged.
            float varianceSpeed2 = FloatStatistics.variance(otherSpeeds, averageSpeed);
            KLog.debug("speedAver=" + averageSpeed + " varianceSpeed=" + varianceSpeed + " varianceSpeed2=" + varianceSpeed2 + " " + otherSpeeds.toString());
            // The forward pass measures each point against the last kept point before it, and the
            // backward pass against the last kept point after it, so the two can reject different
            // points.
            List<DriveLocation> l1 = filterByDeviation(driveLocations, averageSpeed, varianceSpeed, false);
            List<DriveLocation> l2 = filterByDeviation(driveLocations, averageSpeed, varianceSpeed, true);
            KLog.debug("result.size()=" + l1.size() + " varianceFilterList2.size()=" + l2.size());

            if (l1.size() > l2.size()) {
                result.addAll(l1);
            } else {
                result.addAll(l2);
            }
        }
        return result;

    }

    /**
     * Keeps points whose speed from the last kept point is not an upward outlier. Points within 3
     * seconds of the reference are dropped, including the starting point itself, whose gap is
     * zero. A point is rejected only when it is faster than average and its squared deviation
     * exceeds twice the variance; a rejected point never becomes the reference. Example: average
     * 1.5 and variance 0.5 give a limit of 1.0, so speed 3.0 (squared deviation 2.25) is rejected
     * and speed 0.5 is kept. Requires a non-empty list.
     */
    private List<DriveLocation> filterByDeviation(List<DriveLocation> driveLocations, float averageSpeed, float varianceSpeed, boolean reverse) {
        List<DriveLocation> tempList = new LinkedList<>(driveLocations);
        if (reverse) {
            Collections.reverse(tempList);
        }
        List<DriveLocation> result = new LinkedList<>();
        DriveLocation previous = tempList.get(0);
        float distance, speed;
        long dt;
        int skip = 2;
        for (DriveLocation current : tempList) {
            dt = Math.abs(current.mTime - previous.mTime);
            distance = DriveLocationUtils.distanceBetween(current, previous);
            if (dt > 3 * 1000) {
                speed = DriveLocationUtils.calculateSpeed((long) distance, dt);
                float s = speed - averageSpeed;
                if (s * s > skip * varianceSpeed && speed > averageSpeed) {//存疑
                } else {
                    result.add(current);
                    previous = current;
                }
            }
        }
        // Puts a backward pass back into the input order.
        if (reverse) Collections.reverse(result);
        return result;
    }

    /**
     * Keeps the first point, then each GPS point that lies more than 5 seconds and more than 5
     * distance units after the last kept point. Its speed from that point must also stay below 1.5
     * times the average walking speed, with a floor of 2 per second. Non-GPS and rejected points
     * never become the reference. The final input point is appended if absent, even when it is not
     * GPS or was rejected. Example: an average of 1.0 gives a limit of 2, and an average of 2.0
     * gives 3.
     */
    private static List<DriveLocation> filterWalkingPoints(List<DriveLocation> driveLocations) {
        List<DriveLocation> filterList = new LinkedList<>();
        if (!driveLocations.isEmpty()) {
            DriveLocation previous = driveLocations.get(0);
            filterList.add(previous);
            float distance;
            long dt;
            float avSpeed = calcAverageSpeed(driveLocations);
            float filterSpeed = Math.max(1.5f * avSpeed, 2f);
            KLog.verbose("onFootSuccess", "filterSpeed = " + filterSpeed + " avSpeed=" + avSpeed);
            KLog.verbose("onFootSuccess", "first=" + DriveLocationUtils.formatTime(previous.mTime));
            for (DriveLocation current : driveLocations) {
                if (!isGpsLocation(current)) continue;
                distance = DriveLocationUtils.distanceBetween(current, previous);
                dt = current.mTime - previous.mTime;
                // Speed is in distance units per second because the timestamps are in
                // milliseconds; the dt check avoids dividing by zero.
                float speed = dt > 0 ? 1000 * distance / dt : 0;
                if (dt > 5 * 1000 && distance > 5) {
                    if (speed < filterSpeed) {
                        filterList.add(current);
                        previous = current;
                    }
                }
            }
            DriveLocation last = driveLocations.get(driveLocations.size() - 1);
            KLog.verbose("onFootSuccess", "last=" + DriveLocationUtils.formatTime(previous.mTime));
            if (!filterList.contains(last)) filterList.add(last);

        }

        return filterList;
    }

    /**
     * Largest straight-line distance from the first thinned point to any thinned point, truncated
     * to a whole number; 0 for an empty list.
     */
    public static long calcMaxDistance(List<DriveLocation> driveLocations) {
        driveLocations = filterWalkingPoints(driveLocations);
        float dis = 0;
        if (!driveLocations.isEmpty()) {
            DriveLocation start = driveLocations.get(0);
            for (DriveLocation current : driveLocations) {
                dis = Math.max(dis, DriveLocationUtils.distanceBetween(current, start));
            }
        }
        return (long) dis;
    }

    /**
     * Average speed of slow GPS movement. It adds up hops longer than 5 seconds and 2 distance
     * units whose speed is under 5 per second, then divides by the time from the first input point
     * to the last accepted point. Example: a first point at 0 s with accepted hops of 20 at 10 s
     * and 15 at 20 s gives 35 * 1000 / 20000 = 1.75. Returns 0 when nothing is accepted or the
     * list is empty.
     */
    private static float calcAverageSpeed(List<DriveLocation> driveLocations) {
        List<DriveLocation> filterList = new LinkedList<>();
        if (!driveLocations.isEmpty()) {
            DriveLocation previous = driveLocations.get(0);
            filterList.add(previous);
            float distance;
            float averageSpeed = 0;
            long dt;
            long first = previous.mTime;
            long end = 0;
            for (DriveLocation current : driveLocations) {
                if (!isGpsLocation(current)) continue;
                distance = DriveLocationUtils.distanceBetween(current, previous);
                long time = current.mTime;
                dt = time - previous.mTime;

                float speed = dt > 0 ? 1000 * distance / dt : 0;
                if (dt > 5 * 1000 && distance > 2) {
                    if (speed < 5) {
                        averageSpeed += distance;
                        previous = current;
                        end = time;
                    }
                }
            }
            return end - first > 0 ? 1000 * averageSpeed / (end - first) : 0;
        }
        return 0;
    }

    /**
     * True only when the point's provider string equals the platform's GPS provider name.
     */
    private static boolean isGpsLocation(DriveLocation location) {
        return location.mProvider.equals(LocationManager.GPS_PROVIDER);
    }

    /**
     * While ActivityRecordManager is active, the record goes to it as a walking record, and a null
     * record is handed over too. Otherwise only a non-null record is written to the record
     * database, which is closed after the insert.
     */
    public void generateReport(Context context, long startTime, long endTime) {
        UserActivityRecord record = buildRecord(context, startTime, endTime);
        if (ActivityRecordManager.INSTANCE.isActive()) {
            if (record != null)
                record.type = ActivityEnum.WALKING.getValue();
            ActivityRecordManager.INSTANCE.addRecord(record);
        } else if (record != null) {
            KLog.info(TAG_DRIVE_BEHAVIOR, "BehaviorCheck== " + DriveLocationUtils.formatTime(record.startTime) + " " + DriveLocationUtils.formatTime(record.endTime));
            DriveRecordDatabase db = DriveRecordDatabase.getDb(context);
            record.type = ActivityEnum.WALKING.getValue();
            db.recordDao().insertAll(record);
            db.close();
        }

        KLog.info(TAG_DRIVE_BEHAVIOR, "generateDrivingReport:" + (record == null ? " null" : record.toString()));

    }

}

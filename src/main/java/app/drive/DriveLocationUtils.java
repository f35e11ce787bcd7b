/*
 * Static helpers for trip location points. They convert a DriveLocation into an android Location
 * to measure distance and bearing, and compare two headings. They also turn metres and
 * milliseconds into metres per second, sum a path length that ignores jitter, serialise points to
 * JSON with Gson and format times.
 */
package app.drive;

import android.location.Location;

import com.google.gson.Gson;
import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveRecordLocation;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public abstract class DriveLocationUtils {
    /**
     * 计算角度差
     */
    public static float angleDifference(float b1, float b2) {
        // For bearings in 0..360, wraps the raw difference into 0..360 and then folds anything
        // over 180 back, giving the smaller angle. Example: 10 and 350 give -340, then 20.
        float d = b1 - b2;
        d = d < 0 ? d + 360 : d;
        d = d > 180 ? 360 - d : d;
        return d;
    }

    /**
     * 计算方位角
     */
    public static float bearingBetween(DriveLocation a, DriveLocation b) {
        Location loc0 = toAndroidLocation(a);
        Location loc1 = toAndroidLocation(b);
        // bearingTo returns -180..180, and adding 360 to negative values maps the result into
        // 0..360.
        float bearing = loc0.bearingTo(loc1);
        return bearing < 0 ? bearing + 360 : bearing;
    }

    /**
     * 计算间距
     */
    public static float distanceBetween(DriveLocation a, DriveLocation b) {
        Location loc0 = toAndroidLocation(a);
        Location loc1 = toAndroidLocation(b);
        return loc0.distanceTo(loc1);
    }

    //速度 米/秒
    public static float calculateSpeed(long distance, long time) {
        // Distance in metres times 1000 over milliseconds gives metres per second: 600 m over
        // 120000 ms is 5.0. A zero time returns 0.
        if (time == 0) return 0;
        return distance * 1000f / time;
    }

    /**
     * 计算总距离
     */
    public static int calculateTotalDistance(List<DriveLocation> driveLocations) {
        if (driveLocations.isEmpty()) {
            return 0;
        }
        int distance = 0;
        // Anchors at the first point and advances only past points more than 10 s and 50 m away.
        // Each addition truncates the total to whole metres.
        DriveLocation last = driveLocations.get(0);
        for (DriveLocation item : driveLocations) {
            float currDistance = distanceBetween(item, last);
            if (item.mTime - last.mTime > 10 * 1000 && currDistance > 50) {
                distance += currDistance;
                last = item;
            }
        }
        return distance;
    }

    public static Location toAndroidLocation(DriveLocation poi) {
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
     * Keeps only latitude, longitude and time from each point before Gson serialises the list.
     */
    public static String toJson2(List<DriveLocation> driveRowDataLocations) {
        List<DriveRecordLocation> locations = new LinkedList<>();
        for (DriveLocation item : driveRowDataLocations) {
            DriveRecordLocation poi = new DriveRecordLocation();
            poi.latitude = item.mLatitude;
            poi.longitude = item.mLongitude;
            poi.time = item.mTime;
            locations.add(poi);
        }
        return new Gson().toJson(locations);
    }

    public static float getMaxSpeed(List<DriveLocation> locationList) {
        float max = 0;
        if (!locationList.isEmpty()) {
            for (DriveLocation item : locationList) {
                if (item.mSpeed > max) {
                    max = item.mSpeed;
                }
            }
        }
        return max;
    }


    public static String formatTime(long time) {
        // Builds a new formatter on each call, using the default locale and time zone; the output
        // has no year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        return simpleDateFormat.format(time);
    }
}

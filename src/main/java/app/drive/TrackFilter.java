/*
 * Removes fixes whose speed from the previously kept fix is far above the track's average speed.
 * Per-step speeds give a variance that sets the threshold. A forward pass and a backward pass are
 * both run, and filterTrack keeps whichever retains more fixes.
 */
package app.drive;

import com.cydalin.geo.core.drive.bean.DriveLocation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.log.KLog;

public abstract class TrackFilter {
    public static List filterTrack(List list) {
        List result = new LinkedList();
        if (!list.isEmpty()) {
            // The average speed is total distance over the absolute time between the first and
            // last fix.
            float speedAver = DriveLocationUtils.calculateSpeed(DriveLocationUtils.calculateTotalDistance(list), Math.abs(((DriveLocation) list.get(0)).mTime - ((DriveLocation) list.get(list.size() - 1)).mTime));
            DriveLocation prev = (DriveLocation) list.get(0);
            List value = new LinkedList();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                DriveLocation loc = (DriveLocation) iterator.next();
                // The first value pairs the first fix with itself; each later value uses the step
                // from the preceding fix.
                float temp = DriveLocationUtils.calculateSpeed((long) DriveLocationUtils.distanceBetween(loc, prev), Math.abs(loc.mTime - prev.mTime));
                value.add(Float.valueOf(temp));
                prev = loc;
            }
            float varianceSpeed = FloatStatistics.variance(value);
            KLog.debug("speedAver=" + speedAver + " varianceSpeed=" + varianceSpeed + " varianceSpeed2=" + FloatStatistics.variance(value, speedAver) + " " + value.toString());
            List varianceFilterList = thinPoints(list, speedAver, varianceSpeed, false);
            List varianceFilterList2 = thinPoints(list, speedAver, varianceSpeed, true);
            KLog.debug("result.size()=" + varianceFilterList.size() + " varianceFilterList2.size()=" + varianceFilterList2.size());
            // On a tie the backward pass is returned.
            if (varianceFilterList.size() > varianceFilterList2.size()) {
                result.addAll(varianceFilterList);
            } else {
                result.addAll(varianceFilterList2);
            }
        }
        return result;
    }

    // Drops points reached at a speed far above the average, walking forwards or backwards.
    private static List thinPoints(List list, float speedAver, float varianceSpeed, boolean isReverse) {
        // Copies the input so reversing never changes the caller's list. filterTrack only calls
        // this with a non-empty list, which get(0) requires.
        List list2 = new LinkedList(list);
        if (isReverse) {
            Collections.reverse(list2);
        }
        List varianceFilterList = new LinkedList();
        DriveLocation prev = (DriveLocation) list2.get(0);
        Iterator iterator = list2.iterator();
        while (iterator.hasNext()) {
            DriveLocation loc = (DriveLocation) iterator.next();
            float temp = DriveLocationUtils.calculateSpeed((long) DriveLocationUtils.distanceBetween(loc, prev), Math.abs(loc.mTime - prev.mTime));
            float s2 = temp - speedAver;
            // A fix is dropped only if it is faster than average and its squared deviation exceeds
            // three times the variance. For example, with average 5 and variance 4, a step speed
            // of 9 gives 16 > 12 and the fix is dropped. prev then stays put, so the next fix is
            // measured from the last kept one.
            if (s2 * s2 > 3.0f * varianceSpeed && temp > speedAver) {
                continue;
            }
            varianceFilterList.add(loc);
            prev = loc;
        }
        if (isReverse) {
            // Reversing again restores time order for the backward pass.
            Collections.reverse(varianceFilterList);
        }
        return varianceFilterList;
    }


}

package com.cydalin.geo.core.drive.bean;

/**
 * A point of a drive record's track, brake or over-speed list, as stored in its JSON.
 */
public class DriveRecordLocation {
    public double latitude;
    public double longitude;
    public long time;
    public String address;

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + ")@" + time;
    }
}

package com.cydalin.geo.core.drive.bean;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored fix in tab_location; mHAcc and mVAcc are the horizontal and vertical accuracy.
 */
@Entity(tableName = "tab_location")
public class DriveLocation implements Cloneable {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String mProvider;
    public long mTime;
    public double mLatitude;
    public double mLongitude;
    public double mAltitude;
    public float mHAcc;
    public float mSpeed;
    public float mBearing;
    public float mVAcc;
    public String wifi;

    /** A copy of every field, id included. */
    public DriveLocation getCloneBean() {
        try {
            return (DriveLocation) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "DriveLocation{" + mProvider + " " + mTime + " (" + mLatitude + "," + mLongitude + ") acc=" + mHAcc + " speed=" + mSpeed + "}";
    }
}

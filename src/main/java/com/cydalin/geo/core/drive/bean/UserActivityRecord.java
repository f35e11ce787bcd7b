package com.cydalin.geo.core.drive.bean;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A finished drive, ride or walk waiting for upload. type is an ActivityEnum value; location,
 * overSpeed and brake are JSON lists of DriveRecordLocation; speeds are in m/s, distance in m.
 */
@Entity(tableName = "tab_record")
public class UserActivityRecord {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int type;
    public long startTime;
    public long endTime;
    public int distance;
    public float highSpeed;
    public String startAddress;
    public String endAddress;
    public String location;
    public String overSpeed;
    public String brake;

    @Override
    public String toString() {
        return "UserActivityRecord{id=" + id + ", type=" + type + ", startTime=" + startTime + ", endTime=" + endTime
                + ", distance=" + distance + ", highSpeed=" + highSpeed + ", startAddress='" + startAddress
                + "', endAddress='" + endAddress + "'}";
    }
}

/*
 * Aggregates drive statistics: the total drives, over-speed and brake counts, and the drive
 * records with their data lists. toString prints all five fields.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class DriveBean {

    public int total_drives;
    public int over_speed_num;
    public int brake_num;
    public List<DriveRecordBean> drives;
    public List<DriveRecordDataBean> dataList;

    @Override
    public String toString() {
        return "DriveBean{" +
                "total_drives=" + total_drives +
                ", over_speed_num=" + over_speed_num +
                ", brake_num=" + brake_num +
                ", drives=" + drives +
                ", dataList=" + dataList +
                '}';
    }
}

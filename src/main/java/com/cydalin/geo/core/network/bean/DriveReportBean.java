/*
 * Summarises drives with a total count, top speed and distance, plus two integer lists for
 * high-speed and hard-brake figures. toString prints every field.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class DriveReportBean {

    public int total_drives;
    public float top_speed;
    public int total_distance;

    public List<Integer> high_speed;
    public List<Integer> hard_brake;

    @Override
    public String toString() {
        return "DriveReportBean{" +
                "total_drives=" + total_drives +
                ", top_speed=" + top_speed +
                ", total_distance=" + total_distance +
                ", high_speed=" + high_speed +
                ", hard_brake=" + hard_brake +
                '}';
    }
}

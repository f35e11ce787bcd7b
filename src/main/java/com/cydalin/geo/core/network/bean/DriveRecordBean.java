/*
 * Describes one drive: its circle, type, start and end times, distance, top speed, and brake and
 * over-speed counts, plus a raw data string.
 */
package com.cydalin.geo.core.network.bean;

import app.util.DateUtils2;

public class DriveRecordBean {

    public int circle_id;
    public int type;
    public long start_time;
    public long end_time;
    public int distance;
    public double high_speed;
    public int brake_num;
    public int over_speed_num;
    public String data;

    @Override
    public String toString() {
        // Formats both times through DateUtils2.formatDateTimeFull and leaves out the data string.
        return "DriveRecordBean{" +
                "circle_id=" + circle_id +
                "type=" + type +
                ", start_time=" + DateUtils2.formatDateTimeFull(start_time) +
                ", end_time=" + DateUtils2.formatDateTimeFull(end_time) +
                ", distance=" + distance +
                ", high_speed=" + high_speed +
                ", brake_num=" + brake_num +
                ", over_speed_num=" + over_speed_num +
                '}';
    }
}

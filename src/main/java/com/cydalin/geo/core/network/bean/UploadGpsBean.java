/*
 * Payload of a circle_id and a list of GpsInfo points, each a long time and string data. The outer
 * toString prints the list, so each point's time appears formatted by DateUtils2, and an unset
 * list prints as null.
 */
package com.cydalin.geo.core.network.bean;

import app.util.DateUtils2;

import java.util.List;

public class UploadGpsBean {

    public int circle_id;

    public List<GpsInfo> gps;

    @Override
    public String toString() {
        return "UploadGpsBean{" +
                "circle_id=" + circle_id +
                ", gps=" + gps +
                '}';
    }

    public static class GpsInfo {
        public long time;

        public String data;

        @Override
        public String toString() {
            return "GpsInfo{" +
                    "time=" + DateUtils2.formatDateTimeFull(time) +
                    ", data='" + data + '\'' +
                    '}';
        }
    }
}

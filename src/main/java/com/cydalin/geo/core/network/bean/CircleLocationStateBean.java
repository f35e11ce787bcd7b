/*
 * Pairs a circle id with an integer gps_status, and toString prints both for logging.
 */
package com.cydalin.geo.core.network.bean;

public class CircleLocationStateBean {

    public int circle_id;
    public int gps_status;

    @Override
    public String toString() {
        return "CircleLocationStateBean{" +
                "circle_id=" + circle_id +
                ", gps_status=" + gps_status +
                '}';
    }
}

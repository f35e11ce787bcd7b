/*
 * Holds a fence id, an integer event type and a long event time, and implements Serializable;
 * toString prints all three.
 */
package com.cydalin.geo.core.network.bean;

import java.io.Serializable;

public class GeofenceEventBean implements Serializable {

    public int fence_id;
    public int event_type;
    public long event_time;

    @Override
    public String toString() {
        return "GeofenceEventBean{" +
                "fence_id=" + fence_id +
                ", event_type=" + event_type +
                ", event_time=" + event_time +
                '}';
    }
}

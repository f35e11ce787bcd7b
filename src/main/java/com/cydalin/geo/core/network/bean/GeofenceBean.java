/*
 * Describes one geofence: its id, name, type, owner uid, fence_data string, circle, radius, place,
 * notification value, and per-user arrival and departure settings. toString prints every field.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class GeofenceBean {

    public int id;
    public String fence_name;
    public int fence_type;
    public int uid;
    public String fence_data;
    public int circle_id;
    public GeofencePlace place;
    public int notification;
    /**
     * Each GeofenceNotifySetBean entry pairs a uid with arrival and departure flags.
     */
    public List<GeofenceNotifySetBean> setting;
    public int radius;

    @Override
    public String toString() {
        return "GeofenceBean{" +
                "id=" + id +
                ", fence_name='" + fence_name + '\'' +
                ", fence_type=" + fence_type +
                ", uid=" + uid +
                ", fence_data='" + fence_data + '\'' +
                ", circle_id=" + circle_id +
                ", radius=" + radius +
                ", place=" + place +
                ", notification=" + notification +
                ", setting=" + setting+
                '}';
    }
}

/*
 * Per-user notify flags for arrival and departure, both true by default.
 */
package com.cydalin.geo.core.network.bean;

public class GeofenceNotifySetBean {

    public boolean arrival=true;
    public boolean departure=true;
    public int uid;
}

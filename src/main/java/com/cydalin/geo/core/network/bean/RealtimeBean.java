/*
 * Carries one long view_interval, filled by field name and printed by toString.
 */
package com.cydalin.geo.core.network.bean;

public class RealtimeBean {

    public long view_interval;

    @Override
    public String toString() {
        return "RealtimeBean{" +
                "view_interval=" + view_interval +
                '}';
    }
}

/*
 * Holds a drive's start and end addresses and three DriveRecordLocation lists: brake points,
 * over-speed points and route locations.
 */
package com.cydalin.geo.core.network.bean;

import com.cydalin.geo.core.drive.bean.DriveRecordLocation;

import java.util.List;

public class DriveRecordDataBean {

    public String start_address;
    public String end_address;
    public List<DriveRecordLocation> brake;
    public List<DriveRecordLocation> over_speed;
    public List<DriveRecordLocation> location;

    @Override
    public String toString() {
        // Omits the location list; the brake and over-speed lists print through their elements'
        // toString.
        return "DriveRecordDataBean{" +
                "start_address='" + start_address + '\'' +
                ", end_address='" + end_address + '\'' +
                ", brake=" + brake +
                ", over_speed=" + over_speed +
                '}';
    }

}

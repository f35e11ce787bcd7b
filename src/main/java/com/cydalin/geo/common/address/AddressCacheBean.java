/*
 * Holds one cached reverse-geocoding result, a formatted address with the coordinates it belongs
 * to, which Gson stores as a JSON list in shared preferences.
 */
package com.cydalin.geo.common.address;

import java.io.Serializable;

public class AddressCacheBean implements Serializable
{
    public String address = "";
    public double latitude;
    public double longitude;
    public long time;

    @Override
    public String toString() {
        return "AddressCacheBean{" +
                "address='" + address + '\'' +
                ", latitude,longitude=" + latitude + "," +longitude+
                ", time=" + time +
                '}';
    }
}

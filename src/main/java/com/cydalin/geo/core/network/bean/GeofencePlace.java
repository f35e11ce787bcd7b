/*
 * Holds an address, empty by default, and a latitude and longitude as doubles; toString labels it
 * Place.
 */
package com.cydalin.geo.core.network.bean;

public class GeofencePlace {

    public String address = "";
    public double latitude;
    public double longitude;

    @Override
    public String toString() {
        return "Place{" +
                "address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}

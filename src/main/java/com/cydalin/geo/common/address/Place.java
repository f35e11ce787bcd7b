/*
 * Mutable record of one location sample: address, coordinates and accuracy, plus charge,
 * electricity, speed and activity values. The copy constructor copies every field, and a null
 * source leaves the defaults, an empty address and zeros.
 */
package com.cydalin.geo.common.address;

public class Place
{
    public String address = "";
    public int charge;

    @Override
    public String toString() {
        return "Place{" +
                "address='" + address + '\'' +
                ", latitude=" + latitude +
                "," + longitude +
                ", accuracy=" + accuracy +
                ", charge=" + charge +
                ", electricity=" + electricity +
                ", speed=" + speed +
                ", activity=" + activity +
                '}';
    }

    public int electricity;
    public float speed;
    public double latitude;
    public double longitude;
    public float accuracy;
    public int activity;

    public Place(){

    }

    /**
     * Copies by assignment, so both objects share the same address String, which is immutable.
     */
    public Place(Place place) {
        if (place == null) {
            return ;
        }
        address = place.address;
        latitude = place.latitude;
        longitude = place.longitude;
        accuracy = place.accuracy;
        charge = place.charge;
        electricity = place.electricity;
        speed = place.speed;
        activity = place.activity ;
    }
}

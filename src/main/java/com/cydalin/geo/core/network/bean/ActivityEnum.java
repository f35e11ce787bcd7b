/*
 * Enumerates activity kinds, each with a fixed integer code from 0 (UNKNOWN) to 5 (STILL),
 * returned by getValue.
 */
package com.cydalin.geo.core.network.bean;

public enum ActivityEnum {

    UNKNOWN(0),
    IN_VEHICLE(1),
    ON_BICYCLE(2),
    WALKING(3),
    RUNNING(4),
    STILL(5);


    private final int value;

    private ActivityEnum(int value) {
        this.value = value;
    }


    public final int getValue() {
        return value;

    }
}

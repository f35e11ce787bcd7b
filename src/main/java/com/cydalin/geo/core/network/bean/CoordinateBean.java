/*
 * Carries latitude and longitude as strings, not as numbers.
 */
package com.cydalin.geo.core.network.bean;

public class CoordinateBean {

    public String latitude;
    public String longitude;

}

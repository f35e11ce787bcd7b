/*
 * Pairs a circle id with its msg_key string.
 */
package com.cydalin.geo.core.network.bean;

public class CircleKeyBean {

    public int circle_id;
    public String msg_key;
}

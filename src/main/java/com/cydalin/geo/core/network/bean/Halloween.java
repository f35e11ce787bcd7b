/*
 * Carries one activity string field and nothing else.
 */
package com.cydalin.geo.core.network.bean;

public class Halloween {

    public String activity;
}

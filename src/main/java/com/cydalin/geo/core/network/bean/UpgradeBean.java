/*
 * Holds two strings, body and version, each read by field name.
 */
package com.cydalin.geo.core.network.bean;

public class UpgradeBean {
    public String body;
    public String version;
}

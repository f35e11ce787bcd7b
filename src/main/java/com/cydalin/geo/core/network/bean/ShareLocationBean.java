/*
 * Holds a single web_url string, mapped by its field name.
 */
package com.cydalin.geo.core.network.bean;

public class ShareLocationBean {
    public String web_url;
}

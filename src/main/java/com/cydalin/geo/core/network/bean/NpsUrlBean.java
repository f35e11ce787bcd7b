/*
 * Carries a single url string and nothing else.
 */
package com.cydalin.geo.core.network.bean;

public class NpsUrlBean {

    public String url;
}

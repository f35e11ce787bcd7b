/*
 * A reply envelope with session id, action, result, message and an integer status.
 */
package com.cydalin.geo.core.network.bean;

public class NpsResponseBean {

    public String session_id;
    public String action;
    public String result;
    public String msg;
    public int status;
}

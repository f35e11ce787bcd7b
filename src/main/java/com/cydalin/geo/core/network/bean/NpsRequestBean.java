/*
 * A generic message envelope with version, mode, session id, action and typed params; the three
 * static strings hold the mode values defined here.
 */
package com.cydalin.geo.core.network.bean;

public class NpsRequestBean<T> {

    static public String MODE_H5_TO_APP = "h5_to_app";
    static public String MODE_APP_TO_H5 = "app_to_h5";
    static public String MODE_APP_TO_RESP = "app_no_resp";


    public String version;
    public String mode;
    public String session_id;
    public String action;
    public T params;

}

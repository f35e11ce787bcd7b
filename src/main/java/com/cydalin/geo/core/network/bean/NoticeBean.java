/*
 * A page of notice items with a string next_pk; each item has a location, log time, message,
 * notice type and uid.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class NoticeBean {

    public String next_pk;
    public List<NoticeItemBean> items;

    public static class NoticeItemBean {

        public String location;
        public long log_time;
        public String msg;
        public int notice_type;
        public int uid;
    }
}

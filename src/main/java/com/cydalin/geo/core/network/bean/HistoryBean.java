/*
 * Holds a page of SecurePlace rows with a next_id value and a msg_key, a separate last_day list
 * and a single real_time place. toString prints all five.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class HistoryBean {

    public int next_id;
    public String msg_key;
    public List<SecurePlace> rows;
    public List<SecurePlace> last_day;
    public SecurePlace real_time;

    @Override
    public String toString() {
        return "HistoryBean{" +
                "next_id=" + next_id +
                ", msg_key='" + msg_key + '\'' +
                ", rows=" + rows +
                ", last_day=" + last_day +
                ", real_time=" + real_time +
                '}';
    }
}

/*
 * Holds SecurePlace rows with a string next_pk, one real_time place and a list of DriveRecordBean
 * reports, all printed by toString.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class HistoryReportBean {

    public String next_pk;
    public List<SecurePlace> rows;
    public SecurePlace real_time;
    public List<DriveRecordBean> report;

    @Override
    public String toString() {
        return "HistoryReportBean{" +
                "next_pk='" + next_pk + '\'' +
                ", rows=" + rows +
                ", real_time=" + real_time +
                ", report=" + report +
                '}';
    }
}

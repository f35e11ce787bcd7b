/*
 * Caches a HistoryReportBean together with a lastTime stamp and an isAll flag.
 */
package com.cydalin.geo.core.network.bean;

public class FootPrintCacheBean {
    public HistoryReportBean historyReportBean;
    public long lastTime;
    public boolean isAll;
 }

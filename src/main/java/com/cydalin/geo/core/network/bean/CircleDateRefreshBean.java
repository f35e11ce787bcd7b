/*
 * Holds one circle's refresh payload: the circle info, a last-update timestamp, lists of join and
 * recover requests, and new-notice counters. These are exposed through plain getters and setters
 * whose names mirror the snake_case fields.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public final class CircleDateRefreshBean {

    /**
     * circle_info is a single CircleBean, and setCircle_info replaces it whole.
     */
    private CircleBean circle_info;
    private long circle_last_update;
    /**
     * The list fields stay null until they are set, and the getters return the stored reference,
     * not a copy.
     */
    private List<JoinRequestBean> circle_join_request;
    private List<JoinRequestBean> circle_recover_request;
    private List<NewNoticeBean> circle_new_notice;

    public final CircleBean getCircle_info() {
        return circle_info;
    }

    public final List<JoinRequestBean> getCircle_join_request() {
        return circle_join_request;
    }

    public final long getCircle_last_update() {
        return circle_last_update;
    }

    public final List<NewNoticeBean> getCircle_new_notice() {
        return circle_new_notice;
    }

    public final List<JoinRequestBean> getCircle_recover_request() {
        return circle_recover_request;
    }

    public final void setCircle_info(CircleBean circleBeans) {
        this.circle_info = circleBeans;
    }

    public final void setCircle_join_request(List<JoinRequestBean> circle_join_request) {
        this.circle_join_request = circle_join_request;
    }

    /**
     * This is a plain assignment with no check, so any value overwrites the current one, including
     * an older one.
     */
    public final void setCircle_last_update(long circle_last_update) {
        this.circle_last_update = circle_last_update;
    }

    public final void setCircle_new_notice(List<NewNoticeBean> circle_new_notice) {
        this.circle_new_notice = circle_new_notice;
    }

    public final void setCircle_recover_request(List<JoinRequestBean> circle_recover_request) {
        this.circle_recover_request = circle_recover_request;
    }
}

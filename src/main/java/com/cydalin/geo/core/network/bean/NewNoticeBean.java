/*
 * Holds per-circle notice counters (a general count, check-ins and SOS alerts) and a last update
 * time, behind final getters and setters named after the snake_case fields.
 */
package com.cydalin.geo.core.network.bean;

public final class NewNoticeBean {
    private int circle_id;
    private int count;
    private int check_in_count;
    private int sos_count;
    /**
     * This is a long and is left out of toString, unlike the four int fields.
     */
    private long last_update_time;

    public final int getCheck_in_count() {
        return check_in_count;
    }

    public final int getCircle_id() {
        return circle_id;
    }

    /**
     * count is kept separate from check_in_count and sos_count; the class does not sum them.
     */
    public final int getCount() {
        return count;
    }

    public final long getLast_update_time() {
        return last_update_time;
    }

    public final int getSos_count() {
        return sos_count;
    }

    /**
     * The setters assign without checks, so negative counts are stored as given.
     */
    public final void setCheck_in_count(int check_in_count) {
        this.check_in_count = check_in_count;
    }

    public final void setCircle_id(int circle_id) {
        this.circle_id = circle_id;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setLast_update_time(long last_update_time) {
        this.last_update_time = last_update_time;
    }

    public final void setSos_count(int sos_count) {
        this.sos_count = sos_count;
    }


    @Override
    public String toString() {
        return "JoinRequestBean{" +
                "circle_id=" + circle_id +
                ", count=" + count +
                ", check_in_count=" + check_in_count +
                ", sos_count=" + sos_count +
                '}';
    }

}

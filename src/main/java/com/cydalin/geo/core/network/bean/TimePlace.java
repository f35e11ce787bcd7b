/*
 * A Place with a start time and an end_time, both 0 until set; toString formats both through
 * DateUtils2 and appends Place's own text.
 */
package com.cydalin.geo.core.network.bean;

import app.util.DateUtils2;

import com.cydalin.geo.common.address.Place;

public class TimePlace extends Place {

	public long time = 0;

	public long end_time = 0;

	public TimePlace() {
	}

	@Override
	public String toString() {
		return "TimePlace{" +
				"time=" + DateUtils2.formatDateTimeFull(time) +
				", endTime=" + DateUtils2.formatDateTimeFull(end_time) +
				", Place=" + super.toString() +
				'}';
	}

	/**
	 * Leaves both times 0; only the TimePlace overload below copies them.
	 */
	public TimePlace(Place place) {
		super(place);
	}

	public TimePlace(TimePlace point) {
		super(point);
		this.time = point.time;
		this.end_time = point.end_time;
	}
}

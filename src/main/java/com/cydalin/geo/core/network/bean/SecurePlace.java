/*
 * Pairs a long time with a string payload; toString shows time through
 * DateUtils2.formatDateTimeFull, not as a raw number.
 */
package com.cydalin.geo.core.network.bean;

import app.util.DateUtils2;

public class SecurePlace {

	public long 	time;

	public String 	data;

	@Override
	public String toString() {
		return "SecurePlace{" +
				"time=" + DateUtils2.formatDateTimeFull(time) +
				", data='" + data + '\'' +
				'}';
	}
}

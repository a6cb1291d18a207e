/*
 * Base of the day-grouped grid items: a fixed yyyy-MM-dd text that YMDComparator sorts on, and a
 * settable header id.
 */
package com.fenletro.cloud.bean;

/**
 * An item of a grid grouped by day: its yyyy-MM-dd text and the header id of that day.
 */
public class DayItem {
	private final String time;
	private int headerId;

	DayItem(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public int getHeaderId() {
		return headerId;
	}

	public void setHeaderId(int headerId) {
		this.headerId = headerId;
	}
}

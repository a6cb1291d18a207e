/*
 * Comparator for day-grouped grid items that compares only their day texts.
 */
package com.fenletro.cloud.custom.view.pullandgridviewgroup;

import com.fenletro.cloud.bean.DayItem;

import java.util.Comparator;

/**
 * Orders grid items by their yyyy-MM-dd text, newest day first. Collections.sort is stable, so a
 * day's items keep their order.
 */
public class YMDComparator implements Comparator<DayItem> {
	@Override
	public int compare(DayItem o1, DayItem o2) {
		// The operands are swapped to sort in descending order; the fixed-width yyyy-MM-dd form
		// makes text order match date order.
		return o2.getTime().compareTo(o1.getTime());
	}
}

/*
 * Grid item for one history message: the message is held unchanged and its day text goes to
 * DayItem for sorting.
 */
package com.fenletro.cloud.bean;

import com.fenletro.cloud.bean.mcld.mcld_msg;

/**
 * A history message with its yyyy-MM-dd day, grouped under the header of that day.
 */
public class GridItemOld extends DayItem {
	private final mcld_msg mcld_msg;

	public GridItemOld(mcld_msg mcld_msg, String ymd) {
		super(ymd);
		this.mcld_msg = mcld_msg;
	}

	public mcld_msg getMcld_msg() {
		return mcld_msg;
	}
}

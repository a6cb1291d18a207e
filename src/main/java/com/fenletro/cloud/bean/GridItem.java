/*
 * Grid item for one video segment: the segment is held unchanged and its day text goes to DayItem
 * for sorting and grouping.
 */
package com.fenletro.cloud.bean;

import com.fenletro.cloud.bean.mcld.mcld_cls_segs;

/**
 * A video segment with its yyyy-MM-dd day, grouped under the header of that day.
 */
public class GridItem extends DayItem {
	private final mcld_cls_segs mcld_cls_segs;

	public GridItem(mcld_cls_segs mcld_cls_segs, String ymd) {
		super(ymd);
		this.mcld_cls_segs = mcld_cls_segs;
	}

	public mcld_cls_segs getMcld_cls_segs() {
		return mcld_cls_segs;
	}
}

package com.fenletro.cloud.custom.view.pullandgridviewgroup;

/**
 * YMDComparator for the history grid's items, GridItemOld.
 */
public class YMDComparatorOld extends YMDComparator {
}

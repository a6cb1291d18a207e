/*
 * Contract for grouped grid adapters: getHeaderId places each position in a group, and
 * getHeaderView builds that group's header, reusing convertView.
 */
package com.fenletro.cloud.custom.view.pullandgridviewgroup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid adapter whose items fall into groups: items with the same header id share one header.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}

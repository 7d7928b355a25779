/*
 * Caches one row's title and icon TextViews, finding each by platform id on first use, and carries
 * the row's item id and sort key set by the binder.
 */
package com.cyvivio.view.holder;

import android.view.View;
import android.widget.TextView;

public final class IconRowHolder {	
	private TextView titleView, iconView;
	private View itemView;
	
	public Integer itemId, sortKey;
	
	public IconRowHolder(View itemView) {
		this.itemView = itemView;
	}
	
	public final TextView getTitle() {
		if (titleView == null) {
			titleView = (TextView) itemView.findViewById(android.R.id.text1);
		}
		
		return titleView;
	}
	
	public final TextView getIcon() {
		if (iconView == null) {
			iconView = (TextView) itemView.findViewById(android.R.id.icon);
		}
		
		return iconView;
	}
	
	public final void showIcon() {
		getIcon().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unboxes itemId, so it must be set before the call.
	 */
	public final long getId() {
		return itemId;
	}
}

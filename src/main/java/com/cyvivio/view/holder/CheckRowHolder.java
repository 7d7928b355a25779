package com.cyvivio.view.holder;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Holder for a row built on the platform text1, text2 and checkbox ids. Each view is found on
 * first access and then reused while the row is recycled.
 */
public final class CheckRowHolder {
	protected View itemView;
	
	private CompoundButton checkBox;
	private TextView titleView, subtitleView;
	
	public CheckRowHolder(View itemView) {
		this.itemView = itemView;
	}
	
	/**
	 * Get the title view
	 * 
	 * @return Title view
	 */
	public final TextView getTitle() {
		if (titleView == null) {
			titleView = (TextView) itemView.findViewById(android.R.id.text1);
		}
		
		return titleView;
	}
	
	/**
	 * Get the subtitle view
	 * 
	 * @return Subtitle view
	 */
	public final TextView getSubtitle() {
		if (subtitleView == null) {
			subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
		}
		
		return subtitleView;
	}
	
	/**
	 * Get the checkbox
	 * 
	 * @return Checkbox
	 */
	public final CompoundButton getCheckbox() {
		if (checkBox == null) {
			checkBox = (CompoundButton) itemView.findViewById(android.R.id.checkbox);
		}
		
		return checkBox;
	}
}

/*
 * Holds one reminder row's views as a ContextWrapper around the given context. Its itemView,
 * button and text fields are public and set by the caller.
 */
package com.cyvivio.view.holder;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvivio.bplog.R;

public final class ReminderHolder extends ContextWrapper {
	private Switch reminderToggle;
	
	public Button editButton, deleteButton;
	public TextView titleView, timeView, repeatView;
	public View itemView;

	public ReminderHolder(Context base) {
		super(base);
	}
	
	/**
	 * Get the reminder toggle
	 * 
	 * @return Reminder toggle
	 */
	public final Switch getReminderToggle() {
		// itemView must be assigned before the first call. The toggle is then looked up once and
		// cached.
		if (reminderToggle == null) {
			reminderToggle = (Switch) itemView.findViewById(R.id.reminder_toggle);
		}
		
		return reminderToggle;
	}
}

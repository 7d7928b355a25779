/*
 * Lists reminders from a cursor, one row each with its text, time of day, a single or repeating
 * label, an on/off toggle, and edit and delete buttons. bindView rebinds every part on each call
 * because rows are recycled. It forwards toggles, edits and deletes, by reminder id, to the
 * hosting context. That context must implement ReminderToggleListener, DeleteRequestListener and
 * EditRequestListener, or the cast throws ClassCastException on first use. One Calendar is shared
 * across binds, and only its hour and minute are set.
 */
package com.cyvivio.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cyvivio.view.holder.ReminderHolder;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.R;
import com.cyvivio.reminders.DeleteRequestListener;
import com.cyvivio.reminders.EditRequestListener;
import com.cyvivio.reminders.ReminderToggleListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ReminderListAdapter extends SimpleCursorAdapter {
	private final Context mContext;
	private final SimpleDateFormat dateFormat;
	private final LayoutInflater inflater;
	private final Resources resources;
	/**
	 * Shared by every bind; its date fields keep whatever getInstance produced, since only hour
	 * and minute are changed.
	 */
	private final Calendar calendar;

	public ReminderListAdapter(final Context context) {
		super(context, R.layout.listview, null, new String[0], null, 0);
		mContext = context;
		resources = context.getResources();
		inflater = LayoutInflater.from(mContext);
		calendar = Calendar.getInstance();
		// Formats only a time of day.
		dateFormat = new SimpleDateFormat(BPLApp.getTimeFormat());
	}

	@Override public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.reminder_item, parent, false);
		// The holder is built from the context and its itemView is attached here rather than by
		// the constructor.
		final ReminderHolder holder = new ReminderHolder(context);
		holder.itemView = view;
		view.setTag(holder);
		return view;
	}

	@Override public void bindView(final View view, final Context context, final Cursor cursor) {
		// Columns 3 and 4 hold hour (24-hour) and minute.
		calendar.set(Calendar.HOUR_OF_DAY, cursor.getInt(3));
		calendar.set(Calendar.MINUTE, cursor.getInt(4));

		final int reminderId = cursor.getInt(0);
		final ReminderHolder holder = (ReminderHolder) view.getTag();
		// A recycled row still holds the previous reminder's listener, which must not hear this
		// row's state being set.
		holder.getReminderToggle().setOnCheckedChangeListener(null);
		// A column 7 value above 0 means the reminder is enabled.
		holder.getReminderToggle().setChecked(cursor.getInt(7) > 0);

		if (holder.titleView == null) {
			holder.titleView = (TextView) holder.itemView.findViewById(R.id.reminder_text);
		}

		holder.titleView.setText(cursor.getString(2));

		if (holder.timeView == null) {
			holder.timeView = (TextView) holder.itemView.findViewById(R.id.reminder_time);
		}

		holder.timeView.setText(dateFormat.format(calendar.getTime()));
		// Column 6 must be non-null. A value equal to NONE after trimming gives the
		// single-reminder label; any other value counts as repeating.
		final String intervalKey = cursor.getString(6).trim();
		int stringId;

		if (intervalKey.equals(AppPaths.Granularity.Level.NONE.name())) {
			stringId = R.string.SingleReminder;
		} else {
			stringId = R.string.RepeatReminder;
		}

		if (holder.repeatView == null) {
			holder.repeatView = (TextView) holder.itemView.findViewById(R.id.ic_recurring_reminder);
		}

		holder.repeatView.setText(stringId);

		// Attached only after setChecked, so it reacts to later user toggles of this row's
		// reminder id.
		holder.getReminderToggle().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((ReminderToggleListener) mContext).onReminderToggled(reminderId, isChecked);
			}
		});

		if (holder.deleteButton == null) {
			holder.deleteButton = (Button) holder.itemView.findViewById(R.id.DeleteButton);
		}

		// Replaced on every bind so the captured id matches the row currently shown.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				((DeleteRequestListener) mContext).requestDelete(reminderId);
			}
		});

		if (holder.editButton == null) {
			holder.editButton = (Button) holder.itemView.findViewById(R.id.EditButton);
		}

		// Replaced on every bind for the same reason as the delete listener.
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				((EditRequestListener) mContext).requestEdit(reminderId);
			}
		});
	}
}

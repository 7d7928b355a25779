/*
 * Binds sensor rows to sensor_item views, showing column 1 in the name field, column 2 in the
 * address field, and a type label chosen from column 4. Views are inflated fresh in newView with
 * no holder, so each bind looks up its three TextViews again.
 */
package com.cyvivio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cyvivio.bplog.R;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.sensors.DeviceTypes.DeviceType;

public final class SensorListAdapter extends SimpleCursorAdapter {
	private final Context context;
	private final LayoutInflater inflater;

	public SensorListAdapter(Context _context) {
		super(_context, R.layout.sensor_item, null, SensorsProvider.SensorColumns.sensorColumnNames, null, 0);
		context = _context;
		inflater = LayoutInflater.from(context);
	}

	@Override public View newView(Context _context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.sensor_item, parent, false);
	}

	@Override public void bindView(View view, Context _context, Cursor cursor) {
		((TextView) view.findViewById(R.id.sensor_name)).setText(cursor.getString(1));
		((TextView) view.findViewById(R.id.sensor_macaddr)).setText(cursor.getString(2));
		final String deviceType = cursor.getString(4);
		final TextView typeText = (TextView) view.findViewById(R.id.sensor_type);

		// Enum.valueOf throws IllegalArgumentException for a name that is not a DeviceType. Each
		// of the two known types gets its own fixed string, and any other type gets a third.
		switch (DeviceType.valueOf(deviceType)) {
			case BP_MONITOR:
				typeText.setText("\ue876");
				break;

			case WEIGHING_SCALE:
				typeText.setText("\ue894");
				break;

			default:
				typeText.setText("\ue879");
				break;
		}

		// Stores the row's cursor position as an Integer tag on the view.
		view.setTag(cursor.getPosition());
	}
}

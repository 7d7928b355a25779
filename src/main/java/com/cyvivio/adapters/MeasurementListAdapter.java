/*
 * Shows measurements held in a MatrixCursor as checkable rows. Each row is titled with its
 * formatted timestamp and subtitled with either a weight converted to the app's unit or a blood
 * pressure text. Check states are kept in checkedPositions, keyed by row index, rather than in the
 * views. getView restores them onto recycled rows, and setItemChecked changes them.
 */
package com.cyvivio.adapters;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.cyvivio.view.holder.CheckRowHolder;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.sensors.DeviceTypes.DeviceType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MeasurementListAdapter extends SimpleCursorAdapter {
	private final SimpleDateFormat dateFormat;
	private final LayoutInflater inflater;
	private int layoutId;
	private String weightUnit;
	private MatrixCursor cursor;
	/**
	 * Public and sized to the row count at construction; rows never set read as unchecked.
	 */
	public SparseBooleanArray checkedPositions;

	public MeasurementListAdapter(Context context, MatrixCursor _cursor) {
		// The column mapping is unused in practice because getView fills each view itself.
		super(context, R.layout.multilist_item, _cursor, MeasurementColumns.columns, null);
		layoutId = R.layout.multilist_item;
		dateFormat = new SimpleDateFormat(BPLApp.getDateFormat() + " " + BPLApp.getTimeFormat());
		weightUnit = BPLApp.getWeightUnit();
		cursor = _cursor;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedPositions = new SparseBooleanArray(cursor.getCount());
	}

	/**
	 * Same as the other constructor, but rows use the given layout, which must provide the ids
	 * CheckRowHolder looks up.
	 */
	public MeasurementListAdapter(Context context, MatrixCursor _cursor, int customLayoutId) {
		super(context, customLayoutId, _cursor, MeasurementColumns.columns, null);
		layoutId = customLayoutId;
		dateFormat = new SimpleDateFormat(BPLApp.getDateFormat() + " " + BPLApp.getTimeFormat());
		weightUnit = BPLApp.getWeightUnit();
		cursor = _cursor;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedPositions = new SparseBooleanArray(cursor.getCount());
	}

	/**
	 * Overrides getView directly, so newView and bindView are bypassed and this method does all
	 * inflating and filling.
	 */
	@Override public View getView(int rowIndex, View convertView, ViewGroup parent) {
		final CheckRowHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new CheckRowHolder(convertView);
		} else {
			holder = (CheckRowHolder) convertView.getTag();
		}

		// If the move fails, the view is returned unchanged, keeping any text from its previous
		// row.
		if (cursor.moveToPosition(rowIndex)) {
			final String title = dateFormat.format(new Date(cursor.getLong(2)));
			holder.getTitle().setText(title);
			holder.getCheckbox().setChecked(checkedPositions.get(rowIndex, false));

			final String deviceTypeString = cursor.getString(1);
			// Enum.valueOf throws IllegalArgumentException when column 1 is not a DeviceType name.
			final DeviceType deviceType = DeviceType.valueOf(deviceTypeString);

			switch (deviceType) {
				case WEIGHING_SCALE: {
					double weight = cursor.getDouble(3);
					// Lowercased before comparison with the app's weight unit.
					String unit = cursor.getString(4).toLowerCase(Locale.getDefault());

					//Convert away from whatever unit the scale reports
					if (!unit.equals(weightUnit)) {
						// Any unit other than "kg" is treated as pounds. For example, 70 kg shown
						// in a different unit becomes 70 × 2.204622621848776 ≈ 154.32.
						if (unit.equals("kg")) {
							weight = weight * 2.204622621848776;
						} else {
							weight = weight * 0.45359237;
						}
					}

					BigDecimal bigWeight = new BigDecimal(weight).setScale(2, BigDecimal.ROUND_HALF_EVEN);
					// Value and unit are joined without a space.
					String subtitle = bigWeight.toPlainString() + weightUnit;
					holder.getSubtitle().setText(subtitle);
					break;
				}

				case BP_MONITOR: {
					String subtitle = cursor.getString(3);
					holder.getSubtitle().setText(subtitle);
					break;
				}

				// Other device types leave the subtitle as it was.
				default:
					break;
			}
		}
		convertView.setTag(holder);
		return convertView;
	}

	public void setItemChecked(int position, boolean checked) {
		checkedPositions.put(position, checked);
	}
}

/*
 * Column names, in order, of the measurement cursors that MeasurementListAdapter reads by index.
 */
package com.cyvivio.adapters;

public final class MeasurementColumns {
	public static final String[] columns = new String[] {
		"_id", "type", "timestamp", "value", "unit"
	};
}

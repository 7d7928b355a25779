/*
 * Collects the measurements of one device into a cursor. MessageHandler parses each measurement
 * message and calls onMeasurement, which keeps only records whose address matches the stored one
 * and appends one row per blood pressure or scale record. Device information messages are ignored.
 */
package com.cyvivio.sensors.handlers;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.cyvivio.sensors.DeviceTypes.DeviceType;

import java.util.Locale;

/**
 * A MessageHandler that fills a MatrixCursor with the measurements of a single device address.
 */
public final class AddressCursorHandler extends MessageHandler {
  private final String address;
  private final Context context;

  public MatrixCursor cursor;

  public AddressCursorHandler(String deviceAddress, MeasurementListener listener,
                              Context context, MatrixCursor cursor) {
    super(listener);
    this.context = context;
    this.cursor = cursor;
    // Normalised once here, the same way onMeasurement normalises each incoming address, so
    // matching ignores case and surrounding spaces.
    this.address = deviceAddress.toLowerCase(Locale.getDefault()).trim();
  }

  @Override
  final void onDeviceInfo(Bundle bundle) {}

  @Override
  final void onMeasurement(String macAddress, DeviceType type, String[] readings) {
    if (macAddress.toLowerCase(Locale.getDefault()).trim().equals(address) && readings != null) {
      switch (type) {
        case BP_MONITOR:
          // The row id is the current row count, so rows are numbered 0, 1, 2 in arrival order.
          // Readings 1 to 3 share one column, e.g. 120, 80 and 70 give "120/80@70".
          cursor.addRow(
              new Object[] {
                  cursor.getCount(),
                  type,
                  readings[0],
                  readings[1] + "/" + readings[2] + "@" + readings[3],
                  "" });
          break;
        case WEIGHING_SCALE:
          cursor.addRow(
              new Object[] {
                  cursor.getCount(),
                  type,
                  readings[0],
                  readings[1],
                  readings[2] });
          break;
        default:
          break;
      }

    }
  }
}

/*
 * Records devices and their measurements. Each device information message inserts a provider row
 * with the name and address, port -1 and an UNKNOWN type. Each parsed measurement appends a cursor
 * row in the same layout as AddressCursorHandler, then updates the provider row matching the
 * address with the measured type. Once an update changes at least one row, typeUpdated stops
 * further type updates and further device inserts.
 */
package com.cyvivio.sensors.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.sensors.DeviceTypes.DeviceType;

/**
 * A message handler which fills a MatrixCursor and records the device in the SensorsProvider.
 */
public final class DeviceRecorder extends MessageHandler {
  private final Context context;
  private final MatrixCursor cursor;
  /**
   * Stays false while no update has matched a row, so a device inserted after a failed update can
   * still get its type.
   */
  private boolean typeUpdated = false;

  public DeviceRecorder(MeasurementListener listener,  Context context, MatrixCursor cursor) {
    super(listener);
    this.context = context;
    this.cursor = cursor;
  }

  @Override
  final void onDeviceInfo(Bundle bundle) {
    if (!typeUpdated) {
      ContentValues device = new ContentValues(4);
      device.put("name", bundle.getString("deviceName"));
      device.put("macaddr", bundle.getString("deviceAddr"));
      device.put("port", -1);
      device.put("type", String.valueOf(DeviceType.UNKNOWN));

      context.getContentResolver().insert(SensorsProvider.CONTENT_URI, device);
    }
  }

  @Override
  final void onMeasurement(String macAddress, DeviceType type, String[] readings) {
    if (readings != null) {
      switch (type) {
        case BP_MONITOR:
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
              new Object[]{
                  cursor.getCount(),
                  type,
                  readings[0],
                  readings[1],
                  readings[2]});
          break;
        default:
          break;
      }

      if (!typeUpdated) {
        ContentValues typeInfo = new ContentValues(1);
        typeInfo.put("type", String.valueOf(type));

        // Runs for every non-null reading set, including types that added no cursor row, so such a
        // type is still stored.
        typeUpdated = (0 < context.getContentResolver().update(
            SensorsProvider.CONTENT_URI,
            typeInfo,
            "macaddr=?",
            new String[]{macAddress}));
      }
    }
  }
}

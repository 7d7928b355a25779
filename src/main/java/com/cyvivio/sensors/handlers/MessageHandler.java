/*
 * Dispatches Handler messages by their what code. Code 1 passes arg1 and arg2 to the listener as
 * previous and new status. Code 2 parses a byte record from the message bundle and passes address,
 * type and readings to onMeasurement. Code 3 hands the bundle to onDeviceInfo. Subclasses supply
 * those two methods, and other codes are ignored.
 */
package com.cyvivio.sensors.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvivio.sensors.DataParser;
import com.cyvivio.sensors.DeviceTypes.DeviceType;

/**
 * Messages handler.
 *
 */
public abstract class MessageHandler extends Handler {
  private MeasurementListener listener;

  public MessageHandler(MeasurementListener listener) {
    this.listener = listener;
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case 1:
        // Status update
        listener.onStatus(message.arg1, message.arg2);
        break;

      case 2:
        // Measurement data received
        Bundle data = message.getData();

        byte[] byteData = data.getByteArray("byteData");
        DeviceType deviceType = (DeviceType) data.getSerializable("deviceType");
        // Stays null for types other than BP_MONITOR and WEIGHING_SCALE, so onMeasurement is still
        // called, but with no readings.
        String[] readings = null;

        switch (deviceType) {
          case BP_MONITOR:
            readings = DataParser.parseRecord(byteData, DeviceType.BP_MONITOR);
            break;
          case WEIGHING_SCALE:
            readings = DataParser.parseRecord(byteData, DeviceType.WEIGHING_SCALE);
            break;
          default:
            break;
        }

        onMeasurement(
            message.getData().getString("deviceAddr"),
            deviceType,
            readings);
        break;

      case 3:
        // Device information
        onDeviceInfo(message.getData());
        break;

      default:
        break;
    }
  }

  abstract void onMeasurement(String macAddress, DeviceType type, String[] readings);

  abstract void onDeviceInfo(Bundle bundle);
}

/*
 * Receives connection status changes, as previous and new state, from status messages that
 * MessageHandler dispatches.
 */
package com.cyvivio.sensors.handlers;

public interface MeasurementListener {
  public void onStatus(int previousState, int state);
}

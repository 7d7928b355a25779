/*
 * Callback through which Bluetooth threads report BluetoothService state constants.
 */
package com.cyvivio.sensors;

public interface StateListener {

	public void setState(int state);
}

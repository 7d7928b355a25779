/*
 * Sensor kinds ConnectedThread recognises from a record's device code.
 */
package com.cyvivio.sensors;

public final class DeviceTypes {

	public static enum DeviceType {
		
		WEIGHING_SCALE,
		
		BP_MONITOR,
		
		UNKNOWN;
	}
}

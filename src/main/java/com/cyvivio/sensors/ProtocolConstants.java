/*
 * Bytes ConnectedThread writes back once it has read a complete record.
 */
package com.cyvivio.sensors;

public final class ProtocolConstants {

	public static final byte[] HANDSHAKE_BYTES = "PWA1".getBytes();
}

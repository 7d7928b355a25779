/*
 * Serves one accepted Bluetooth connection on its own thread. It announces the remote device to
 * the handler, then reads a single record made of a 60-byte header and a payload of at most 14
 * bytes. It acknowledges the record with the handshake bytes and posts it, with its device type,
 * as message 2. The listener hears RECEIVING when reading starts and QUITTED when run ends,
 * whether after success, end of stream, a bad size or an I/O error.
 */
package com.cyvivio.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConnectedThread extends Thread {

	private final StateListener listener;
	private final Handler handler;
	
	private final BluetoothSocket socket;

	public ConnectedThread (final BluetoothSocket socket, final StateListener listener, final Handler handler) {

		this.listener = listener;
		this.handler = handler;
		
		this.socket = socket;
	}

	@Override
	public final void run() {

		final BluetoothDevice device = socket.getRemoteDevice();
		
		final Bundle bundle = new Bundle();
		bundle.putString("deviceName", device.getName());
		bundle.putString("deviceAddr", device.getAddress());
		// Announce the connected device
		final Message deviceMsg = handler.obtainMessage(3, Integer.valueOf(-1));
		deviceMsg.setData(bundle);
		deviceMsg.sendToTarget();
		
		try {

			final InputStream is = socket.getInputStream();
			final byte buffer[] = new byte[14];

			int payloadSize = 0;
			int bytesRead = 0;

			// Holds 74 bytes: the header plus the largest allowed payload. Each read is capped at
			// what remains, so the buffer never overflows.
			final ByteBuffer dataBuf = ByteBuffer.allocate(74).order(ByteOrder.LITTLE_ENDIAN);

			listener.setState(BluetoothService.BT_STATE_RECEIVING);

			while (socket.isConnected() && dataBuf.hasRemaining()) {

				final int count = is.read(buffer, 0, Math.min(buffer.length, dataBuf.remaining()));
				if (count < 0) {
					break;
				}
				dataBuf.put(buffer, 0, count);

				bytesRead += count;

				if (payloadSize == 0 && bytesRead >= 60) {

					// The payload size is the little-endian int at offset 2, read once 60 bytes
					// are in; a value outside 0 to 14 ends the read without posting anything.
					payloadSize = dataBuf.getInt(2);
					if (payloadSize < 0 || payloadSize > dataBuf.capacity() - 60) {
						break;
					}
				}

				// Example: a size of 14 takes reads of 14 bytes up to 70, then a capped read of 4
				// reaching 74 = 14 + 60.
				if (bytesRead == (payloadSize + 60)) {

					final OutputStream os = socket.getOutputStream();
					os.write(ProtocolConstants.HANDSHAKE_BYTES);

					// The whole 74-byte backing array is posted, including any unused tail after a
					// shorter payload.
					final byte[] data = dataBuf.array();
					final Bundle b = new Bundle();
					b.putByteArray("byteData", data);
					b.putString("deviceAddr", device.getAddress());
					DeviceTypes.DeviceType deviceType = DeviceTypes.DeviceType.UNKNOWN;
					if (data.length >= 4) {
						// The device code is bytes 2 and 3, little-endian: 0x0e followed by 0x00
						// gives 14, a weighing scale. Codes other than 0xa and 0xe leave UNKNOWN.
						final short deviceCode = (short)(data[2] + (data[3] << 8));

						switch (deviceCode) {
							case 0xa: deviceType = DeviceTypes.DeviceType.BP_MONITOR; break;
							case 0xe: deviceType = DeviceTypes.DeviceType.WEIGHING_SCALE; break;
						}
					}
					b.putSerializable("deviceType", deviceType);

					// Hand the complete record over for processing
					final Message msg = handler.obtainMessage(2);
					msg.setData(b);
					msg.sendToTarget();
					break;
				}
			}
		}
		catch (IOException e) {
			// The quit state is reported below
		}
		finally {
			listener.setState(BluetoothService.BT_STATE_QUITTED);

		}
	}
}

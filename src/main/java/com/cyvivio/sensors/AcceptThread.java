/*
 * Listens for incoming Bluetooth RFCOMM connections on a server socket opened at construction, and
 * hands each accepted socket to a new ConnectedThread that shares the same listener and handler.
 * It reports LISTENING before each accept and CONNECTED after it. When accepting fails it reports
 * ERROR, then NONE.
 */
package com.cyvivio.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

final class AcceptThread extends Thread {

	private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Service socket
	private final BluetoothServerSocket serverSocket;

	private final StateListener listener;

	private final Handler handler;
	
	private boolean firstAccept;
	
	public AcceptThread(final StateListener stateListener, final Handler handler) throws IOException {

		this.listener = stateListener;
		this.handler = handler;
		
		this.firstAccept = true;
		
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.serverSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord("PWAccessP", SERVICE_UUID);
	}

	@Override
	public final void run() {
		
		try {
			
			while (true) {
				
				listener.setState(BluetoothService.BT_STATE_LISTENING);
				
				BluetoothSocket socket;
				
				if (firstAccept) {
				
					firstAccept = false;
					socket = serverSocket.accept();
				}
				else {
					// Only the first accept waits without limit; later ones time out after 5500
					// ms. So once a sensor has connected, the thread ends with ERROR then NONE
					// unless another connection arrives within 5.5 s.
					socket = serverSocket.accept(5500);
				}
				
				listener.setState(BluetoothService.BT_STATE_CONNECTED);
				
				final ConnectedThread connectedThread = new ConnectedThread(socket, listener, handler);
				connectedThread.start();
			}
		}
		catch (IOException e) {

			String.format("[bt service][server thread] %s", e.getMessage());
			listener.setState(BluetoothService.BT_STATE_ERROR);
			cancel();
			return;
		}
	}

	public final void cancel() {
		
		try {
			// Closing makes a pending accept throw, which ends run through its catch; the finally
			// reports NONE even when close itself fails.
			serverSocket.close();
		}
		catch (Exception e) { return; }
		finally {
			listener.setState(BluetoothService.BT_STATE_NONE);
		}
	}
}

/*
 * Holds one AcceptThread at a time and acts as its StateListener, turning every state change into
 * a handler message. start replaces any running accept thread with a new one, and stop closes it.
 * The BT_STATE constants are the values passed through setState.
 */
package com.cyvivio.sensors;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.IOException;

public final class BluetoothService implements StateListener {

	public static final int BT_STATE_NONE			= 1;
	public static final int BT_STATE_LISTENING		= 2;
	public static final int BT_STATE_CONNECTED		= 3;
	public static final int BT_STATE_RECEIVING		= 4;
	public static final int BT_STATE_QUITTED		= 5;
	public static final int BT_STATE_ERROR			= 6;
	
	// State machine
	private int state;

	private AcceptThread acceptThread;
	private Handler handler;
	
	public BluetoothService(final Handler handler) {
		this.handler = handler;
		this.state = BT_STATE_NONE;
	}

	/**
	 * Asks the user, through a system activity, to make the device discoverable for 300 seconds,
	 * unless it is already connectable and discoverable.
	 */
	public static void requestDiscoverable(final Context context) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			context.startActivity(i);
		}
	}

	@Override
	public final synchronized void setState(final int state) {
		new StringBuilder("[bt service] setState() ").append(this.state).append(" -> ").append(state);
		handler.obtainMessage(1, this.state, state).sendToTarget();
		this.state = state;
	}
	
	/**
	 * stop runs first, so an earlier server socket is closed before a new one is opened.
	 */
	public final void start() {
		
		try {
			stop();
			acceptThread = new AcceptThread(this, handler);
			acceptThread.start();
		}
		catch (IOException e) {
			// The server socket could not be opened: reported as the accept thread reports its
			// failure, ERROR, then NONE
			setState(BT_STATE_ERROR);
			setState(BT_STATE_NONE);
		}
	}
	
	/**
	 * cancel reports NONE; clearing the field lets a later start build a new thread.
	 */
	public final void stop() {
		
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}
}

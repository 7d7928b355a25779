/*
 * Two callbacks, one for a log entry added and one for a log entry removed.
 */
package com.cyvivio.callback;

public interface LogChangeListener {
	public void onLogAdded();
	public void onLogRemoved();
}

/*
 * Receives BPLApp's restore start and end notices and its data-change notices.
 */
package com.cyvivio.callback;

public interface DataListener {
	public void onRestoreProgress(boolean inProgress);
	public void onDataChanged();
}

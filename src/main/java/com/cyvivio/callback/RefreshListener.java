/*
 * A single argument-less callback, onRefresh, that returns nothing.
 */
package com.cyvivio.callback;

public interface RefreshListener {
	public void onRefresh();
}

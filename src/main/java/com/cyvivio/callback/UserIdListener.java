package com.cyvivio.callback;

/**
 * Callback carrying a progress count as an Integer.
 */
public interface UserIdListener {
	public void onProgress(Integer progress);
}

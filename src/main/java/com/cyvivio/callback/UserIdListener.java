package com.cyvivio.callback;

/**
 * Callback carrying the newly selected user id as an Integer.
 */
public interface UserIdListener {
	public void onUserIdChanged(Integer newId);
}

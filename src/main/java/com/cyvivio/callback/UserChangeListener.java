package com.cyvivio.callback;

import com.cyvivio.bplog.UserInfo;

/**
 * BPLApp.notifyUserChanged calls this on every registered listener with the current user.
 */
public interface UserChangeListener {
	public void onUserChanged(UserInfo user);
}

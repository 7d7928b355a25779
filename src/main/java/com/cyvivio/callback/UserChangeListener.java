/*
 * Gets the user passed to BPLApp.notifyUserChanged, once for each registered listener.
 */
package com.cyvivio.callback;

import com.cyvivio.bplog.NamedItem;

public interface UserChangeListener {
	public void onUserChanged(NamedItem user);
}

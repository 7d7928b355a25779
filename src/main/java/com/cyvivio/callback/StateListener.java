package com.cyvivio.callback;

import android.os.Bundle;

/**
 * Implementers write what they need to keep into outState.
 */
public interface StateListener {
	public void onSaveState(Bundle outState);
}

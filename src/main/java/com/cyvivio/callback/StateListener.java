package com.cyvivio.callback;

import android.os.Bundle;

/**
 * Receives the result of a task: actionOrigin, resultCode and filePath.
 */
public interface StateListener {
	public void onResult(Bundle result);
}

package com.cyvivio.callback;

import android.os.Bundle;

/**
 * Receives the result of a task: actionOrigin, resultCode and filePath.
 */
public interface ResultListener {
	public void onResult(Bundle result);
}

/*
 * Two argument-less callbacks, onPrevious and onNext, that return nothing.
 */
package com.cyvivio.callback;

public interface PagingListener {
	public void onPrevious();
	public void onNext();
}

/*
 * Delivers a property-change notification by casting the handler to Handler and calling its
 * onPropertyChanged.
 */
package com.rentavan.charts;

class PropertyChangedEvent extends ag {
	static final ag.b a = new ag.b();

	@Override
	void a(ag.a eventHandler) {
		a((Handler) eventHandler);
	}

	@Override
	ag.b a() {
		return a;
	}

	void a(Handler eventHandler) {
		eventHandler.onPropertyChanged();
	}

	public interface Handler extends ag.a {
		void onPropertyChanged();
	}
}

/*
 * Keeps the listener passed to its constructor in a final field and overrides four parent
 * callbacks with empty bodies, so calling any of them has no effect.
 */
package com.google.android.gms.internal;

public final class ll extends lb.a_2 {
    private final com.google.android.gms.ads.g.a_2 aPC;
    public ll(com.google.android.gms.ads.g.a_2 _listener) {
        aPC = _listener;
    }

    @Override
    public final void zB() {
    }
    @Override
    public void zC() {
    }

    @Override
    public void zD() {
    }

    @Override
    public void zE() {
    }
}

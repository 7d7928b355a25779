// Stand-in for Google Play Services' ConnectionResult (obfuscated members as the app calls them).
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    /** Error code; 0 means success. */
    public int aXY;
    /** Screen that can resolve the error, if any. */
    public PendingIntent aXZ;

    public ConnectionResult(int code, PendingIntent resolution) {
        aXY = code;
        aXZ = resolution;
    }

    /** hasResolution */
    public boolean vg() {
        return aXY != 0 && aXZ != null;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + aXY + ", resolution=" + aXZ + "}";
    }
}

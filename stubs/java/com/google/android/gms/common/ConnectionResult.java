// Stand-in for Google Play Services' ConnectionResult (the fields under the obfuscated names the app reads).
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

    public boolean hasResolution() {
        return aXY != 0 && aXZ != null;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + aXY + ", resolution=" + aXZ + "}";
    }
}

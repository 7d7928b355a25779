// Stand-in for Google Play Services' ResultCallback (obfuscated as common.api.h).
package com.google.android.gms.common.api;

public interface h<R extends g> {
    /** onResult */
    void a(R result);
}

// Stand-in for Google Play Services' Result (obfuscated as common.api.g).
package com.google.android.gms.common.api;

public interface g {
    /** getStatus */
    Status vv();
}

// Stand-in for Google Play Services' Api/Scope tokens (the values Drive.API and its scopes pass to
// the client builder).
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the analytics SDK's app-events logger (outside code under an obfuscated name, not served). No-op.
package com.facebook.a;

import android.app.Application;

public final class g {
    public static void R(String userId) {
    }

    public static void a(Application application) {
    }
}

// Stand-in for the analytics SDK's initialiser (outside code under an obfuscated name, not served). No-op.
package com.facebook;

import android.content.Context;

public final class j {
    public static void A(Context context) {
    }
}

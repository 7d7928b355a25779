// Stand-in for the crash-reporting library's start-up entry (outside code under an obfuscated name, not served).
// It starts nothing: this machine has no crash-reporting service.
package a.a.a.a;

import android.content.Context;

public final class c_2 {
    public static Object a(Context context, Object... kits) {
        return null;
    }
}

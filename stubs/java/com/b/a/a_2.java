// Stand-in for the crash-reporting kit (outside code under an obfuscated name, not served).
// It reports nothing: this machine has no crash-reporting service.
package com.b.a;

public class a_2 {
    public static void u(String userId) {
    }

    public static void v(String key) {
    }

    public static void setString(String key, String value) {
    }

    public static void t(String message) {
    }
}

// Stand-in for Google Play Services' Status.
package com.google.android.gms.common.api;

/**
 * Unlike Play Services, this Status does not implement Result, so it has no getStatus returning
 * itself.
 */
public final class Status {
    public static final Status SUCCESS = new Status(0, null);

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code <= 0;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + "}";
    }
}

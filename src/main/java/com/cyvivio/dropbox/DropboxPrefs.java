package com.cyvivio.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Dropbox link state of the app, kept in its own preferences file. The access token is stored there
 * under TOKEN_KEY once an account is linked; unlinking removes it.
 */
public final class DropboxPrefs {

    private static final String PREFS_NAME = "dropbox";

    private static final String TOKEN_KEY = "accessToken";

    private DropboxPrefs() {}

    /**
     * The Dropbox app key the sign-in is started with. This tree holds no key, so there is none.
     */
    public static String getAppSecret() {
        return null;
    }

    public static boolean isLinked(Context context) {
        return prefs(context).getString(TOKEN_KEY, null) != null;
    }

    public static void unlinkAccount(Context context) {
        prefs(context).edit().remove(TOKEN_KEY).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

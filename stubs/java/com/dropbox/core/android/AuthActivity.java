// Stand-in for the Dropbox Core SDK's com.dropbox.core.android.AuthActivity (a sign-in service, not
// served here). c() is the SDK's app check (under its obfuscated name), makeIntent() builds the sign-in
// intent; the activity itself signs nobody in: it finishes at once with RESULT_CANCELED.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AuthActivity extends Activity {

    /** True when an app key is given and the manifest declares the "db-<key>" scheme for it. */
    public static boolean c(Context context, String appKey) {
        if (appKey == null || appKey.length() == 0) {
            return false;
        }
        Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + appKey + "://1/connect"));
        return !context.getPackageManager().queryIntentActivities(test, 0).isEmpty();
    }

    /** The intent that starts the sign-in for this app key. */
    public static Intent makeIntent(Context context, String appKey, String webHost, String apiType) {
        return new Intent(context, AuthActivity.class)
                .putExtra("CONSUMER_KEY", appKey)
                .putExtra("HOST", webHost)
                .putExtra("API_TYPE", apiType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

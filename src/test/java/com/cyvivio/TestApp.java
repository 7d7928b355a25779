package com.cyvivio;

import android.content.Context;

import com.cyvivio.bplog.BPLApp;

/**
 * The app as each test runs it (robolectric.properties names it). Statics outlive a test, so the
 * providers' database helpers of the previous test are dropped before this app installs its
 * providers; otherwise they would keep working on the previous test's database.
 */
public class TestApp extends BPLApp {
    @Override
    protected void attachBaseContext(Context base) {
        try {
            TestHost.forgetDatabases();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.attachBaseContext(base);
    }
}

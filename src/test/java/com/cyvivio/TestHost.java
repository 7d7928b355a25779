package com.cyvivio;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric on SDK 35: LocalActivityManager (which the
 * home uses for its tabs) needs the SDK-sandbox feature flag off before an activity is built.
 * Statics live on from test to test, so the providers' database helpers are dropped.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void setUp() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] {flags}, (proxy, method, args) -> Boolean.FALSE);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
        // The providers keep their database helper in a static; each test gets a fresh database.
        for (String helper : new String[] {"LogProvider$LogDbHelper", "TagsProvider$TagsDatabaseHelper",
                "SensorsProvider$SensorDbHelper", "RemindersProvider$ReminderDbHelper"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.cyvivio.providers." + helper), "instance", null);
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
    }
}

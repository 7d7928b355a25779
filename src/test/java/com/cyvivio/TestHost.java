package com.cyvivio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric on SDK 35: LocalActivityManager (which the
 * home uses for its tabs) needs the SDK-sandbox feature flag off before an activity is built.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void setUp() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] {flags}, (proxy, method, args) -> Boolean.FALSE);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
    }

    /** The providers keep their database helper in a static, which outlives the test (see TestApp). */
    public static void forgetDatabases() throws Exception {
        for (String helper : new String[] {"LogProvider$LogDbHelper", "TagsProvider$TagsDatabaseHelper",
                "SensorsProvider$SensorDbHelper", "RemindersProvider$ReminderDbHelper"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.cyvivio.providers." + helper), "instance", null);
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
    }

    private static final List<Runnable> background = new ArrayList<Runnable>();

    /**
     * AsyncTask background work waits for runBackgroundWork(). Robolectric builds an activity step by
     * step, running the main looper between the steps, so a quick background result would otherwise
     * reach a screen that is not attached to its window yet.
     */
    public static void deferBackgroundWork() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the deferred background work, each on a worker thread, and the main looper, until none is left. */
    public static void runBackgroundWork() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            Thread worker = new Thread(background.remove(0));
            worker.start();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

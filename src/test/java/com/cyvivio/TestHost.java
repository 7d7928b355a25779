package com.cyvivio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Loader;
import android.os.Looper;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.providers.TagsProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric on SDK 35: LocalActivityManager (which the
 * home uses for its tabs) needs the SDK-sandbox feature flag off before an activity is built.
 * Statics live on from test to test while each test gets new files: the providers' database helpers
 * and BPLApp's listeners of the test before are dropped, and the providers made again on this test's files.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void setUp() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] {flags}, (proxy, method, args) -> Boolean.FALSE);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
        for (String helper : new String[] {"LogProvider$LogDbHelper", "TagsProvider$TagsDatabaseHelper", "RemindersProvider$ReminderDbHelper", "SensorsProvider$SensorDbHelper"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.cyvivio.providers." + helper), "instance", null);
        }
        Robolectric.setupContentProvider(LogProvider.class, "com.cyvivio.provider.bplog");
        Robolectric.setupContentProvider(TagsProvider.class, "com.cyvivio.provider.tags");
        Robolectric.setupContentProvider(RemindersProvider.class, "com.cyvivio.provider.reminders");
        Robolectric.setupContentProvider(SensorsProvider.class, "com.cyvivio.provider.sensors");
        for (String listeners : new String[] {"dataListeners", "userListeners"}) {
            ((HashSet<?>) ReflectionHelpers.getStaticField(BPLApp.class, listeners)).clear();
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
            // the main looper runs meanwhile, as work may wait for what it delivers (a Drive connection)
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The loader's open cursors: each one still tells the loader of changes to its data. */
    public static int openCursors(Loader<?> loader) {
        Object watcher = ReflectionHelpers.getField(loader, "mObserver");
        int open = 0;
        for (Object entry : (List<?>) ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers")) {
            Object observer = ReflectionHelpers.getField(entry, "observer");
            Object cursor = observer.getClass().getName().endsWith("$SelfContentObserver") ? ((WeakReference<?>) ReflectionHelpers.getField(observer, "mCursor")).get() : null;
            if (cursor != null && ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(cursor, "mContentObservable"), "mObservers")).contains(watcher)) {
                open++;
            }
        }
        return open;
    }

    /** Runs the background work and the main looper until loaders and tasks have delivered. */
    public static void idle() throws InterruptedException {
        runBackgroundWork();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

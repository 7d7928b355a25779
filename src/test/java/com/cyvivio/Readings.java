package com.cyvivio;

import android.content.ContentValues;
import android.net.Uri;

import com.cyvivio.providers.LogProvider;

import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test data: readings and users written through LogProvider, as the app writes them. */
public final class Readings {
    private Readings() {
    }

    /** Noon of the day that many days back. */
    public static long noon(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    public static Uri add(int user, long date, Integer systolic, Integer diastolic, Integer pulse, Double weight, int irregular, int forStats) {
        ContentValues v = new ContentValues();
        v.put("user", user);
        v.put("date", date);
        v.put("systolic", systolic);
        v.put("diastolic", diastolic);
        v.put("pulse", pulse);
        v.put("weight", weight);
        v.put("ireg_pulse", irregular);
        v.put("for_stats", forStats);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(LogProvider.entryUri, v);
    }

    public static void bp(int user, int daysAgo, int systolic, int diastolic, int pulse) {
        add(user, noon(daysAgo), systolic, diastolic, pulse, null, 0, 1);
    }

    /** Adds a user (its id is the next free one) and returns the id. */
    public static int user(String name, int height, int birthYear, int isMale) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("height", height);
        v.put("dob", birthYear);
        v.put("ismale", isMale);
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver().insert(LogProvider.userUri, v).getLastPathSegment());
    }

    public static void profile(int user, int height, int birthYear, int isMale) {
        ContentValues v = new ContentValues();
        v.put("height", height);
        v.put("dob", birthYear);
        v.put("ismale", isMale);
        RuntimeEnvironment.getApplication().getContentResolver().update(LogProvider.userUri, v, "_id=?", new String[] { String.valueOf(user) });
    }

    /**
     * The database helper is one per process and the app's LogProvider was made with the one left by
     * the test before: a fresh provider gets the helper this test's code gets (after TestHost.setUp).
     */
    public static void freshLog() {
        Robolectric.setupContentProvider(LogProvider.class, "com.cyvivio.provider.bplog");
    }

    /** Drops the helper after a test, so that the next test's app makes its own. */
    public static void forgetDatabase() {
        ReflectionHelpers.setStaticField(LogProvider.LogDbHelper.class, "instance", null);
    }
}

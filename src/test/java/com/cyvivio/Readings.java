package com.cyvivio;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.util.TagUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;

/** Test data: readings, users and reminders written through the providers, as the app writes them. */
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

    /** A reading of the user, stored as NewEntry stores it (weight in kg), with its tags; returns its id. */
    public static long add(int user, long date, Integer systolic, Integer diastolic, Integer pulse, Double weight, int site, int position, String comment, String... tags) {
        Context c = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put("user", user);
        v.put("date", date);
        v.put("systolic", systolic);
        v.put("diastolic", diastolic);
        v.put("pulse", pulse);
        v.put("weight", weight);
        v.put("site", site);
        v.put("position", position);
        v.put("comment", comment);
        long id = Long.parseLong(c.getContentResolver().insert(LogProvider.entryUri, v).getLastPathSegment());
        if (tags.length > 0) {
            TagUtils.saveTags(c, id, new HashSet<>(Arrays.asList(tags)));
        }
        return id;
    }

    /** A reading of the current user. */
    public static long add(long date, Integer systolic, Integer diastolic, Integer pulse, Double weight, int site, int position, String comment, String... tags) {
        return add(BPLApp.getCurrentUser().id, date, systolic, diastolic, pulse, weight, site, position, comment, tags);
    }

    public static void bp(int user, int daysAgo, int systolic, int diastolic, int pulse) {
        add(user, noon(daysAgo), systolic, diastolic, pulse, null, 0, 0, null);
    }

    /** Leaves the reading out of the statistics. */
    public static void notForStats(long id) {
        ContentValues v = new ContentValues();
        v.put("for_stats", 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(LogProvider.entryUri, v, "_id=?", new String[] { String.valueOf(id) });
    }

    /** Adds a user as EditUser stores it (its id is the next free one) and returns the id. */
    public static int user(String name, Double height) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("height", height);
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver().insert(LogProvider.userUri, v).getLastPathSegment());
    }

    public static void profile(int user, int height, int birthYear, int isMale) {
        ContentValues v = new ContentValues();
        v.put("height", height);
        v.put("dob", birthYear);
        v.put("ismale", isMale);
        RuntimeEnvironment.getApplication().getContentResolver().update(LogProvider.userUri, v, "_id=?", new String[] { String.valueOf(user) });
    }

    /** The current user's reminders. */
    public static Uri reminders() {
        return Uri.withAppendedPath(RemindersProvider.CONTENT_URI, String.valueOf(BPLApp.getCurrentUser().id));
    }

    /** Adds a reminder of the current user (enabled, not scheduled) and returns its id. */
    public static int reminder(String text, int hour, int minute, int interval, String type) {
        ContentValues v = new ContentValues();
        v.put("user", BPLApp.getCurrentUser().id);
        v.put("text", text);
        v.put("hour", hour);
        v.put("minute", minute);
        v.put("interval", interval);
        v.put("interval_type", type);
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver().insert(reminders(), v).getLastPathSegment());
    }
}

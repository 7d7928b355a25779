package com.cyvivio.bplog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivio.TestHost;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.TagUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers for the data jobs: the home, readings as NewEntry stores them, and waiting for tasks. */
final class DataHost {
    private DataHost() {
    }

    static BloodPressureLog home() throws Exception {
        TestHost.setUp();
        BloodPressureLog home = Robolectric.buildActivity(BloodPressureLog.class).setup().get();
        idle();
        return home;
    }

    /** A reading of the current user, stored as NewEntry stores it; weight in kg. */
    static long add(long when, Integer sys, Integer dia, Integer pulse, Double weight, int site, int position, String comment, String... tags) {
        Context c = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put("user", BPLApp.getCurrentUser().id);
        v.put("date", when);
        v.put("systolic", sys);
        v.put("diastolic", dia);
        v.put("pulse", pulse);
        v.put("weight", weight);
        v.put("site", site);
        v.put("position", position);
        v.put("comment", comment);
        Uri uri = c.getContentResolver().insert(LogProvider.entryUri, v);
        long id = Long.parseLong(uri.getLastPathSegment());
        if (tags.length > 0) {
            TagUtils.saveTags(c, id, new HashSet<>(Arrays.asList(tags)));
        }
        return id;
    }

    static void menu(BloodPressureLog home, int id) throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Clicks the item of the latest list dialog that shows the given text. */
    static void choose(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no item " + text);
    }

    static void button(int which) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getLatestToast().getView() instanceof TextView ? String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText()) : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the background tasks have ended. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the process-wide database helpers and listeners, so the next test starts on its own files. */
    static void reset() throws Exception {
        for (String helper : new String[] {"LogProvider$LogDbHelper", "TagsProvider$TagsDatabaseHelper", "RemindersProvider$ReminderDbHelper", "SensorsProvider$SensorDbHelper"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.cyvivio.providers." + helper), "instance", null);
        }
        ((HashSet<?>) ReflectionHelpers.getStaticField(BPLApp.class, "dataListeners")).clear();
        ((HashSet<?>) ReflectionHelpers.getStaticField(BPLApp.class, "userListeners")).clear();
    }
}

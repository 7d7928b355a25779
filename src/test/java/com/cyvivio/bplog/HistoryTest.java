/*
 * Tests the History tab: list order and row limit taken from preferences, the one-day search and
 * leaving it with Back, and the details dialog. It also covers the dialog's edit, delete and share
 * buttons, and the row's status colour. Readings are inserted with Readings.add before the tab
 * opens, and readings() turns the visible rows into a space-separated string of "sys/dia" values.
 * Several checks look up loaders by id to confirm that the list loader and the search loader are
 * never both present.
 */
package com.cyvivio.bplog;

import static com.cyvivio.Readings.add;
import static com.cyvivio.Readings.user;
import static com.cyvivio.Screens.*;
import static com.cyvivio.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvivio.TestHost;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.ReadingSummary;
import com.cyvivio.util.TagUtils;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One day in milliseconds, used to space readings onto consecutive days.
     */
    private static final long DAY = 86400000L;
    /**
     * A fixed base timestamp, so the search can pick a known calendar day.
     */
    private static final long T = 1500000000000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Adds readings of 120/80, 130/85 and 140/90 one day apart, from T onward, and opens the
     * History tab.
     */
    private History threeDays() throws Exception {
        // loads run when the test idles, so none is still under way when cursors are counted
        TestHost.deferBackgroundWork();
        home();
        add(T, 120, 80, 60, null, 0, 0, null);
        add(T + DAY, 130, 85, 60, null, 0, 0, null);
        add(T + 2 * DAY, 140, 90, 60, null, 0, 0, null);
        return tab(R.string.TabHistory, "history");
    }

    @Test
    public void listsInTheSetOrderUpToMaxRecords() throws Exception {
        History history = threeDays();
        // By default the newest reading is listed first.
        assertEquals("140/90 130/85 120/80", readings(history));

        // commit() writes at once. Pausing and resuming the home makes History read the new order
        // and limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sortOrder", "ASC").putString("maxRecords", "2").commit();
        home.pause().resume();
        assertEquals("120/80 130/85", readings(history));
        // each load leaves open only the list's cursor
        assertEquals(1, TestHost.openCursors(history.getLoaderManager().getLoader(1)));

        // an empty value, as a restore may write it, falls back to 120 rows
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maxRecords", "").commit();
        home.pause().resume();
        assertEquals("120/80 130/85 140/90", readings(history));
    }

    @Test
    public void searchShowsOneDayAndBackClearsIt() throws Exception {
        History history = threeDays();
        // The controller that Screens keeps for the home is taken, so its activity can receive
        // menu and key events.
        BloodPressureLog home = com.cyvivio.Screens.home.get();
        menu(home, R.id.SearchHistory);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(T + DAY);
        // The picker is set to the calendar day of the middle reading, in local time, so only
        // 130/85 should match.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), DatePicker.class)
            .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("130/85", readings(history));
        // the whole list's loader is let go while a day shows, and the day's after Back, so neither
        // reloads on a change and delivers over the other
        assertNull(history.getLoaderManager().getLoader(1));

        // A full Back press needs both the down and the up event.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("140/90 130/85 120/80", readings(history));
        // While a search is shown, Back returns to the whole list and does not close the home.
        assertFalse(home.isFinishing());
        assertNull(history.getLoaderManager().getLoader(4));
    }

    @Test
    public void detailsShowClassificationPressuresBmiCommentAndTags() throws Exception {
        home();
        ContentValues height = new ContentValues();
        height.put("height", 180);
        // The user's height is stored as 180 and then reloaded, because BMI is worked out from the
        // loaded user.
        app.getContentResolver().update(LogProvider.userUri, height, "_id=?", new String[] {"0"});
        BPLApp.loadUser(app, 0);
        add(T, 150, 90, 60, 81d, 0, 0, "after a walk", "walk");
        History history = tab(R.string.TabHistory, "history");

        tap(history.getListView(), R.id.lb_bpvalue, "150/90");
        assertEquals("Classification (JNC7): Stage 1 hypertension", dialogText(R.id.BPType));
        assertEquals("Pulse pressure: 60", dialogText(R.id.Pp));
        // MAP is diastolic plus a third of the pulse pressure: 90 + 60 / 3 = 110.0. The pulse
        // pressure itself is 150 − 90 = 60.
        assertEquals("MAP: 110.0", dialogText(R.id.Map));
        // BMI from the user's height: 81 kg at 180 cm is 25, the top of Normal
        assertEquals("Classification: Normal", dialogText(R.id.WGHType));
        assertEquals("Comment: after a walk", dialogText(R.id.EntryComment));
        assertEquals("Tags: walk", dialogText(R.id.EntryTags));
    }

    @Test
    public void editOpensNewEntryOnTheReadingAndSavingUpdatesIt() throws Exception {
        home();
        long id = add(T, 120, 80, 60, null, 0, 0, null, "gym");
        History history = tab(R.string.TabHistory, "history");
        tap(history.getListView(), R.id.lb_bpvalue, "120/80");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditButton).performClick();

        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewEntry.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the reading's row id, with −1 as the default to show a missing
        // extra.
        assertEquals(id, edit.getLongExtra("_id", -1));
        // Robolectric only records the started intent, so the NewEntry activity is built from it
        // here.
        NewEntry entry = Robolectric.buildActivity(NewEntry.class, edit).setup().get();
        ((EditText) entry.findViewById(R.id.SystolicValue)).setText("125");
        entry.findViewById(R.id.SaveEntryButton).performClick();
        assertTrue(entry.isFinishing());
        assertEquals("125/80", readings(history));
        // Saving the edit keeps the reading's existing tag mapping.
        assertEquals(Collections.singleton("gym"), TagUtils.getTags(app, id));
    }

    @Test
    public void deleteRemovesTheReadingAndItsTags() throws Exception {
        home();
        long id = add(T, 120, 80, 60, null, 0, 0, null, "gym");
        add(T + DAY, 130, 85, 60, null, 0, 0, null);
        History history = tab(R.string.TabHistory, "history");
        tap(history.getListView(), R.id.lb_bpvalue, "120/80");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.DeleteButton).performClick();
        // The delete runs as posted work, so idling lets it finish before the list is read.
        idle();

        assertEquals("130/85", readings(history));
        assertTrue(TagUtils.getTags(app, id).isEmpty());
    }

    @Test
    public void shareSendsTheReadingSummaryAsText() throws Exception {
        home();
        long id = add(T, 120, 80, 60, null, 0, 0, null);
        History history = tab(R.string.TabHistory, "history");
        tap(history.getListView(), R.id.lb_bpvalue, "120/80");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ShareButton).performClick();

        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is exactly the summary that ReadingSummary builds for that reading id.
        assertEquals(ReadingSummary.getReadingSummary(app, id), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowColourFollowsTheClassificationStandard() throws Exception {
        home();
        add(T, 150, 85, 60, null, 0, 0, null);
        History history = tab(R.string.TabHistory, "history");
        // A 150/85 reading gets one status drawable under the default standard and a different one
        // once "bpClassification" is ESC. The home is not paused and resumed in between.
        assertEquals(R.drawable.sh_bpstatus_sone, statusIcon(history));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bpClassification", "ESC").commit();
        assertEquals(R.drawable.sh_bpstatus_isosys, statusIcon(history));
    }

    /** The rows' readings, top to bottom. */
    private static String readings(History history) throws Exception {
        return rows(history.getListView(), R.id.lb_bpvalue);
    }

    /**
     * readings() is called first so the list rows exist before the first row's status indicator is
     * read. The drawable is identified by the resource it was created from.
     */
    private static int statusIcon(History history) throws Exception {
        readings(history);
        ImageView icon = (ImageView) history.getListView().getChildAt(0).findViewById(R.id.BPStatusIndicator);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}

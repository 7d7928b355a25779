/*
 * Tests for UserManager's list, the EditUser screen, deleting users and switching the current
 * user. save() takes the intent the previous step started, builds EditUser from it, fills in name,
 * birth year and the two height fields, and clicks the first options item. It then returns the
 * activity's result intent, which addsAUserAndListsIt passes back to UserManager. Heights are
 * checked through LogProvider.userUri, and deletion through the entry and tag URIs.
 */
package com.cyvivio.bplog;

import static com.cyvivio.Readings.add;
import static com.cyvivio.Readings.user;
import static com.cyvivio.Screens.*;
import static com.cyvivio.TestHost.idle;
import static com.cyvivio.TestHost.openCursors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cyvivio.TestHost;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.TagsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static UserManager users() throws Exception {
        UserManager users = Robolectric.buildActivity(UserManager.class).setup().get();
        idle();
        return users;
    }

    private static String names(UserManager users) throws Exception {
        return rows(users.getListView(), android.R.id.text1);
    }

    /** Builds the EditUser that the last step started, types into it and saves. */
    private static Intent save(String name, String year, String h1, String h2) throws Exception {
        // getNextStartedActivity takes the intent off the queue. editsAUser therefore only peeks
        // at it first, so save can still take it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EditUser edit = Robolectric.buildActivity(EditUser.class, start).setup().get();
        ((EditText) edit.findViewById(R.id.UserName)).setText(name);
        ((EditText) edit.findViewById(R.id.UserDOBYear)).setText(year);
        ((EditText) edit.findViewById(R.id.UserHeight_1)).setText(h1);
        ((EditText) edit.findViewById(R.id.UserHeight_2)).setText(h2);
        RoboMenu menu = new RoboMenu(edit);
        edit.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        assertTrue(edit.isFinishing());
        return shadowOf(edit).getResultIntent();
    }

    private double height(String name) {
        try (Cursor c = app.getContentResolver().query(LogProvider.userUri, new String[] {"height"}, "name=?", new String[] {name}, null)) {
            // Returns -1 when no user has that name.
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    @Test
    public void addsAUserAndListsIt() throws Exception {
        // loads run when the test idles, so none is still under way when cursors are counted
        TestHost.deferBackgroundWork();
        home();
        // Metric units make the two height fields metres and centimetres, so "1" and "75" are
        // stored as 175.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useMetric", true).commit();
        UserManager users = users();
        assertEquals("default", names(users));
        RoboMenu menu = new RoboMenu(users);
        users.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(35)).click();

        Intent result = save("Ann", "1970", "1", "75");
        // Delivering the result to UserManager makes its list show the new user.
        shadowOf(users).receiveResult(new Intent(users, EditUser.class), Activity.RESULT_OK, result);
        assertEquals("Ann default", names(users));
        // each load leaves open only the list's cursor
        assertEquals(1, openCursors(users.getLoaderManager().getLoader(3)));
        assertEquals(175d, height("Ann"), 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("user_1", false));
    }

    @Test
    public void editsAUser() throws Exception {
        home();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useMetric", true).commit();
        user("Ann", 175d);
        UserManager users = users();
        tap(users.getListView(), android.R.id.text1, "Ann");
        choose("Edit");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        EditUser shown = Robolectric.buildActivity(EditUser.class, start).setup().get();
        // The stored 175 is split back into "1" and "75" for the form.
        assertEquals("1", ((EditText) shown.findViewById(R.id.UserHeight_1)).getText().toString());
        assertEquals("75", ((EditText) shown.findViewById(R.id.UserHeight_2)).getText().toString());

        save("Anna", "1970", "1", "80");
        // 1 m and 80 cm give 180.
        assertEquals(180d, height("Anna"), 0);
    }

    @Test
    public void deletesAUserWithItsReadingsAndTagsButNeverUserZero() throws Exception {
        home();
        int bob = user("Bob", null);
        BPLApp.loadUser(app, bob);
        add(1500000000000L, 120, 80, 60, null, 0, 0, null, "gym");
        BPLApp.loadUser(app, 0);
        UserManager users = users();
        tap(users.getListView(), android.R.id.text1, "default");
        // Tapping user 0 offers a single choice, so no Delete entry is there for it.
        assertEquals(1, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        tap(users.getListView(), android.R.id.text1, "Bob");
        choose("Delete");
        assertEquals("default", names(users));
        // Bob's readings, tags and tag mappings are all gone after the delete.
        assertEquals(0, count(LogProvider.entryUri, "user=" + bob));
        assertEquals(0, count(Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(bob)), null));
        assertEquals(0, count(Uri.withAppendedPath(TagsProvider.tagMapUserUri, String.valueOf(bob)), null));
    }

    @Test
    public void switchingTheUserShowsThatUsersLog() throws Exception {
        home();
        add(1500000000000L, 120, 80, 60, null, 0, 0, null);
        int bob = user("Bob", null);
        BPLApp.loadUser(app, bob);
        add(1500000000000L, 135, 85, 60, null, 0, 0, null);
        BPLApp.loadUser(app, 0);
        History history = tab(R.string.TabHistory, "history");
        assertEquals("120/80", rows(history.getListView(), R.id.lb_bpvalue));

        // Only the defaultUser preference is written. The current user and the History list both
        // follow it with no further call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultUser", String.valueOf(bob)).commit();
        assertEquals(bob, BPLApp.getCurrentUser().id);
        assertEquals("135/85", rows(history.getListView(), R.id.lb_bpvalue));
    }

    private int count(Uri uri, String where) {
        // A null projection and no selection arguments; only the row count is used.
        try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }
}

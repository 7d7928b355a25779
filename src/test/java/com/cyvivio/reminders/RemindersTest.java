/*
 * Robolectric tests of the reminders screen and the scheduling behind it: creating, editing,
 * toggling and deleting reminders through the list and its form, each checked against the stored
 * rows and the alarms pending in AlarmManager. add stores a reminder through Readings and
 * schedules it with ReminderScheduler; rows renders the current user's rows as text, and alarmOf
 * finds one reminder's alarm by its PendingIntent request code. Further tests cover switching
 * users, closing cursors, the licence gate on a fourth reminder, the notification ReminderService
 * posts, re-arming after boot, and rebuilding a database left by an older version.
 */
package com.cyvivio.reminders;

import static com.cyvivio.Screens.menu;
import static com.cyvivio.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.TestHost;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;
import com.cyvivio.services.BootCompletedReceiver;
import com.cyvivio.services.ReminderRestoreService;
import com.cyvivio.services.ReminderService;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private RemindersActivity screen;
    private Context ctx;

    @Before
    public void openFromHome() throws Exception {
        screen = Screens.open(R.id.MenuReminders, RemindersActivity.class);
        ctx = RuntimeEnvironment.getApplication();
    }

    /** A reminder of the current user, scheduled as the screen schedules it. */
    private int add(String text, int hour, int minute, int interval, String type) {
        // Readings.reminder stores the row for the current user; schedule then arms its alarm
        // under the same user id.
        int id = Readings.reminder(text, hour, minute, interval, type);
        ReminderScheduler.schedule(ctx, id, BPLApp.getCurrentUser().id, false);
        return id;
    }

    /** Text and enabled flag of each of the user's reminders, in id order. */
    private String rows() {
        StringBuilder b = new StringBuilder();
        // Ordered by _id so the string follows creation order.
        try (Cursor c = ctx.getContentResolver().query(Readings.reminders(), new String[] {"text", "enabled"}, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                // Each row adds its text and + if enabled is 1, - otherwise, e.g. "On+ Off-"; trim
                // drops the last space, and no rows give an empty string.
                b.append(c.getString(0)).append(c.getInt(1) == 1 ? "+" : "-").append(' ');
            }
        }
        return b.toString().trim();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ScheduledAlarm alarmOf(int id) {
        for (ScheduledAlarm alarm : alarms()) {
            // Matched by the PendingIntent's request code, 9297838 plus the reminder id, e.g.
            // 9297840 for id 2; null when the reminder has no pending alarm.
            if (shadowOf(alarm.operation).getRequestCode() == 9297838 + id) {
                return alarm;
            }
        }
        return null;
    }

    private View row(int position) throws Exception {
        // Lays the list out first so its children show the current rows; getChildAt counts
        // on-screen children.
        reload();
        ListView list = screen.findViewById(android.R.id.list);
        return list.getChildAt(position);
    }

    private void reload() throws Exception {
        Screens.layout((ListView) screen.findViewById(android.R.id.list));
    }

    /** The next time of day h:m strictly after now. */
    private static long nextAt(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Now itself also rolls over to tomorrow, keeping the result strictly later; at
        // 07:30:00.000, nextAt(7, 30) is 07:30 the next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    @Test
    public void createFromTheListArmsItsAlarm() throws Exception {
        menu(screen, "New");
        View form = screen.getFragmentManager().findFragmentByTag("create").getView();
        ((EditText) form.findViewById(R.id.reminder_text)).setText("Take pills");
        TimePicker time = form.findViewById(R.id.time_picker);
        time.setHour(7);
        time.setMinute(30);
        menu(screen, "Add");

        assertEquals("Take pills+", rows());
        ScheduledAlarm alarm = alarms().get(0);
        // Compared in whole seconds, which drops any milliseconds in the scheduled time.
        assertEquals(nextAt(7, 30) / 1000, alarm.triggerAtTime / 1000);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderService.class.getName(), fire.getComponent().getClassName());
        // After saving, a "view" fragment is shown.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("view"));
    }

    @Test
    public void repeatWithoutACountIsNotSavedAndTheFormStays() throws Exception {
        menu(screen, "New");
        View form = screen.getFragmentManager().findFragmentByTag("create").getView();
        ((EditText) form.findViewById(R.id.reminder_text)).setText("Pills");
        ((CheckBox) form.findViewById(R.id.reminder_repeat)).setChecked(true);
        ((EditText) form.findViewById(R.id.reminder_interval_value)).setText("");
        // Repeat is checked with an empty count, so saving is refused with the DataNotSaved toast,
        // nothing is written and the form stays.
        menu(screen, "Add");
        assertEquals(screen.getString(R.string.DataNotSaved), Screens.toast());
        assertEquals("", rows());
        assertTrue(screen.getFragmentManager().findFragmentByTag("create").isVisible());
    }

    @Test
    public void recreatedScreenKeepsOneRootListWithItsMenu() throws Exception {
        // recreate() rebuilds the activity and restores its fragments; the first back press closes
        // the form and the second finishes, so only one list lies beneath.
        RemindersActivity again = Robolectric.buildActivity(RemindersActivity.class, screen.getIntent()).setup().recreate().get();
        idle();
        menu(again, "New");
        assertNotNull(again.getFragmentManager().findFragmentByTag("create"));
        again.onBackPressed();
        idle();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void userChangedInTheSettingsWhileStoppedShowsTheNewUsersList() throws Exception {
        add("Weigh", 8, 0, 0, "NONE");
        ActivityController<RemindersActivity> stopped = Robolectric.buildActivity(RemindersActivity.class, screen.getIntent()).setup();
        idle();
        // Stopped with its state saved, as a screen left in the background is.
        stopped.pause().stop().saveInstanceState(new Bundle());
        try {
            // Loads a newly created user while the screen is stopped.
            BPLApp.loadUser(ctx, Readings.user("Ann", null));
        } finally {
            // a screen left stopped with its state saved is not to hear the next tests' users
            BPLApp.unregisterUserListener(stopped.get());
        }
        stopped.restart().resume();
        ListView list = stopped.get().findViewById(android.R.id.list);
        Screens.layout(list);
        // The new user has no reminders, so the list shown after restart is empty.
        assertEquals(0, list.getCount());
    }

    @Test
    public void closedScreenLeavesNoCursorOnTheRemindersOpen() throws Exception {
        // Observers on the reminders URI before a second screen opens; after it is destroyed the
        // count must be the same.
        int before = shadowOf(ctx.getContentResolver()).getContentObservers(Readings.reminders()).size();
        ActivityController<RemindersActivity> other = Robolectric.buildActivity(RemindersActivity.class, screen.getIntent()).setup();
        idle();
        other.pause().stop().destroy();
        assertEquals(before, shadowOf(ctx.getContentResolver()).getContentObservers(Readings.reminders()).size());
    }

    @Test
    public void editChangesTheRowAndKeepsItsRepeat() throws Exception {
        int id = add("Weigh", 8, 0, 2, "DAY");
        // The Edit button opens the form filled from the row.
        row(0).findViewById(R.id.EditButton).performClick();
        idle();
        View form = screen.getFragmentManager().findFragmentByTag("create").getView();
        EditText text = form.findViewById(R.id.reminder_text);
        assertEquals("Weigh", text.getText().toString());
        text.setText("Weigh before breakfast");
        menu(screen, "Add");
        assertEquals("Weigh before breakfast+", rows());
        // The edit keeps the stored repeat: 2 of type DAY gives an interval of 2 days.
        assertEquals(2 * DateUtils.DAY_IN_MILLIS, alarmOf(id).interval);
    }

    @Test
    public void toggleOffAndOnFollowsRowAndAlarm() throws Exception {
        int id = add("Pulse", 21, 15, 1, "DAY");
        // Toggling off disables the row and cancels its alarm; toggling on brings both back.
        row(0).findViewById(R.id.reminder_toggle).performClick();
        assertEquals("Pulse-", rows());
        assertNull(alarmOf(id));
        row(0).findViewById(R.id.reminder_toggle).performClick();
        assertEquals("Pulse+", rows());
        assertNotNull(alarmOf(id));
    }

    @Test
    public void aRowBoundToAnotherReminderLeavesThePreviousOneAsItWas() throws Exception {
        int on = add("On", 8, 0, 1, "DAY");
        // Cancelled with true, which also stores the row as disabled, as the Off- in rows() shows.
        ReminderScheduler.cancel(ctx, add("Off", 9, 0, 1, "DAY"), BPLApp.getCurrentUser().id, true);
        ListView list = screen.findViewById(android.R.id.list);
        // the list binds the first row's view to the second reminder, as when it recycles a row
        list.getAdapter().getView(1, row(0), list);
        // Binding the first row's view to Off must leave On enabled and armed.
        assertEquals("On+ Off-", rows());
        assertNotNull(alarmOf(on));
    }

    @Test
    public void deleteRemovesRowAndAlarm() throws Exception {
        int id = add("Pills", 9, 0, 0, "NONE");
        row(0).findViewById(R.id.DeleteButton).performClick();
        // Confirming the delete dialog removes both the row and the alarm.
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", rows());
        assertNull(alarmOf(id));
    }

    @Test
    public void aSelectionWithOrKeepsToTheUsersReminders() throws Exception {
        // Pills belongs to a second user, Weigh to user 0, who stays loaded for the query and the
        // delete.
        int ann = Readings.user("Ann", null);
        BPLApp.loadUser(ctx, ann);
        Readings.reminder("Pills", 9, 0, 0, "NONE");
        BPLApp.loadUser(ctx, 0);
        Readings.reminder("Weigh", 8, 0, 0, "NONE");
        String[] either = {"Pills", "Weigh"};
        // Though the OR names both texts, only the current user's row matches, so the OR does not
        // escape the user restriction.
        try (Cursor c = ctx.getContentResolver().query(Readings.reminders(), new String[] {"text"}, "text=? OR text=?", either, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, ctx.getContentResolver().delete(Readings.reminders(), "text=? OR text=?", either));
        BPLApp.loadUser(ctx, ann);
        // The other user's Pills survived the delete.
        assertEquals("Pills+", rows());
    }

    @Test
    public void aDatabaseOfAnOlderVersionIsRebuiltOnOpening() throws Exception {
        // reminders.db as an older version left it, without the enabled column
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("reminders.db"), null)) {
            old.execSQL("DROP TABLE IF EXISTS reminders");
            old.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT, user INTEGER NOT NULL DEFAULT 0, text TEXT NOT NULL,"
                    + " hour INTEGER NOT NULL, minute INTEGER NOT NULL, interval INTEGER NOT NULL, interval_type TEXT NOT NULL)");
            // The version stamp makes the next open treat the file as older and rebuild the table.
            old.setVersion(1400);
        }
        TestHost.setUp();
        add("Weigh", 8, 0, 2, "DAY");
        // Rows in the rebuilt table carry enabled again, read here as +.
        assertEquals("Weigh+", rows());
    }

    @Test
    public void fourthReminderOfUnregisteredUserStopsAtTheLicenceGate() throws Exception {
        // Two reminders still allow the form; after a third, New shows the licence gate in its
        // place.
        add("1", 9, 0, 0, "NONE");
        add("2", 10, 0, 0, "NONE");
        menu(screen, "New");
        assertNotNull(screen.getFragmentManager().findFragmentByTag("create"));
        screen.onBackPressed();
        idle();
        add("3", 11, 0, 0, "NONE");
        // Reload so the screen counts the third row before New is pressed.
        reload();
        menu(screen, "New");
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        assertEquals(screen.getString(R.string.OnlyInProMessage), shadowOf(gate).getMessage().toString());
        assertNull(screen.getFragmentManager().findFragmentByTag("create"));
        // The ad view stays visible for the unregistered app.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void alarmPostsTheNotificationAndEndsAOneShot() throws Exception {
        int id = add("Measure now", 12, 0, 0, "NONE");
        Intent fire = shadowOf(alarmOf(id).operation).getSavedIntent();
        // Delivers the alarm's saved intent to ReminderService as the alarm would.
        Robolectric.buildService(ReminderService.class, fire).create().startCommand(0, 1);

        // The notification id is the alarm's request code, 9297838 plus the reminder id.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9297838 + id);
        assertEquals("Measure now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BloodPressureLog.class.getName(), tap.getComponent().getClassName());
        // Interval 0 of type NONE fires once: the row is disabled afterwards and no alarm remains.
        assertEquals("Measure now-", rows());
        assertNull(alarmOf(id));
    }

    @Test
    public void repeatingReminderStaysArmedAfterItsNotification() throws Exception {
        int id = add("Every 6 hours", 6, 45, 6, "HOUR");
        Robolectric.buildService(ReminderService.class, shadowOf(alarmOf(id).operation).getSavedIntent()).create().startCommand(0, 1);
        assertEquals("Every 6 hours+", rows());
        // A repeating reminder stays enabled and armed after firing.
        assertNotNull(alarmOf(id));
    }

    @Test
    public void schedulerFiresAtTheNextTimeOfDayWithTheIntervalOfItsType() throws Exception {
        Calendar now = Calendar.getInstance();
        // The previous and next hour, wrapping at midnight: at 0:xx pastH is 23, at 23:xx futureH
        // is 0.
        int pastH = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
        int futureH = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        int m = now.get(Calendar.MINUTE);
        ScheduledAlarm past = alarmOf(add("past", pastH, m, 0, "NONE"));
        ScheduledAlarm future = alarmOf(add("future", futureH, m, 2, "WEEK"));
        ScheduledAlarm hourly = alarmOf(add("hourly", futureH, m, 6, "HOUR"));
        ScheduledAlarm daily = alarmOf(add("daily", pastH, m, 3, "DAY"));

        // A time already past today fires tomorrow and a later one today, both as nextAt gives.
        assertEquals(nextAt(pastH, m) / 1000, past.triggerAtTime / 1000);
        assertEquals(nextAt(futureH, m) / 1000, future.triggerAtTime / 1000);
        // Intervals are the count times the type's unit: 2 WEEK, 6 HOUR and 3 DAY; NONE gives 0.
        assertEquals(0, past.interval);
        assertEquals(2 * DateUtils.WEEK_IN_MILLIS, future.interval);
        assertEquals(6 * DateUtils.HOUR_IN_MILLIS, hourly.interval);
        assertEquals(3 * DateUtils.DAY_IN_MILLIS, daily.interval);
    }

    @Test
    public void bootReArmsTheEnabledReminders() throws Exception {
        int on = add("on", 8, 0, 1, "DAY");
        int off = add("off", 9, 0, 0, "NONE");
        ReminderScheduler.cancel(ctx, off, BPLApp.getCurrentUser().id, true);
        // getNextScheduledAlarm takes the remaining alarm out of the shadow, leaving none, as
        // after a reboot.
        shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarms().isEmpty());

        // The boot receiver starts ReminderRestoreService, which re-arms the alarms.
        new BootCompletedReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderRestoreService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ReminderRestoreService.class, started).create().startCommand(0, 1);
        assertNotNull(alarmOf(on));
        // Only the enabled reminder gets its alarm back.
        assertNull(alarmOf(off));
        // A receiver for BOOT_COMPLETED must be registered in this package for the system to
        // deliver the broadcast.
        assertFalse(ctx.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()), 0).isEmpty());
    }
}

/*
 * Turns stored reminders into AlarmManager alarms that start ReminderService with the reminder and
 * user ids as extras. schedule reads the enabled row, works out the next occurrence of its hour
 * and minute, and sets a repeating or one-shot wake-up alarm. cancel removes that alarm. Both
 * build the PendingIntent from the same service, request code and flags, which lets cancel match
 * the alarm that schedule set. When asked, schedule writes the enabled flag before reading, so the
 * enabled filter finds the row, and cancel writes it after removing the alarm. restoreAll calls
 * schedule for each enabled reminder of one user or of all users.
 */
package com.cyvivio.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.services.ReminderService;

import java.util.Calendar;
import java.util.Locale;

public final class ReminderScheduler {
    /**
     * Sets the alarm for one reminder of one user. With updateState true it first stores enabled =
     * true. With false the row is left as is, and a row that is not enabled matches nothing, so no
     * alarm is set.
     */
    public static void schedule(final Context context, final int reminderId, final int userId, final boolean updateState) {
        if (updateState) {
            writeEnabled(context, reminderId, userId, true);
        }

        final Intent serviceIntent = new Intent(context, ReminderService.class);
        serviceIntent.putExtra("reminder.user", userId);
        serviceIntent.putExtra("reminder.id", reminderId);

        // This order fixes the cursor indexes read below: 1 is hour, 2 minute, 3 interval and 4
        // interval type.
        final String requestedColumns[] = new String[] {
                "_id",
                "hour",
                "minute",
                "interval",
                "interval_type"
        };

        final Uri assocUri = RemindersProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(userId))
                .appendPath(String.valueOf(reminderId))
                .build();

        final Cursor reminderCursor = context.getContentResolver().query(
                assocUri,
                requestedColumns,
                "enabled=?",
                new String[] { "1" },
                null
        );

        // A missing or disabled row leaves no alarm. The cursor is closed whether or not a row was
        // found.
        if (reminderCursor != null) {
            if (reminderCursor.moveToFirst()) {
                String.format(Locale.getDefault(), "Scheduling reminder: %d", reminderId);
                // The request code is a fixed offset plus the reminder id, so reminder 5 gives
                // 9297843. Distinct ids get distinct PendingIntents, and cancel rebuilds the same
                // one. Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT just
                // refreshes them.
                int pendingIntentId = 9297838 + reminderId;

                final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final PendingIntent pi = PendingIntent.getService(context, pendingIntentId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // As we get time from the DB, we create current calendar
                // instance and update it with the given values.
                final Calendar cal;
                cal = Calendar.getInstance();

                final int hour   = reminderCursor.getInt(1);
                final int minute = reminderCursor.getInt(2);

                // Reminder time is already in the past today, so jump to tomorrow
                if (hour < cal.get(Calendar.HOUR_OF_DAY) || (hour <= cal.get(Calendar.HOUR_OF_DAY) && minute <= cal.get(Calendar.MINUTE))) {
                    // Calendar is lenient by default, so day 31 + 1 rolls over into the next
                    // month.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
                }

                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE,      minute);
                // Seconds are zeroed so the alarm lands on the minute, while milliseconds keep the
                // value from the current time.
                cal.set(Calendar.SECOND,      0);

                final String reminderIntervalType = reminderCursor.getString(4);

                // Any type other than NONE repeats, with the stored count multiplying the length
                // of the unit.
                if (!reminderIntervalType.equals(AppPaths.Granularity.Level.NONE.name())) {
                    final int reminderIntervalInt = reminderCursor.getInt(3);
                    final long interval;

                    // Calculate the repeat interval
                    if (reminderIntervalType.equals(AppPaths.Granularity.Level.HOUR.name())) {
                        // A count of 2 with HOUR gives 2 × 3,600,000 = 7,200,000 ms. The product
                        // is a long because the DateUtils constants are long.
                        interval = reminderIntervalInt * DateUtils.HOUR_IN_MILLIS;
                    } else
                    if (reminderIntervalType.equals(AppPaths.Granularity.Level.DAY.name())) {
                        interval = reminderIntervalInt * DateUtils.DAY_IN_MILLIS;
                    } else
                    if (reminderIntervalType.equals(AppPaths.Granularity.Level.WEEK.name())) {
                        interval = reminderIntervalInt * DateUtils.WEEK_IN_MILLIS;
                    } else {
                        // Types other than HOUR, DAY and WEEK throw instead of setting an alarm.
                        throw new UnsupportedOperationException("Unknown reminder interval requested");
                    }

                    // Inexact repeating lets the system batch wake-ups, so each firing may come
                    // later than the set time.
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pi);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 a one-shot alarm uses setAndAllowWhileIdle so it can still
                        // fire while the device is idle. Plain set is used on older versions.
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                    }
                }
            }

            reminderCursor.close();
        }
    }

    /**
     * Writes the enabled column of one row through the provider, without checking how many rows
     * changed.
     */
    private static void writeEnabled(final Context context, final int reminderId, final int userId, final boolean state) {
        final Uri assocUri = RemindersProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(userId))
                .appendPath(String.valueOf(reminderId))
                .build();

        final ContentValues data = new ContentValues(1);
        data.put("enabled", state);

        context.getContentResolver().update(assocUri, data, null, null);
    }

    /**
     * Removes the alarm of one reminder, and with updateState true then stores enabled = false.
     * Nothing is read from the provider first, so it also works for a row about to be deleted.
     */
    public static void cancel(final Context context, final int reminderId, final int userId, final boolean updateState) {
        String.format(Locale.getDefault(), "Canceling reminder: %d", reminderId);
        final Intent serviceIntent = new Intent(context, ReminderService.class);
        serviceIntent.putExtra("reminder.user", userId);
        serviceIntent.putExtra("reminder.id", reminderId);
        final int pendingIntentId = 9297838 + reminderId;
        final PendingIntent pi = PendingIntent.getService(context, pendingIntentId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        if (updateState) {
            writeEnabled(context, reminderId, userId, false);
        }
    }

    public static void restoreAll(final Context context, final int userId) {
        final Uri assocUri;
        // -1 selects the provider's base URI, which spans all users. Any other value limits the
        // query to that user's path.
        if (userId == -1) {
            assocUri = RemindersProvider.CONTENT_URI;
        } else {
            assocUri = RemindersProvider.CONTENT_URI
                    .buildUpon()
                    .appendPath(String.valueOf(userId))
                    .build();
        }

        final String requestedColumns[] = new String[] {
            "_id",
            "user"
        };

        final Cursor enabledRemindersCursor = context.getContentResolver().query(
                assocUri,
                requestedColumns,
                "enabled=?",
                new String[] { "1" },
                null
        );

        if (enabledRemindersCursor != null) {
            if (enabledRemindersCursor.moveToFirst()) {
                do {
                    String.format(Locale.getDefault(), "Restoring reminder: %d", enabledRemindersCursor.getInt(0));
                    // Each row is scheduled with its own user column, which matters when the base
                    // URI spans several users.
                    schedule(context, enabledRemindersCursor.getInt(0), enabledRemindersCursor.getInt(1), false);
                    // The loop ends once the cursor moves past the last row.
                    enabledRemindersCursor.moveToNext();
                } while (!enabledRemindersCursor.isAfterLast());
            }

            enabledRemindersCursor.close();
        }
    }
}

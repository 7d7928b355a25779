/*
 * Shows the notification of a due reminder. The reminder and user ids from the start intent build
 * a provider URI, and that row supplies the message text and the interval type. The notification
 * opens the main activity under a per-reminder id, and one-time reminders are cancelled after they
 * are shown. An intent without both ids, a null cursor or an empty result shows nothing.
 */
package com.cyvivio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.reminders.ReminderScheduler;

/**
 * Shows the notification of a due reminder.
 */

public class ReminderService extends Service {
  private final IBinder binder = new ReminderBinder();

  public final class ReminderBinder extends Binder {
  }

  @Override
  public IBinder onBind(Intent i) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String message;
    int reminderId, userId, notificationId;

    new StringBuilder("Reminder service: ").append(intent);

    if (intent.hasExtra("reminder.id") && intent.hasExtra("reminder.user")) {
      reminderId = intent.getExtras().getInt("reminder.id");
      userId = intent.getExtras().getInt("reminder.user");
      // Offsetting by the reminder id gives each reminder its own notification id and
      // PendingIntent request code, e.g. reminder 5 uses 9297843 and does not replace reminder 6's
      // notification.
      notificationId = 9297838 + reminderId;

      // Appends the user id, then the reminder id, to the provider's base URI.
      Uri reminderUri = RemindersProvider.CONTENT_URI.buildUpon()
          .appendPath(String.valueOf(userId))
          .appendPath(String.valueOf(reminderId))
          .build();

      Cursor c = getContentResolver().query(
          reminderUri,
          new String[] {
            "text",
            "interval_type" },
          null, null, null);

      if (c != null) {
        if (c.moveToFirst()) {
          message = c.getString(0);

          Intent i = new Intent(this, BloodPressureLog.class);
          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

          // FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent with the same
          // request code instead of keeping the old ones.
          PendingIntent pi = PendingIntent.getActivity(
              this,
              notificationId,
              i,
              PendingIntent.FLAG_UPDATE_CURRENT);

          Notification notification = new Notification.Builder(this)
              .setContentTitle(getResources().getString(R.string.app_long_name))
              .setContentText(message)
              .setSmallIcon(android.R.drawable.ic_popup_reminder)
              .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
              .setVibrate(new long[] {0, 500, 250, 250, 250, 250, 250, 250 })
              .setLights(0xffff0000, 1500, 1500)
              .setContentIntent(pi)
              .setPriority(Notification.PRIORITY_MAX)
              .build();

          NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          nm.notify(notificationId, notification);

          // One-time reminders are cancelled once shown
          if (c.getString(1).equals(AppPaths.Granularity.Level.NONE.name())) {
            ReminderScheduler.cancel(this, reminderId, userId, true);
          }
        }

        c.close();
      }
    }

    return START_NOT_STICKY;
  }
}

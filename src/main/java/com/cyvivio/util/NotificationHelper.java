/*
 * Builds and shows a simple notification with the app's long name as title, a message and a small
 * icon. Every instance posts under the id 8127, so each show or update replaces the previous
 * notification from this helper rather than adding another. The constructor only prepares the
 * builder, so nothing appears until show is called. updateNotification rebuilds the builder and
 * shows it at once.
 */
package com.cyvivio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import com.cyvivio.bplog.R;

/**
 * Helper class to build and show simple notifications.
 *
 */

public final class NotificationHelper extends ContextWrapper {
  private int notificationId = 8127;
  private Notification.Builder builder;
  private Notification notification;

  private NotificationHelper(Context context, String message, int smallIconRes, byte b) {
    super(context);

    builder = new Notification.Builder(context)
        .setContentTitle(context.getString(R.string.app_long_name))
        .setContentText(message)
        .setSmallIcon(smallIconRes);

    builder = builder.setPriority(Notification.PRIORITY_DEFAULT);
  }

  public NotificationHelper(Context context, String message, int smallIconRes) {
    this(context, message, smallIconRes, (byte) 0);
  }

  public final void updateNotification(String message, int smallIconRes) {
    builder = new Notification.Builder(getBaseContext())
        .setContentTitle(getBaseContext().getString(R.string.app_long_name))
        .setContentText(message)
        .setSmallIcon(smallIconRes);

    builder = builder.setPriority(Notification.PRIORITY_DEFAULT);

    show();
  }

  public final void show() {
    // Builds from whatever the builder holds now and stores the result in the field, replacing the
    // notification from the last call.
    notification = builder.build();

    NotificationManager nm =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    nm.notify(notificationId, notification);
  }
}

/*
 * Each start command asks ReminderScheduler to restore all reminders, passing -1, and returns
 * START_NOT_STICKY so the system does not recreate the service after killing it. Binding returns
 * an empty binder.
 */
package com.cyvivio.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cyvivio.reminders.ReminderScheduler;

/**
 * Restores all reminders.
 */

public class ReminderRestoreService extends Service {
  public final class ReminderRestoreBinder extends Binder {}

  private final IBinder binder = new ReminderRestoreBinder();

  @Override
  public IBinder onBind(Intent i) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    ReminderScheduler.restoreAll(getBaseContext(), -1);
    return START_NOT_STICKY;
  }
}

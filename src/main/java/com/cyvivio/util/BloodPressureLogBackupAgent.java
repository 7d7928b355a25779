package com.cyvivio.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * A BackupAgentHelper implementation for the Blood Pressure Log application.
 * Currently, it simply helps with shared preferences.
 */

public class BloodPressureLogBackupAgent extends BackupAgentHelper {

  // The key of the shared preferences backup helper
  static final String PREFS = "appSharedPrefs";

  /**
   * The file is named packageName + "_preferences", the one behind the default shared preferences.
   * Restore matches data by the PREFS key, so changing that key orphans earlier backups.
   */
  @Override
  public void onCreate() {
    String packageName = getApplicationInfo().packageName;

    SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this,
        packageName + "_preferences");
    addHelper(PREFS, prefs);
  }
}

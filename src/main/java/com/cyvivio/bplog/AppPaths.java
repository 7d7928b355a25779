/*
 * Holds app-wide constants: file locations under the external storage root, the SQL that creates
 * the prefs table, default setting values and ranges, and enums for time granularity and cloud
 * actions. The nested classes read appDir and storageDir, so their values follow from the single
 * storage path read when the class initialises.
 */
package com.cyvivio.bplog;

import android.os.Environment;

import com.cyvivio.util.BloodPressureClassifier;

import java.util.UUID;

public final class AppPaths {
  /**
   * Read once at class initialisation; appDir, both base dirs and the license path are all derived
   * from it.
   */
  private static final String storageDir = Environment.getExternalStorageDirectory().toString();
  public static final String appDir = storageDir + "/BPLog";

  public static final class PrefsTable {
    public static final String baseDir = appDir;
    /**
     * createTableSql picks column names by index, so reordering this array changes which column
     * gets which type.
     */
    protected static final String[] columns = {"_id", "type", "key", "value"};
    protected static final String createTableSql = "CREATE TABLE IF NOT EXISTS prefs(" +
      columns[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
      columns[1] + " INTEGER NOT NULL, " +
      columns[2] + " TEXT NOT NULL, " +
      columns[3] + " TEXT DEFAULT NULL" +
    ");";
  }

  public static final class ExportLocation {
    public static final String baseDir = PrefsTable.baseDir;
  }

  public static final class SettingKeys {
    /**
     * Generated once per class load, so it stays the same for the life of the process but differs
     * between runs.
     */
    public static final String randomId = UUID.randomUUID().toString();
    public static final String defaultClassification;

    /**
     * Each range is two integer bounds joined by a pipe, lower first, e.g. systolic 40 to 300.
     */
    static final String systolicRange = "40|300";
    static final String diastolicRange = "20|220";
    static final String pulseRange = "25|220";

    static {
      defaultClassification = BloodPressureClassifier.ClassificationStandard.JNC7.toString();
    }
  }

  public static final class LicenseLocation {
    /**
     * Placed at the storage root, beside the BPLog folder rather than inside it.
     */
    static final String licenseFile = storageDir + "/BPLog_License.txt";
  }

  public static final class Granularity {
    public enum Level {NONE, HOUR, DAY, WEEK}
  }

  public enum CloudAction {
    DROPBOX_IMPORT, DROPBOX_EXPORT, DROPBOX_BACKUP, DROPBOX_RESTORE
    ,GOOGLE_DRIVE, GOOGLE_DRIVE_BACKUP, GOOGLE_DRIVE_RESTORE, GOOGLE_DRIVE_EXPORT, GOOGLE_DRIVE_IMPORT
  }
}

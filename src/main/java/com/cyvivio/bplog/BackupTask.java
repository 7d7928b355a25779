package com.cyvivio.bplog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.cyvivio.callback.StateListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 
 * AsyncTask (ProgressDialog) that writes database contents to a SQLite file.
 * 
 */
public final 
class BackupTask extends AsyncTask<Void, Integer, Integer> {

    @Override
    protected final 
    Integer doInBackground(Void... nothing) {
        // This runs on a worker thread. Its return value is delivered to onPostExecute on the UI
        // thread.
        return this.writeBackup();
    }
    
    
    @Override
    protected final
    void onPreExecute() {
        
        // onPreExecute runs on the UI thread before doInBackground, so the dialog and backupFile
        // both exist before writeBackup reads them.
        progressDialog = new DialogHelper(mContext).makeTitledDialog(R.string.Backup);
        progressDialog.setCancelable(false);
        // A determinate dialog shows the running item count that onProgressUpdate sets.
        progressDialog.indeterminate = false;
        progressDialog.show();
        
        // Create backup file
        final String appBaseDir = AppPaths.PrefsTable.baseDir;
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");  
        final String timestamp = sdf.format(new Date()).toUpperCase(Locale.getDefault());
        // The file name has the form backup-yyyyMMdd-HHmmss_<safeName>.db. Two backups for the
        // same user within one second resolve to the same file.
        final String userSuffix = String.format("_%s", user.safeName); 
        backupFile = new File(appBaseDir, "backup-" + timestamp + userSuffix + ".db");

        try {
            // On failure mkdirs returns false rather than throwing, and the task still runs. A
            // missing directory then surfaces as FAILED_FILE_WRITE when writeBackup cannot open
            // the file.
            new File(appBaseDir).mkdirs();
        }
        catch (SecurityException sex) {
            Toaster.makeText(mContext, mContext.getString(R.string.OperationFailed), Toast.LENGTH_LONG).show();
        }
    }
    
    
    @Override
    protected final 
    void onPostExecute(Integer result) {

        // This check avoids dismissing a dialog that is no longer showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Without a listener, the result is shown as a toast and failed files are deleted. With a
        // listener, the file is kept whatever the result, and its path is handed over.
        if (resultListener == null) {
            String msg;
    
            switch (result) {
                // Reading the backup file failed
                case FAILED_FILE_READ:
                    backupFile.delete();
                    msg = this.mContext.getString(R.string.FileReadError);
                break;
    
                // Writing the backup file failed
                case FAILED_FILE_WRITE:
                    backupFile.delete();
                    msg = this.mContext.getString(R.string.FileWriteError);
                break;
    
                // Backup succeeded
                case SUCCESS:
                    // Only on success is the file kept and its path shown.
                    msg = this.mContext.getString(R.string.Done) + ": " + backupFile.getPath();
                break;
                
                // Something else went wrong
                default:
                    backupFile.delete();
                    msg = this.mContext.getString(R.string.OperationFailed);
            }
            
            Toaster.makeText(this.mContext, msg, Toast.LENGTH_LONG).show();
        }
        else {
            Bundle callbackData = new Bundle();
            callbackData.putSerializable("actionOrigin", this.actionOrigin);
            // This is one of the negative result codes declared at the end of the class.
            callbackData.putInt("resultCode", result);
            callbackData.putString("filePath", backupFile.getAbsolutePath());
            resultListener.onSaveState(callbackData);
        }
    }
    
    
    @Override
    protected final
    void onProgressUpdate(Integer... progress) {
        // progress[0] is the item count summed across all tables, not a per-table count.
        this.progressDialog.setProgress(progress[0]);
    }
    
    
    /**
     * Class constructor, forbids creating backups for a user
     * other than the current one. 
     */
    public
    BackupTask(final Context context, final NamedItem user) {
        
        // Compares references, not contents, so only the very object returned by
        // BPLApp.getCurrentUser() passes; an equal copy of the same user still throws.
        if (user != BPLApp.getCurrentUser()) {
            throw new SecurityException("Creating backups for another user is not supported");
        }
        
        this.mContext = context;
        this.user = user;
        // When the preference has never been set, user accounts are included.
        this.includeUserAccounts = PreferenceManager
                .getDefaultSharedPreferences(this.mContext)
                .getBoolean("backupUserAccounts", true);
    }
    
    
    /**
     * Sets the task completion callback. When set, the result is passed
     * to the listener instead of being shown as a toast.
     * @param listener receiver of the result bundle
     * @param action origin of the backup request, passed back in the result bundle
     * @return this task
     */
    public final 
    BackupTask withCallback(StateListener listener, AppPaths.CloudAction action) {
        // Set this before execute(), because onPostExecute reads both fields to choose between a
        // toast and the callback.
        this.resultListener = listener;
        this.actionOrigin = action;
        return this;
    }
    
    
    /**
     * Writes the backup.
     * @return Result code indicating success or an error.
     */
    private Integer
    writeBackup() {
        
        SQLiteDatabase db = null;
        
        try {
            // A SQLiteException leaves db null, which is reported as a write failure.
            db = SQLiteDatabase.openOrCreateDatabase(this.backupFile, null);
        }
        catch (SQLiteException e) { }
        
        if (db == null) {
            return FAILED_FILE_WRITE;
        }
        else {
            int itemCount = 0;
            ContentValues content = new ContentValues();
            
            // openOrCreateDatabase may reopen an existing file, such as one from a backup in the
            // same second. Dropping every table first keeps older rows out of this backup.
            db.execSQL("DROP TABLE IF EXISTS entries");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS tags");
            db.execSQL("DROP TABLE IF EXISTS tagmap");
            db.execSQL("DROP TABLE IF EXISTS prefs");
            db.execSQL("DROP TABLE IF EXISTS reminders");
            db.execSQL("DROP TABLE IF EXISTS sensors");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS entries(_id INTEGER PRIMARY KEY AUTOINCREMENT,user INTEGER NOT NULL DEFAULT 0,date TIMESTAMP NOT NULL,systolic INTEGER DEFAULT NULL,diastolic INTEGER DEFAULT NULL,pulse INTEGER DEFAULT NULL,ireg_pulse INTEGER NOT NULL DEFAULT 0,weight DOUBLE DEFAULT NULL,site INTEGER NOT NULL DEFAULT 0, position INTEGER NOT NULL DEFAULT 0, comment TEXT DEFAULT NULL,for_stats INTEGER NOT NULL DEFAULT 1);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS users(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,dob INTEGER DEFAULT NULL,ismale BOOLEAN DEFAULT TRUE,height INTEGER DEFAULT NULL);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS tags(_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER NOT NULL,tag TEXT NOT NULL);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS tagmap(_id INTEGER PRIMARY KEY AUTOINCREMENT, user INTEGER NOT NULL, eid INTEGER NOT NULL, tag TEXT NOT NULL);");
            
            // The prefs schema comes from AppPaths.PrefsTable. The column indexes 1 to 3 used in
            // the preferences loop below depend on it.
            db.execSQL(AppPaths.PrefsTable.createTableSql);
            
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT,user INTEGER NOT NULL DEFAULT 0,text TEXT NOT NULL,hour INTEGER NOT NULL,minute INTEGER NOT NULL,interval INTEGER NOT NULL, interval_type TEXT NOT NULL, enabled INTEGER NOT NULL DEFAULT 1);");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS sensors(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,macaddr TEXT NOT NULL,port BYTE NOT NULL,type BYTE NOT NULL,enabled BOOLEAN DEFAULT TRUE);");
            
            // Stored as the SQLite user_version of the backup file.
            db.setVersion(31);
    
            // The selection is built from the numeric user id, so only the current user's entries
            // are copied.
            Cursor cursor = mContext.getContentResolver().query(
                    LogProvider.entryUri,
                    LogProvider.EntryColumns.columns,
                    "user=" + String.valueOf(this.user.id),
                    null, 
                    null
            );
            
            if (cursor == null) {
                db.close();
                return FAILED_READ_PROVIDER;
            }
            
            // An empty cursor skips the transaction, leaves the table empty and still counts as
            // success.
            if (cursor.moveToFirst()) {
                this.progressDialog.max = cursor.getCount();
                // Each table is copied in one transaction. An SQLException skips
                // setTransactionSuccessful, so endTransaction rolls back that table's rows.
                db.beginTransaction();
                int cols = cursor.getColumnCount();
                
                try {
                    while (!cursor.isAfterLast()) {
                        for (int i = 0; i < cols; i++) {
                            // Values are copied as strings, and getString returns null for NULL
                            // cells. Index i lines up with the name array because the same array
                            // was passed as the query projection.
                            content.put(LogProvider.EntryColumns.columns[i], cursor.getString(i));
                        }
                        
                        db.insert("entries", "_id", content);
                        this.publishProgress(++itemCount);
                        cursor.moveToNext();
                    }
    
                    db.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    cursor.close();
                    db.endTransaction();
                    db.close();
                    return FAILED_READ_PROVIDER;
                }
                finally {
                    if (db.isOpen()) {
                        db.endTransaction();
                    }
                }
            }
    
            cursor.close();
            
            // The users table is always created, but it stays empty when this preference is off.
            if (this.includeUserAccounts) {
                // Selecting by _id yields at most this user's own account row.
                cursor = mContext.getContentResolver().query(
                    LogProvider.userUri, 
                    LogProvider.UserColumns.columns, 
                    "_id=" + String.valueOf(this.user.id), 
                    null, 
                    null
                );
                
                if (cursor == null) {
                    db.close();
                    return FAILED_READ_PROVIDER;
                }
                
                if (cursor.moveToFirst()) {
                    // The bar's maximum grows with each table while itemCount keeps running. For
                    // example, 120 entries followed by 1 user row gives a max of 121.
                    this.progressDialog.max = cursor.getCount() + itemCount;
                    db.beginTransaction();
                    // content still holds the previous table's columns, which this table lacks, so
                    // it must be emptied before reuse.
                    content.clear();
                    int cols = cursor.getColumnCount();
                    
                    try {
                        while (!cursor.isAfterLast()) {
                            for (int i = 0; i < cols; i++) {
                                content.put(LogProvider.UserColumns.columns[i], cursor.getString(i));
                            }
                            
                            db.insert("users", "_id", content);
                            this.publishProgress(++itemCount);
                            cursor.moveToNext();
                        }
    
                        db.setTransactionSuccessful();
                    }
                    catch (SQLException sqlex) {
                        cursor.close();
                        db.endTransaction();
                        db.close();
                        return FAILED_READ_PROVIDER;
                    }
                    finally {
                        if (db.isOpen()) {
                            db.endTransaction();
                        }
                    }
                }
            }
    
            cursor.close();

            // Read & write out all tags for current user
            {
                // Tags are filtered by the user id appended as a path segment, not by a selection.
                Uri uri = Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(this.user.id));
                cursor = mContext.getContentResolver().query(uri, TagsProvider.TagsColumns.columns, null, null, null);

                if (cursor == null) {
                    db.close();
                    return FAILED_READ_PROVIDER;
                }

                if (cursor.moveToFirst()) {
                    this.progressDialog.max = cursor.getCount() + itemCount;
                    db.beginTransaction();
                    content.clear();
                    int cols = cursor.getColumnCount();

                    try {
                        while (!cursor.isAfterLast()) {
                            for (int i = 0; i < cols; i++) {
                                content.put(TagsProvider.TagsColumns.columns[i], cursor.getString(i));
                            }

                            db.insert("tags", "_id", content);
                            this.publishProgress(++itemCount);
                            cursor.moveToNext();
                        }

                        db.setTransactionSuccessful();
                    }
                    catch (SQLException sqlex) {
                        cursor.close();
                        db.endTransaction();
                        db.close();
                        return FAILED_READ_PROVIDER;
                    }
                    finally {
                        if (db.isOpen()) {
                            db.endTransaction();
                        }
                    }
                }

                cursor.close();
            }

            // Read & write out tag mapping for current user
            {
                Uri uri = Uri.withAppendedPath(TagsProvider.tagMapUserUri, String.valueOf(this.user.id));
                cursor = mContext.getContentResolver().query(uri, TagsProvider.TagMapColumns.columns, null, null, null);

                if (cursor == null) {
                    db.close();
                    return FAILED_READ_PROVIDER;
                }

                if (cursor.moveToFirst()) {
                    this.progressDialog.max = cursor.getCount() + itemCount;
                    db.beginTransaction();
                    content.clear();
                    int cols = cursor.getColumnCount();

                    try {
                        while (!cursor.isAfterLast()) {
                            for (int i = 0; i < cols; i++) {
                                content.put(TagsProvider.TagMapColumns.columns[i], cursor.getString(i));
                            }

                            db.insert("tagmap", "_id", content);
                            this.publishProgress(++itemCount);
                            cursor.moveToNext();
                        }

                        db.setTransactionSuccessful();
                    }
                    catch (SQLException sqlex) {
                        cursor.close();
                        db.endTransaction();
                        db.close();
                        return FAILED_READ_PROVIDER;
                    }
                    finally {
                        if (db.isOpen()) {
                            db.endTransaction();
                        }
                    }
                }
                cursor.close();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);

            // These are all of the app's default shared preferences, not only the current user's.
            Map<String, ?> preferences = prefs.getAll();
            Set<String> keys = preferences.keySet();
            Iterator<String> iterator = keys.iterator();

            // This clears the tagmap columns. Every key then sets all three prefs columns, so
            // nothing is left over between iterations.
            content.clear();
            // Skipped keys are still counted in the maximum.
            this.progressDialog.max = keys.size() + itemCount;

            // Type codes: 0 = String, 1 = Integer, 2 = Boolean; other types are skipped
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = preferences.get(key);

                if (value instanceof String) {
                    content.put(AppPaths.PrefsTable.columns[1], Integer.valueOf(0));
                }
                else if (value instanceof Integer) {
                    content.put(AppPaths.PrefsTable.columns[1], Integer.valueOf(1));
                }
                else if (value instanceof Boolean) {
                    content.put(AppPaths.PrefsTable.columns[1], Integer.valueOf(2));
                }
                else {
                    continue;
                }

                content.put(AppPaths.PrefsTable.columns[2], key);
                // Values are stored as text, so Boolean true becomes "true" with type code 2, and
                // an Integer 5 becomes "5" with type code 1.
                content.put(AppPaths.PrefsTable.columns[3], String.valueOf(value));

                // Unlike the other tables, preferences are inserted without a transaction, so each
                // row commits on its own.
                db.insert("prefs", "_id", content);
                this.publishProgress(++itemCount);
            }

            // Write out reminders
            cursor = mContext.getContentResolver()
                    .query(Uri.withAppendedPath(RemindersProvider.CONTENT_URI, String.valueOf(user.id)), 
                            RemindersProvider.ReminderColumns.reminderColumnNames, null, null, null);

            if (cursor == null) {
                db.close();
                return FAILED_READ_PROVIDER;
            }

            if (cursor.moveToFirst()) {
                this.progressDialog.max = cursor.getCount() + itemCount;
                db.beginTransaction();
                content.clear();
                int cols = cursor.getColumnCount();

                try {
                    while (!cursor.isAfterLast()) {
                        for(int i = 0; i < cols; i++) {
                            content.put(RemindersProvider.ReminderColumns.reminderColumnNames[i], cursor.getString(i));
                        }

                        db.insert("reminders", "_id", content);
                        this.publishProgress(++itemCount);
                        cursor.moveToNext();
                    }

                    db.setTransactionSuccessful();
                }
                catch (SQLException sqlex) {
                    cursor.close();
                    db.endTransaction();
                    db.close();
                    return FAILED_READ_PROVIDER;
                }
                finally {
                    if (db.isOpen()) {
                        db.endTransaction();
                    }
                }
            }

            cursor.close();

            // Write out sensors list
            cursor = mContext.getContentResolver()
                    .query(SensorsProvider.CONTENT_URI, SensorsProvider.SensorColumns.sensorColumnNames, 
                            null, null, null);

            if (cursor == null) {
                db.close();
                return FAILED_READ_PROVIDER;                
            }

            if (cursor.moveToFirst()) {
                this.progressDialog.max = cursor.getCount() + itemCount;
                db.beginTransaction();
                content.clear();
                int cols = cursor.getColumnCount();

                try {
                    while (!cursor.isAfterLast()) {
                        for (int i = 0; i < cols; i++) {
                            content.put(SensorsProvider.SensorColumns.sensorColumnNames[i], cursor.getString(i));
                        }

                        db.insert("sensors", 
                                "_id", content);

                        this.publishProgress(++itemCount);
                        cursor.moveToNext();
                    }

                    db.setTransactionSuccessful();
                }
                catch (SQLException sqlex) {
                    cursor.close();
                    db.endTransaction();
                    db.close();
                    return FAILED_READ_PROVIDER;
                }
                finally {
                    if (db.isOpen()) {
                        db.endTransaction();
                    }
                }
            }

            cursor.close();
            content.clear();
            db.close();
        }
        
        return SUCCESS;
    }
    
    /** Origin of the backup request, passed back to the callback */
    private AppPaths.CloudAction
                  actionOrigin;
    
    /** Target file */
    private File 
                  backupFile;
    
    /** Flag signalling inclusion of user accounts in the backup file */
    private boolean 
                  includeUserAccounts = true;
    
    /** Task context */
    private Context
                  mContext;
    
    /** Progress dialog reference */
    private ProgressDialog2
                  progressDialog;
    
    /** Backup source user */
    private NamedItem
                  user;
    
    /** Task result callback, if any */
    private StateListener
                  resultListener;
    
    /** Result codes */
    private static final int SUCCESS               = -1;
    /**
     * All result codes are negative.
     */
    private static final int FAILED_READ_PROVIDER  = -2;
    private static final int FAILED_FILE_WRITE     = -3;
    private static final int FAILED_FILE_READ      = -4;
}

/*
 * Exposes a per-user table of timed reminders through content URIs, backed by one SQLite file
 * opened through a shared helper. Each call matches its URI to one of three shapes, turns the user
 * and reminder ids in the path into quoted WHERE conditions ANDed onto any caller selection, and
 * runs the statement. Writes run inside a transaction and notify observers of the given URI only
 * when they change rows. Insert and update first compare the user id in the path with the id of
 * BPLApp's current user and throw SecurityException on a mismatch. Queries register the returned
 * cursor on that same URI so those notifications reach it.
 */
package com.cyvivio.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class RemindersProvider extends ContentProvider {
	
	/**
	 * Base for every URI this provider answers; insert appends the user id and the new row id to
	 * it, giving the reminders/{user}/{id} shape that REMINDER_ID matches.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyvivio.provider.reminders/reminders");

	protected ReminderDbHelper dbHelper;
	
	/**
	 * Maps every column a caller may request to itself for full-record queries; SQLiteQueryBuilder
	 * throws on a requested column missing from the active map, and the catch in query then makes
	 * it return null.
	 */
	private static final HashMap<String, String> reminderProjectionMap; 
	/**
	 * List queries use this narrower map, which leaves out text and enabled, so asking for either
	 * on the plain reminders URI ends in that same null result.
	 */
	private static final HashMap<String, String> reminderListProjectionMap;
	
	static {
		reminderProjectionMap = new HashMap<String, String>();
		reminderProjectionMap.put(ReminderColumns._ID, ReminderColumns._ID); 
        reminderProjectionMap.put(ReminderColumns.USER, ReminderColumns.USER);
        reminderProjectionMap.put(ReminderColumns.TEXT, ReminderColumns.TEXT);
        reminderProjectionMap.put(ReminderColumns.HOUR, ReminderColumns.HOUR);
        reminderProjectionMap.put(ReminderColumns.MINUTE, ReminderColumns.MINUTE);
        reminderProjectionMap.put(ReminderColumns.INTERVAL, ReminderColumns.INTERVAL);
        reminderProjectionMap.put(ReminderColumns.INTERVAL_TYPE, ReminderColumns.INTERVAL_TYPE);
        reminderProjectionMap.put(ReminderColumns.ENABLED, ReminderColumns.ENABLED);

        /* Simplified projection map */
        reminderListProjectionMap = new HashMap<String, String>();
        reminderListProjectionMap.put(ReminderColumns._ID, ReminderColumns._ID);
        reminderListProjectionMap.put(ReminderColumns.USER, ReminderColumns.USER);
        reminderListProjectionMap.put(ReminderColumns.HOUR, ReminderColumns.HOUR);
        reminderListProjectionMap.put(ReminderColumns.MINUTE, ReminderColumns.MINUTE);
        reminderListProjectionMap.put(ReminderColumns.INTERVAL, ReminderColumns.INTERVAL);
        reminderListProjectionMap.put(ReminderColumns.INTERVAL_TYPE, ReminderColumns.INTERVAL_TYPE);
	}

	/**
	 * Matches authority plus path; a # segment matches digits only, so reminders/3 gives REMINDER
	 * and reminders/3/17 gives REMINDER_ID, while a non-numeric id matches nothing.
	 */
	private static final UriMatcher uriMatcher;
    
    /**
     * Codes returned by uriMatcher: REMINDER covers every reminder of one user, REMINDER_ID one
     * reminder, REMINDER_LIST the enabled reminders of all users.
     */
    private static final int REMINDER = 0;
    private static final int REMINDER_ID = 1;
    private static final int REMINDER_LIST = 2;
    
    static {
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	
    	// Match a list of reminders
    	uriMatcher.addURI("com.cyvivio.provider.reminders", "reminders", REMINDER_LIST);
    	// Match a full reminder set (all user reminders) by user _id
        uriMatcher.addURI("com.cyvivio.provider.reminders", "reminders/#", REMINDER);
        // Match a reminder identified by user _id and reminder _id
        uriMatcher.addURI("com.cyvivio.provider.reminders", "reminders/#/#", REMINDER_ID);
    }
    
    /**
     * Column names shared by the schema, the projection maps and callers building ContentValues or
     * projections; reminderColumnNames lists all eight in table order.
     */
    public static final class ReminderColumns implements BaseColumns {

        public static final String _ID = BaseColumns._ID;
        public static final String USER = "user";
        public static final String TEXT = "text";
        public static final String HOUR = "hour";
        public static final String MINUTE = "minute";
        public static final String INTERVAL = "interval";
        public static final String INTERVAL_TYPE = "interval_type";
        public static final String ENABLED = "enabled";
        
        public static final String[] reminderColumnNames = {
            _ID, USER, TEXT, HOUR, MINUTE, INTERVAL, INTERVAL_TYPE, ENABLED
        };

    }
    
    /**
     * Owns the reminders.db file at schema version 1509; getInstance keeps one helper per process,
     * and onCreate of the provider takes it from there, so every provider call shares one
     * database.
     */
    private static final class ReminderDbHelper extends SQLiteOpenHelper {
        
        private static ReminderDbHelper instance = null;

        private ReminderDbHelper(Context context) {
            super(context, "reminders.db", null, 1509);
        }

        /**
         * Builds the single helper lazily from the application context, so the helper holds no
         * reference to the caller's shorter-lived context; later calls return the first instance
         * and ignore their argument.
         */
        public static ReminderDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new ReminderDbHelper(context.getApplicationContext());
            }

            return instance;
        }

        /**
         * Runs on the first open of a missing file. Only _id, user and enabled may be left out of
         * an insert; a row without text, hour, minute, interval or interval_type fails its NOT
         * NULL constraint. A SQLException here is caught and dropped.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS reminders(" +
                        ReminderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        ReminderColumns.USER + " INTEGER NOT NULL DEFAULT 0," +
                        ReminderColumns.TEXT + " TEXT NOT NULL," +
                        ReminderColumns.HOUR + " INTEGER NOT NULL," + 
                        ReminderColumns.MINUTE + " INTEGER NOT NULL," + 
                        ReminderColumns.INTERVAL + " INTEGER NOT NULL, " +
                        ReminderColumns.INTERVAL_TYPE + " TEXT NOT NULL, " + 
                        ReminderColumns.ENABLED + " INTEGER NOT NULL DEFAULT 1" + 
                        ");"
                        );
                createIndexes(db);
            } catch (SQLException e) {
                
            }
        }

        /**
         * SQLiteOpenHelper calls this when the file's stored version is lower than 1509.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {        	
	        new StringBuilder()
	        	.append("Upgrading DB: v")
	        	.append(oldVersion)
	        	.append(" -> v")
	        	.append(newVersion);
	        
	    	// Before any schema change, copies the current database file to reminders_v{old}.bak
	    	// in AppPaths.appDir, e.g. reminders_v1200.bak when coming from 1200, but only while
	    	// external storage is mounted; a failure to create or copy the backup is swallowed and
	    	// the upgrade goes on.
	    	if (FileUtils.isExternalStorageMounted()) {
	            File dbFile = new File(db.getPath());
	            File backupFile = new File(AppPaths.appDir + "/reminders_v" + oldVersion + ".bak");
	            if (!backupFile.exists()) {
	                try {
	                    backupFile.createNewFile();
	                } catch (Exception e) {
	                    
	                }
	            }
	            
                try (FileInputStream in = new FileInputStream(dbFile)) {
                    long size = 0;
                    if ((size = FileUtils.transferFile(in, new FileOutputStream(backupFile))) != -1) {
                    	new StringBuilder()
                    		.append("Recovery backup finished. Bytes copied: ")
                    		.append(String.valueOf(size));
                    }
                } catch (IOException e) {
                    
                }
	        }

            // Version 1509 needs no change. Every other old version drops the three indexes and
            // the table and rebuilds them with the same statements as onCreate, so all stored
            // reminders are lost apart from the backup above.
            switch (oldVersion) {
                case 1509:
                    
                    break;
                default:
                    try {
                        db.execSQL(
                            "DROP INDEX IF EXISTS REMINDERS_USER;"
                            );
                        db.execSQL(
                            "DROP INDEX IF EXISTS REMINDERS_ENABLED;"
                        );
                        db.execSQL(
                            "DROP INDEX IF EXISTS REMINDER_UNIQUE_SETTINGS;"
                        );
                        db.execSQL("DROP TABLE IF EXISTS reminders");
                        db.execSQL("CREATE TABLE IF NOT EXISTS reminders(" +
                                ReminderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                ReminderColumns.USER + " INTEGER NOT NULL DEFAULT 0," +
                                ReminderColumns.TEXT + " TEXT NOT NULL," +
                                ReminderColumns.HOUR + " INTEGER NOT NULL," + 
                                ReminderColumns.MINUTE + " INTEGER NOT NULL," + 
                                ReminderColumns.INTERVAL + " INTEGER NOT NULL, " +
                                ReminderColumns.INTERVAL_TYPE + " TEXT NOT NULL, " + 
                                ReminderColumns.ENABLED + " INTEGER NOT NULL DEFAULT 1" + 
                                ");"
                        );
                        createIndexes(db);
                    } catch (SQLException e) {
                        // Thrown on, so the open rolls back and the version is not raised.
                        throw e;
                    }
                    break;
            }
        }
        
        /**
         * Shared by onCreate and onUpgrade. The unique index makes two reminders with equal user,
         * text, hour, minute, interval and interval_type a conflict; enabled is outside it, so a
         * disabled and an enabled copy of the same settings still clash. Insert relies on this
         * conflict for its replace.
         */
        private static void createIndexes(final SQLiteDatabase db) {
        	db.execSQL(
                "CREATE INDEX IF NOT EXISTS REMINDERS_USER ON reminders (user);"
            );
        	
        	db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS REMINDER_UNIQUE_SETTINGS ON reminders(" +
                    ReminderColumns.USER + ","+
                    ReminderColumns.TEXT + ", " +
                    ReminderColumns.HOUR + "," +
                    ReminderColumns.MINUTE + "," +
                    ReminderColumns.INTERVAL + "," +
                    ReminderColumns.INTERVAL_TYPE +
                    ");");
            
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS REMINDERS_ENABLED ON reminders (enabled);"
            );
        }
    }
    
    /**
     * Only fetches the shared helper; SQLiteOpenHelper opens the file lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        dbHelper = ReminderDbHelper.getInstance(getContext());
        return true;
    }

    /**
     * Uses the caller's projection, arguments and sort order with a WHERE built from the selection
     * plus the path ids. An unmatched URI throws before any database access; any exception during
     * the query, including an unknown column, is caught and yields null instead of a cursor.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, 
            String sortOrder) {
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        StringBuilder sb = new StringBuilder();
        Cursor c = null;
        
        if (selection != null) {
            sb.append(selection);
        }
        
        switch (uriMatcher.match(uri)) {
            case REMINDER:
                qb.setTables("reminders");
                qb.setProjectionMap(reminderProjectionMap);
                // E.g. reminders/3 with the selection "hour>8" becomes "(hour>8) AND user='3'".
                appendSelection(sb, ReminderColumns.USER, "=", uri.getLastPathSegment());
                break;
            case REMINDER_ID:
                qb.setTables("reminders");
                qb.setProjectionMap(reminderProjectionMap);
                // Segments are reminders, user, id, so reminders/3/17 with no caller selection
                // gives "(user='3') AND _id='17'".
                appendSelection(sb, ReminderColumns.USER, "=", uri.getPathSegments().get(1));
                appendSelection(sb, ReminderColumns._ID, "=", uri.getPathSegments().get(2));
                break;
            case REMINDER_LIST:
                qb.setTables("reminders");
                qb.setProjectionMap(reminderListProjectionMap);
                
                // appendValueToSql writes a Boolean as 1 or 0, so this filters on enabled=1; no
                // user condition is added, so the list spans every user.
                appendSelection(sb, ReminderColumns.ENABLED, "=", true);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            c = qb.query(db, projection, sb.toString(), selectionArgs, null, null, sortOrder, null);
            if (c != null) {
                // Registers the cursor for change notifications on this URI, which the write
                // methods send after they change rows.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        catch (Exception e) {
            
        }
        
        return c;
    }

    /**
     * Returns a dir type for both the list and per-user shapes and an item type for a single
     * reminder; an unknown URI throws.
     */
    @Override
    public String getType(Uri uri) {
        String result = null;
        switch (uriMatcher.match(uri)) {
            case REMINDER_LIST:
            	result = "vnd.cyvivio.cursor.dir/reminders";
            	break;
            case REMINDER_ID:
            	result = "vnd.cyvivio.cursor.item/reminders";
            	break;
            case REMINDER:
                result = "vnd.cyvivio.cursor.dir/reminders";
                break;
            default:
            	throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
        }
        return result;
    }

    /**
     * Accepts only reminders/{user}. The transaction starts before the URI and user are checked,
     * so a SecurityException or UnsupportedOperationException leaves the try without
     * setTransactionSuccessful; the finally rolls back and the exception reaches the caller.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        
        long id = -1;
        Uri newUri = null;
        
        try {
            int match = uriMatcher.match(uri);
            db = dbHelper.getWritableDatabase();
            
            // The path user must equal the current user's id compared as decimal strings, e.g.
            // reminders/3 passes only while that id is 3.
            String userId = String.valueOf( BPLApp.getCurrentUser().id );
            String uriUserId = uri.getLastPathSegment();
            
            switch (match) {
                case REMINDER:
                    if (!uriUserId.equals(userId)) {
                        throw new SecurityException("Trying to insert data for another user!");
                    }
                    // With CONFLICT_REPLACE, a row matching an existing reminder on the unique
                    // index columns makes SQLite delete the old row and insert the new one, so the
                    // caller gets the new row's id rather than an error.
                    id = db.insertWithOnConflict(
                        "reminders",
                        ReminderColumns._ID, 
                        values, 
                        SQLiteDatabase.CONFLICT_REPLACE
                        );
                    
                    // An id of -1 means the insert failed; newUri then stays null and no
                    // notification is sent.
                    if (id != -1) {
                        newUri = CONTENT_URI.buildUpon()
                            .appendPath(userId)
                            .appendPath(String.valueOf(id))
                            .build();
                    }
                    db.setTransactionSuccessful();
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        } catch (SQLiteException e) {
            // A SQLite failure ends here: the finally rolls the transaction back and null is
            // returned.
            new StringBuilder().append("Insert failed: ").append(e.getMessage());
        } finally {
            db.endTransaction();
        }
        
        if (newUri != null) {
            // Notifies on the URI the caller inserted into, reminders/{user}, not on the returned
            // row URI.
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        
        return newUri;
    }

    /**
     * Accepts reminders/{user} and reminders/{user}/{id}; the plain list URI throws. Returns -1 if
     * the delete throws, since the exception is caught and affected keeps its start value, and 0
     * when nothing matched; only a positive count notifies.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        
        if (selection != null) {
            sb.append(selection);
        }
        
        switch (uriMatcher.match(uri)) {
            case REMINDER:
                appendSelection(sb, ReminderColumns.USER, "=", uri.getLastPathSegment());
                break;
            case REMINDER_ID:
                appendSelection(sb, ReminderColumns.USER, "=", uri.getPathSegments().get(1));
                appendSelection(sb, ReminderColumns._ID, "=", uri.getPathSegments().get(2));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        
        int affected = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            affected = db.delete("reminders", sb.toString(), selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            
        } finally {
            db.endTransaction();
        }
        
        if (affected > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        
        return affected;
    }

    /**
     * Accepts only reminders/{user}/{id}. The user check reads segment 1 before the match is
     * tested, and either exception leaves before setTransactionSuccessful, so the finally rolls
     * back and the exception reaches the caller.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int rowCount = 0;
        try {
            int match = uriMatcher.match(uri);
            StringBuilder sb = new StringBuilder();
            
            String userId = String.valueOf( BPLApp.getCurrentUser().id );
            String uriUserId = uri.getPathSegments().get(1);
            
            if (!uriUserId.equals(userId)) {
                throw new SecurityException("Trying to update data of another user!");
            }
            
            if (selection != null) {
                sb.append(selection);
            }
            switch (match) {
                case REMINDER_ID:
                    appendSelection(sb, ReminderColumns.USER, "=", uri.getPathSegments().get(1));
                    
                    String reminderId = uri.getPathSegments().get(2);
                    if (reminderId != null) {
                        appendSelection(sb, ReminderColumns._ID, "=", reminderId);
                    }

                    // getWritableDatabase returns the same open database as db, so this update
                    // runs inside the transaction begun above; CONFLICT_ROLLBACK makes a change
                    // that collides with another reminder on the unique index throw a constraint
                    // exception, which this method does not catch.
                    rowCount = dbHelper
                            .getWritableDatabase()
                            .updateWithOnConflict(
                                    "reminders", 
                                    values, 
                                    sb.toString(),
                                    selectionArgs,
                                    SQLiteDatabase.CONFLICT_ROLLBACK
                                    );
                    
                    db.setTransactionSuccessful();
                    
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        } finally {
            db.endTransaction();
        }
        
        if (rowCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        
        return rowCount;
    }
    
    /**
     * Joins conditions with AND, with what is already there in parentheses, and quotes the value,
     * e.g. ("user", "=", "3") on "text='x'" gives "(text='x') AND user='3'".
     */
    private static void appendSelection(StringBuilder sb, String column, String op, Object value) {
        // Wrapping what is there keeps an OR in the caller's selection from escaping the added
        // condition, e.g. "a=1 OR b=2" with user 3 becomes "(a=1 OR b=2) AND user='3'".
        if (sb.length() > 0) {
            sb.insert(0, '(').append(") AND ");
        }
        sb.append(column).append(op);
        if (value != null) {
            DatabaseUtils.appendValueToSql(sb, value);
        }
    }

}

/*
 * Exposes a table of sensors, each row holding name, macaddr, port, type and an enabled flag,
 * through content URIs backed by one SQLite file held by a shared helper. Each call matches the
 * URI, adds an _id condition from the path when there is one, and runs the statement with the
 * caller's selection and arguments; the limit shape caps how many rows a query returns. Writes run
 * inside a transaction and notify observers of the given URI only when they change rows, and
 * queries register their cursors on that URI.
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
import com.cyvivio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class SensorsProvider extends ContentProvider {

	protected SensorDbHelper dbHelper;
	    
	/**
	 * Insert appends the new row id to this, giving sensors/{id}, the shape SENSOR_ID matches.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyvivio.provider.sensors/sensors");
	    
    /**
     * Stored from the constructor arguments; the helper below opens its file with its own literal
     * name and version.
     */
    protected String dbName;
    protected int dbVersion;
    
    /**
     * Codes from uriMatcher: SENSOR is the whole table, SENSOR_ID one row, LIMITED_SENSORS a query
     * capped at N rows.
     */
    protected static final int SENSOR = 0;
    protected static final int SENSOR_ID = 1;
    protected static final int LIMITED_SENSORS = 2;
    
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    private static final HashMap<String, String> sensorProjectionMap;
    
    static {
	    uriMatcher.addURI("com.cyvivio.provider.sensors", "sensors", SENSOR);
	    uriMatcher.addURI("com.cyvivio.provider.sensors", "sensors/#", SENSOR_ID);
	    // sensors/limit/5 has the segments sensors, limit, 5; the literal limit segment keeps it
	    // apart from sensors/#, which needs digits.
	    uriMatcher.addURI("com.cyvivio.provider.sensors", "sensors/limit/#", LIMITED_SENSORS);
	    
	    // Maps each of the six columns to itself; a requested column outside it makes
	    // SQLiteQueryBuilder throw, which query turns into a null result.
	    sensorProjectionMap = new HashMap<String, String>();
		sensorProjectionMap.put(SensorColumns._ID, SensorColumns._ID); 
		sensorProjectionMap.put(SensorColumns.NAME, SensorColumns.NAME);
		sensorProjectionMap.put(SensorColumns.MAC_ADDR, SensorColumns.MAC_ADDR);
		sensorProjectionMap.put(SensorColumns.PORT, SensorColumns.PORT);
		sensorProjectionMap.put(SensorColumns.TYPE, SensorColumns.TYPE);
		sensorProjectionMap.put(SensorColumns.ENABLED, SensorColumns.ENABLED);
    }
    
    /**
     * The platform creates the provider through this no-argument constructor, which passes the
     * default name and version.
     */
    public SensorsProvider() {
        this("sensors.db", 1418);
    }
    
    protected SensorsProvider(final String dbName, final int dbVersion) {
        super();
        this.dbName = dbName;
        this.dbVersion = dbVersion;
    }

    /**
     * With the plain sensors URI the caller's selection is used alone, so an empty selection
     * deletes every row; sensors/5 adds _id='5'. A caught exception leaves the result at -1, and
     * only a positive count notifies.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        
        if (selection != null) {
            sb.append(selection);
        }
        
        switch (uriMatcher.match(uri)) {
            case SENSOR:
                break;
            case SENSOR_ID:
                // E.g. selection "type=2" on sensors/5 gives "type=2 AND _id='5'".
                appendSelection(sb, SensorColumns._ID, "=", uri.getPathSegments().get(1));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        
        int affected = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            affected = db.delete("sensors", sb.toString(), selectionArgs);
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
     * Item type for one sensor and dir type for the table; the limit shape and unknown URIs match
     * no case and return null.
     */
    @Override
    public String getType(Uri uri) {
        String result = null;
        switch (uriMatcher.match(uri)) {
        	case SENSOR:
        		result = "vnd.cyvivio.cursor.dir/sensors";
        		break;
        	case SENSOR_ID:
        		result = "vnd.cyvivio.cursor.item/sensors";
        		break;
        }
        return result;
    }

    /**
     * Only the plain sensors URI inserts. insertOrThrow raises a SQLiteException subclass on a
     * constraint failure, such as a second sensor with the same macaddr or a missing NOT NULL
     * column; the catch lets the finally roll back and null is returned. An unmatched URI throws
     * out of the try, still rolling back.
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
            
            switch (match) {
                case SENSOR:
                    id = db.insertOrThrow("sensors", SensorColumns._ID, values);
                    // AUTOINCREMENT ids start at 1, so only a positive id builds the row URI, e.g.
                    // id 7 gives sensors/7.
                    if (id > 0) {
                	    newUri = Uri.parse(CONTENT_URI + "/" + id);
                    }
                    db.setTransactionSuccessful();
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        } catch (SQLiteException e) {
            new StringBuilder().append("Insert failed: ").append(e.getMessage());
        } finally {
            db.endTransaction();
        }
        
        if (newUri != null) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        
        return newUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = SensorDbHelper.getInstance(getContext());
        return true;
    }

    /**
     * Passes null as the WHERE when neither the selection nor the path adds anything, so no WHERE
     * clause is written. Any exception during the query, including an unknown requested column,
     * yields null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        StringBuilder sb = new StringBuilder();
        String limit = null;

        if (selection != null) {
            sb.append(selection);
        }
        
        switch (uriMatcher.match(uri)) {
            case SENSOR:
                qb.setTables("sensors");
                qb.setProjectionMap(sensorProjectionMap);
                break;
            case SENSOR_ID:
                qb.setTables("sensors");
                qb.setProjectionMap(sensorProjectionMap);
                appendSelection(sb, SensorColumns._ID, "=", uri.getPathSegments().get(1));
                // An id names at most one row, so the query stops after the first.
                limit = "1";
                break;
            case LIMITED_SENSORS:
                qb.setTables("sensors");
                qb.setProjectionMap(sensorProjectionMap);
                // The last segment becomes the LIMIT, e.g. sensors/limit/5 returns at most five
                // rows in the caller's sort order.
                limit = uri.getPathSegments().get(2);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        
        try {
            String where = sb.length() == 0 ? null : sb.toString();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            c = qb.query(db, projection, where, selectionArgs, null, null, sortOrder, limit);
            
            if (c != null) {
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
            
        }
        catch (Exception e) {

        }
        
        return c;
    }

    /**
     * With the plain sensors URI the caller's selection alone decides the rows, so an empty one
     * updates every row; sensors/5 adds _id='5'. Nothing is caught: on any exception the finally
     * ends the transaction without success, rolling it back, and the exception reaches the caller.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int rowCount = 0;
        try {
            int match = uriMatcher.match(uri);
            StringBuilder sb = new StringBuilder();

            String idStr = null;
            String idColumn = null; 

            if (selection != null) {
                sb.append(selection);
            }
            switch (match) {
                case SENSOR:
                    break;
                case SENSOR_ID:
                    idStr = uri.getPathSegments().get(1);
                    idColumn = SensorColumns._ID;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            
            if (idStr != null) {
                appendSelection(sb, idColumn, "=", idStr);
            }
            
            // The helper returns the same open database as db, so this update is part of the
            // transaction begun above.
            rowCount = dbHelper.getWritableDatabase().update(
                "sensors", 
                values, 
                sb.toString(),
                selectionArgs
            );
            
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (rowCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        
        return rowCount;
    }

    /**
     * Quotes the value through appendValueToSql, e.g. _id with "5" appends _id='5'.
     */
    private static void appendSelection(StringBuilder sb, String column, String op, Object value) {
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(column).append(op);
        if (value != null) {
        	DatabaseUtils.appendValueToSql(sb, value);
        }
    }
    
    /**
     * Column names used by the schema, the projection map and callers; sensorColumnNames lists all
     * six in table order.
     */
    public static final class SensorColumns implements BaseColumns {
        public static final String _ID = BaseColumns._ID;
		public static final String NAME = "name";
		public static final String MAC_ADDR = "macaddr";
		public static final String PORT = "port";
		public static final String TYPE = "type";
		public static final String ENABLED = "enabled";
		
		public static final String[] sensorColumnNames = {
		    _ID, NAME, MAC_ADDR, PORT, TYPE, ENABLED
		};
	}
    
    /**
     * Owns sensors.db at version 1418, one helper per process built lazily from the application
     * context; later getInstance calls ignore their argument.
     */
    private static final class SensorDbHelper extends SQLiteOpenHelper {
    		
    	private static SensorDbHelper instance = null;
    	
    	public static SensorDbHelper getInstance(Context context) {
    	    if (instance == null) {
    	        instance = new SensorDbHelper(context.getApplicationContext());
    	    }
    	    
    	    return instance;
    	}

        private SensorDbHelper(Context context) {
            super(context, "sensors.db", null, 1418);
        }
        
         /**
          * Creates the table and its two indexes on a new file; the unique index lets each macaddr
          * be stored once. Under SQLite's affinity rules the BYTE and BOOLEAN declarations give
          * NUMERIC columns. A SQLException is caught and dropped.
          */
         @Override
         public final void onCreate(SQLiteDatabase db) {
             try {
            	 db.execSQL("CREATE TABLE IF NOT EXISTS sensors(" + 
            			 	SensorColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            			 	SensorColumns.NAME + " TEXT NOT NULL," +
            			 	SensorColumns.MAC_ADDR + " TEXT NOT NULL," +
            			 	SensorColumns.PORT + " BYTE NOT NULL," +
            			 	SensorColumns.TYPE + " BYTE NOT NULL," +
            			 	SensorColumns.ENABLED + " BOOLEAN DEFAULT TRUE" +
            			 	");"
            			 );
            	 db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_SENSORS_MAC ON sensors (macaddr);");
            	 db.execSQL("CREATE INDEX IF NOT EXISTS IDX_SENSORS_TYPE ON sensors (type);");
             } catch (SQLException e) {
                 
             }
         }

         @Override
         public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
             new StringBuilder()
                 .append("Database upgrade needed. Current version = ")
                 .append(oldVersion)
                 .append("; New version = ")
                 .append(newVersion);
             
            // While external storage is mounted, copies the whole current file to
            // sensors_{old}.bak in AppPaths.appDir, e.g. sensors_1300.bak; the first branch
            // creates the backup file, the second writes over an existing one. Copy failures are
            // swallowed and the upgrade continues.
            if (FileUtils.isExternalStorageMounted()) {
            	FileChannel inChannel = null;
            	FileChannel outChannel = null;

                File dbFile = new File(db.getPath());
                File backupFile = new File(AppPaths.appDir + "/sensors_" + oldVersion + ".bak");
                
                if (!backupFile.exists()) {
                    try {
                        backupFile.createNewFile();
                        try{
                            inChannel = new FileInputStream(dbFile).getChannel();
                            outChannel = new FileOutputStream(backupFile).getChannel();
                            try {
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                            } catch (Exception e) {
                                
                            }
                        } finally {
                            if (inChannel != null) {
                                inChannel.close();
                            }
                            if (outChannel != null) {
                                outChannel.close();
                            }
                        }
                    } catch (Exception e) {
                        
                    }
                } else {
                    try{
                        inChannel = new FileInputStream(dbFile).getChannel();
                        outChannel = new FileOutputStream(backupFile).getChannel();
                        try {
                            inChannel.transferTo(0, inChannel.size(), outChannel);
                        } catch (Exception e) {
                            
                        }
                    } catch (Exception e) {
                        
                    } finally {
                        try {
                            if (inChannel != null) {
                                inChannel.close();
                            }
                            if (outChannel != null) {
                                outChannel.close();
                            }
                        } catch (Exception e) {
                            
                        }
                    }
                }
            }

            // For 1418 only the compaction is attempted; every other old version drops both
            // indexes and the table and reruns onCreate, which loses all stored sensors apart from
            // the backup.
            switch (oldVersion) {
                case 1418:
                	if (!db.inTransaction()) {
                		// Can't use this inside a transaction. 
                		db.execSQL("VACUUM;");
                	}
                    break;
                default:
                	db.execSQL("DROP INDEX IF EXISTS IDX_SENSORS_MAC");
                	db.execSQL("DROP INDEX IF EXISTS IDX_SENSORS_TYPE");
                    db.execSQL("DROP TABLE IF EXISTS sensors");
                    onCreate(db);
                    break;
            }
         }
     }
}

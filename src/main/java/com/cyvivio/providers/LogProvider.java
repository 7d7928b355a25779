/*
 * Stores per-user log entries, user profiles and per-period statistics rows in one SQLite database
 * and serves them through content URIs. The nested column classes hold the table and column names
 * that both the schema SQL and the projection maps use. LogDbHelper, one shared instance, creates
 * the schema or walks an older database forward step by step, and drops and recreates everything
 * when a step fails or no step fits the stored version. The provider maps each URI to a table or
 * the V_ENTRIES view, adds an id filter or LIMIT taken from the path, wraps writes in a
 * transaction and notifies the content resolver after a change; its onCreate must run first
 * because it sets dbHelper.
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
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A content provider whose query, insert, bulkInsert, update and delete each resolve the URI
 * through uriMatcher and throw UnsupportedOperationException for a URI their switch does not list.
 */
public class LogProvider extends ContentProvider
{
    /**
     * Names for the stats table, which holds at most one row per (_id, period, user) because those
     * three columns form its primary key; inserts through the provider replace a row that has the
     * same key.
     */
    public static final class StatsColumns implements BaseColumns
    {
        public static final String TABLE_NAME   = "stats";
        public static final String _ID          = "_id";
        /**
         * Part of the primary key; deleting through stats/# removes every row, for any user, whose
         * period equals the number in the path.
         */
        public static final String PERIOD       = "period";
        /**
         * The wipe_user_data trigger deletes a user's stats rows together with the user, and the
         * STATS_USER index covers lookups on this column.
         */
        public static final String USER         = "user";
        /**
         * The five C_ count columns are NOT NULL and default to 0; the MIN, MAX and AVG columns
         * are FLOAT and stay NULL until written, as do the INTEGER T_ columns.
         */
        public static final String C_ALL        = "c_all";
        public static final String C_SYSTOLIC   = "c_systolic"; 
        public static final String C_DIASTOLIC  = "c_diastolic";
        public static final String C_PULSE      = "c_pulse";
        public static final String C_WEIGHT     = "c_weight";
        public static final String MIN_SYSTOLIC  = "min_systolic";
        public static final String MAX_SYSTOLIC  = "max_systolic";
        public static final String AVG_SYSTOLIC  = "avg_systolic";
        public static final String MIN_DIASTOLIC = "min_diastolic";
        public static final String MAX_DIASTOLIC = "max_diastolic";
        public static final String AVG_DIASTOLIC = "avg_diastolic";
        public static final String MIN_PULSE     = "min_pulse";
        public static final String MAX_PULSE     = "max_pulse";
        public static final String AVG_PULSE     = "avg_pulse";
        public static final String MIN_WEIGHT    = "min_weight";
        public static final String MAX_WEIGHT    = "max_weight";
        public static final String AVG_WEIGHT    = "avg_weight";
        public static final String T_SYSTOLIC    = "t_systolic";
        public static final String T_DIASTOLIC   = "t_diastolic";
        public static final String T_PULSE       = "t_pulse";
        public static final String T_WEIGHT      = "t_weight";

        /**
         * All 24 stats column names, in the order the CREATE TABLE statement declares them.
         */
        public static final String[] columns = {

            _ID, PERIOD, USER,
            C_ALL, C_SYSTOLIC, C_DIASTOLIC, C_PULSE, C_WEIGHT,
            MIN_SYSTOLIC, MAX_SYSTOLIC, AVG_SYSTOLIC,
            MIN_DIASTOLIC, MAX_DIASTOLIC, AVG_DIASTOLIC,
            MIN_PULSE, MAX_PULSE, AVG_PULSE,
            MIN_WEIGHT, MAX_WEIGHT, AVG_WEIGHT,
            T_SYSTOLIC, T_DIASTOLIC, T_PULSE, T_WEIGHT
        };
    }
    
    /**
     * Names for the users table; row 0 is a default user that onCreate inserts and the version 30
     * upgrade step inserts again if it is missing.
     */
    public static final class UserColumns implements BaseColumns
    {
        public static final String TABLE_NAME = "users";
        public static final String _ID        = "_id";
        /**
         * Unique through the USER_UNIQUE_NAME index, so inserting a user whose name is already
         * present is ignored and insert returns null.
         */
        public static final String NAME       = "name";
        public static final String DOB        = "dob";
        /**
         * Declared BOOLEAN with default TRUE, while DOB and HEIGHT are INTEGER columns that
         * default to NULL.
         */
        public static final String ISMALE     = "ismale";
        public static final String HEIGHT     = "height";

        public static final String[] columns = {

            _ID, NAME, DOB, ISMALE, HEIGHT
        };
    }

    /**
     * Names for the entries table; the V_ENTRIES view exposes the same column names but turns the
     * comment text into a 0/1 flag.
     */
    public static final class EntryColumns implements BaseColumns
    {
        public static final String TABLE_NAME   = "entries";
        public static final String _ID          = "_id";
        /**
         * Defaults to 0, the default user's id, so an entry inserted without a user belongs to
         * that user; the wipe_user_data trigger deletes the entries of a deleted user.
         */
        public static final String USER         = "user";
        /**
         * NOT NULL with no default, so an insert without a date violates the constraint, is
         * skipped under CONFLICT_IGNORE and makes insert return null.
         */
        public static final String DATE         = "date";
        /**
         * The measurement columns default to NULL, which marks a value as not recorded; the
         * version 10/11 migration turns stored values of 0 or less into NULL.
         */
        public static final String SYSTOLIC     = "systolic";
        public static final String DIASTOLIC    = "diastolic";
        public static final String PULSE        = "pulse";
        /**
         * The constant's name differs from the column it names, ireg_pulse; the column is an
         * INTEGER that defaults to 0.
         */
        public static final String IREGULAR     = "ireg_pulse";
        public static final String WEIGHT       = "weight";
        /**
         * Site and position hold integer codes; migrateEntryValues turns stored text labels into
         * the label's index in its array, for example 'Right wrist' into 3.
         */
        public static final String SITE         = "site";
        public static final String POSITION     = "position";
        public static final String COMMENT      = "comment";
        /**
         * Defaults to 1, so a new entry is flagged for stats unless the caller stores 0; the
         * ENTRIES_STATS index covers filtering on it.
         */
        public static final String FOR_STATS    = "for_stats";

        /**
         * All 12 entry column names, in table order.
         */
        public static final String[] columns = {
            
            _ID, USER, DATE, SYSTOLIC, DIASTOLIC, PULSE, IREGULAR, WEIGHT,
                         SITE, POSITION, COMMENT, FOR_STATS
        };
    }
    
    /**
     * SQLiteOpenHelper that opens DB_NAME at CURRENT_DB_VERSION; the framework calls onCreate for
     * a new file and onUpgrade when the stored version is lower, both during the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public static final class LogDbHelper extends SQLiteOpenHelper
    {
        /**
         * One helper for the whole process, created on the first getInstance call, so every
         * provider instance shares the same opened database.
         */
        private static LogDbHelper instance = null;

        private LogDbHelper( Context context )
        {
            super( context, DB_NAME, null, CURRENT_DB_VERSION );
        }

        /**
         * Creates the helper on the first call and returns that same object on each later call,
         * whatever context is passed.
         */
        public static LogDbHelper getInstance( Context context )
        {
            if ( instance == null )
                instance = new LogDbHelper(context.getApplicationContext());

            return instance;
        }

        /**
         * Every DROP uses IF EXISTS, so views missing from a given database version cause no
         * error; called before a full rebuild and in the version 28/29 step.
         */
        private static void dropViews( SQLiteDatabase db )
        {
            db.execSQL( "DROP VIEW IF EXISTS V_TAGS");
            db.execSQL( "DROP VIEW IF EXISTS V_ENTRY_TAGS");
            db.execSQL( "DROP VIEW IF EXISTS V_ENTRIES");
        }
        
        /**
         * Drops indexes by name with IF EXISTS, so names absent from a given database version
         * cause no error.
         */
        private static void dropIndexes( SQLiteDatabase db )
        {
            db.execSQL( "DROP INDEX IF EXISTS ENTRIES_DATE" );
            db.execSQL( "DROP INDEX IF EXISTS ENTRIES_STATS" );
            db.execSQL( "DROP INDEX IF EXISTS STATS_USER" );
            db.execSQL( "DROP INDEX IF EXISTS TAGS_TAG" );
            db.execSQL( "DROP INDEX IF EXISTS TAGS_USER" );
            db.execSQL( "DROP INDEX IF EXISTS USER_UNIQUE_NAME" );
            db.execSQL( "DROP INDEX IF EXISTS USER_UNIQUE_TAG" );
            db.execSQL( "DROP INDEX IF EXISTS ENTRY_TAGMAP_INDEX" ); 
            db.execSQL( "DROP INDEX IF EXISTS UNIQUE_TAGMAP_INDEX" );            
        }
        
        /**
         * Drops the user cascade trigger and two other named triggers if present; the version
         * 28/29 step recreates only wipe_user_data afterwards.
         */
        private static void dropTriggers( SQLiteDatabase db )
        {
            db.execSQL("DROP TRIGGER IF EXISTS wipe_user_data");
            db.execSQL("DROP TRIGGER IF EXISTS wipe_tag_map");
            db.execSQL("DROP TRIGGER IF EXISTS wipe_entry_tags");
        }
        
        /**
         * Each CREATE uses IF NOT EXISTS, so an index that already exists is skipped, and the
         * tables must exist before this runs. Because USER_UNIQUE_NAME is unique, a second user
         * with an existing name fails the constraint.
         */
        private static void createIndexes( SQLiteDatabase db )
        {
            // User has a unique name
            db.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS USER_UNIQUE_NAME ON " + 
                    UserColumns.TABLE_NAME + "(" +
                    UserColumns.NAME + ");" );
            
            // Index on the entry's user
            db.execSQL( "CREATE INDEX IF NOT EXISTS ENTRIES_USER ON " + 
                    EntryColumns.TABLE_NAME + " (" +
                    EntryColumns.USER + ");" );

            // Index on 'for stats' column
            db.execSQL( "CREATE INDEX IF NOT EXISTS ENTRIES_STATS ON " + 
                    EntryColumns.TABLE_NAME + " (" + 
                    EntryColumns.FOR_STATS + ");" );

            // Index on entry date
            db.execSQL( "CREATE INDEX IF NOT EXISTS ENTRIES_DATE ON " + 
                    EntryColumns.TABLE_NAME + " (" +
                    EntryColumns.DATE + ");" );
            
            // User stats
            db.execSQL( "CREATE INDEX IF NOT EXISTS STATS_USER ON " +
                    StatsColumns.TABLE_NAME + " (" +
                    StatsColumns.USER + ");" );
        }

        /**
         * Builds the current schema: entries, users and stats tables, the default user, the
         * V_ENTRIES view, the indexes and the user cascade trigger. onUpgrade also calls it after
         * dropping everything.
         */
        @Override
        public final void onCreate( SQLiteDatabase db )
        {   
            // Each statement uses IF NOT EXISTS or INSERT OR IGNORE, so running this on a database
            // that still holds some of these objects adds only what is missing. An SQLException
            // ends the block and is dropped, so statements after the failing one do not run.
            try
            {
                // One row per reading. Below, stats gets the composite key (_id, period, user),
                // user 0 is inserted with the name 'default', and V_ENTRIES replaces comment with
                // 1 for non-empty text and 0 otherwise; a NULL comment also gives 0 because NULL
                // <> '' is not true and falls to ELSE.
                db.execSQL( "CREATE TABLE IF NOT EXISTS " + EntryColumns.TABLE_NAME + "(" +
                        EntryColumns._ID        + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        EntryColumns.USER       + " INTEGER NOT NULL DEFAULT 0," +
                        EntryColumns.DATE       + " TIMESTAMP NOT NULL," +
                        EntryColumns.SYSTOLIC   + " INTEGER DEFAULT NULL," +
                        EntryColumns.DIASTOLIC  + " INTEGER DEFAULT NULL," +
                        EntryColumns.PULSE      + " INTEGER DEFAULT NULL," +
                        EntryColumns.IREGULAR   + " INTEGER NOT NULL DEFAULT 0," +
                        EntryColumns.WEIGHT     + " DOUBLE DEFAULT NULL," +
                        EntryColumns.SITE       + " INTEGER NOT NULL DEFAULT 0, " +
                        EntryColumns.POSITION   + " INTEGER NOT NULL DEFAULT 0, " +
                        EntryColumns.COMMENT    + " TEXT DEFAULT NULL," +
                        EntryColumns.FOR_STATS  + " INTEGER NOT NULL DEFAULT 1" +
                ");");
                
                // Create users table
                db.execSQL("CREATE TABLE IF NOT EXISTS " + UserColumns.TABLE_NAME + "(" +
                        UserColumns._ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
                        UserColumns.NAME          + " TEXT NOT NULL," + 
                        UserColumns.DOB           + " INTEGER DEFAULT NULL," +
                        UserColumns.ISMALE        + " BOOLEAN DEFAULT TRUE," +
                        UserColumns.HEIGHT        + " INTEGER DEFAULT NULL" +
                ");");
                
                // Create stats table
                db.execSQL("CREATE TABLE IF NOT EXISTS " + StatsColumns.TABLE_NAME + "(" +
                        StatsColumns._ID + " INTEGER NOT NULL," + 
                        StatsColumns.PERIOD + " INTEGER NOT NULL," + 
                        StatsColumns.USER + " INTEGER NOT NULL," +
                        // Entry counts
                        StatsColumns.C_ALL + " INTEGER NOT NULL DEFAULT 0," +
                        StatsColumns.C_SYSTOLIC  + " INTEGER NOT NULL DEFAULT 0," +
                        StatsColumns.C_DIASTOLIC + " INTEGER NOT NULL DEFAULT 0," +
                        StatsColumns.C_PULSE     + " INTEGER NOT NULL DEFAULT 0," +
                        StatsColumns.C_WEIGHT    + " INTEGER NOT NULL DEFAULT 0," +
                        // Systolic metrics
                        StatsColumns.MIN_SYSTOLIC + " FLOAT DEFAULT NULL," +
                        StatsColumns.MAX_SYSTOLIC + " FLOAT DEFAULT NULL," +
                        StatsColumns.AVG_SYSTOLIC + " FLOAT DEFAULT NULL," +
                        // Diastolic metrics
                        StatsColumns.MIN_DIASTOLIC + " FLOAT DEFAULT NULL," +
                        StatsColumns.MAX_DIASTOLIC + " FLOAT DEFAULT NULL," +
                        StatsColumns.AVG_DIASTOLIC + " FLOAT DEFAULT NULL," +
                        // Pulse metrics
                        StatsColumns.MIN_PULSE + " FLOAT DEFAULT NULL," +
                        StatsColumns.MAX_PULSE + " FLOAT DEFAULT NULL," +
                        StatsColumns.AVG_PULSE + " FLOAT DEFAULT NULL," +
                        // Weight metrics
                        StatsColumns.MIN_WEIGHT + " FLOAT DEFAULT NULL," +
                        StatsColumns.MAX_WEIGHT + " FLOAT DEFAULT NULL," +
                        StatsColumns.AVG_WEIGHT + " FLOAT DEFAULT NULL," +
                        // Trends
                        StatsColumns.T_SYSTOLIC + " INTEGER DEFAULT NULL," +
                        StatsColumns.T_DIASTOLIC + " INTEGER DEFAULT NULL," +
                        StatsColumns.T_PULSE + " INTEGER DEFAULT NULL," +
                        StatsColumns.T_WEIGHT + " INTEGER DEFAULT NULL," +
                        
                        " PRIMARY KEY (" +
                            StatsColumns._ID     + "," +
                            StatsColumns.PERIOD  + "," +
                            StatsColumns.USER    + "" +
                        ")"+
                ");");
                
                // Create pre-existing default user
                db.execSQL("INSERT OR IGNORE INTO " + UserColumns.TABLE_NAME + "(" +
                        UserColumns._ID  + "," + 
                        UserColumns.NAME + 
                    ") VALUES (0, 'default');" );
                
                // Create a view that includes boolean comment field 
                db.execSQL( "CREATE VIEW IF NOT EXISTS V_ENTRIES AS SELECT " + 
                        EntryColumns._ID + ", " +
                        EntryColumns.USER + ", " + 
                        EntryColumns.DATE + ", " +
                        EntryColumns.SYSTOLIC + ", " +
                        EntryColumns.DIASTOLIC + ", " +
                        EntryColumns.PULSE + ", " + 
                        EntryColumns.IREGULAR + ", " +
                        EntryColumns.WEIGHT + ", " +
                        EntryColumns.SITE + ", " +
                        EntryColumns.POSITION + ", " +
                        "CASE WHEN " + EntryColumns.COMMENT + " <> '' THEN 1 ELSE 0 END as " + EntryColumns.COMMENT + ", " +
                        EntryColumns.FOR_STATS + 
                        " FROM " + EntryColumns.TABLE_NAME );

                // Indexes and the trigger come last because they refer to the tables created
                // above. After this, deleting a user row also deletes that user's entries and
                // stats rows in the same statement.
                createIndexes( db );
                // Cascading delete for user metadata
                db.execSQL( "CREATE TRIGGER IF NOT EXISTS wipe_user_data " +
                        "AFTER DELETE ON " + UserColumns.TABLE_NAME + " " +
                        "FOR EACH ROW BEGIN " +
                            "DELETE FROM " + EntryColumns.TABLE_NAME + " WHERE " +
                                EntryColumns.USER + " = OLD." + UserColumns._ID + "; " +
                            "DELETE FROM " + StatsColumns.TABLE_NAME + " WHERE " +
                                StatsColumns.USER + " = OLD." + UserColumns._ID + "; " +
                        "END;"
                );
            }
            catch (SQLException e) {}
        }

        /**
         * Copies the old database file to a backup, then runs the migration steps from oldVersion
         * up to newVersion inside the switch, each in its own transaction. A step that throws, or
         * an oldVersion no case lists (7, 8, 9, anything below 6), ends in dropping every table
         * and calling onCreate, which discards the stored data.
         */
        @Override
        public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {   
            // The backup is attempted only when external storage is mounted; a failure creating or
            // copying it is ignored and the upgrade continues.
            if ( FileUtils.isExternalStorageMounted() )
            {
                // Keep a recovery copy of the old database
                File dbFile = new File( db.getPath() );
                // Named after the old version, e.g. upgrading from 23 writes bp_log_v23.bak in
                // AppPaths.appDir, so backups from different starting versions do not overwrite
                // each other.
                File bakFile = new File( AppPaths.appDir + "/bp_log_v" + oldVersion + ".bak" );
                
                // createNewFile runs only when the file is missing, and its failure is ignored.
                if ( !bakFile.exists() )
                    try { bakFile.createNewFile(); } catch ( Exception e ) {}

                // try-with-resources closes the input stream; FileOutputStream truncates an
                // existing backup for the same version before the copy is written.
                try ( FileInputStream in = new FileInputStream( dbFile ) )
                {
                    FileUtils.transferFile( in, new FileOutputStream( bakFile ));
                }
                catch ( IOException e ) {}
            }
            
            // Each step falls through to the next one; a failed step leaves the
            // switch and the database is rebuilt from scratch below
            switch ( oldVersion )
            {
                // Version 6 adds the weight column and then falls into the 10/11 step.
                case 6:
                {
                    // Each step's guard stops the walk once the target is reached; for example 6
                    // to 12 runs the 6 step and the 10/11 step, then returns in case 12 because
                    // newVersion > 12 is false.
                    if ( newVersion > 6 )
                    {
                        try
                        {
                            // beginTransaction sits inside the try so finally ends it; without
                            // setTransactionSuccessful, endTransaction rolls this step back.
                            db.beginTransaction();
                            
                            db.execSQL( "ALTER TABLE entries ADD COLUMN weight DOUBLE DEFAULT NULL;" );
                            
                            db.setTransactionSuccessful();
                        }
                        catch( Throwable e )
                        {
                            // break leaves the whole switch, not just this case: finally first
                            // rolls the step back, then control reaches the drop-and-recreate code
                            // after the switch. Steps that already committed are dropped along
                            // with the tables.
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Adds the user column and the users table, and converts site and position text
                // into integer codes.
                case 10:
                case 11: 
                {
                    // Reached by falling through from case 6 as well as directly from 10 or 11.
                    if ( newVersion > 11 )
                    {
                        try
                        {
                            db.beginTransaction();

                            migrateEntryValues( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                            
                        }
                    }
                    else
                        return;
                }
                // Adds dob, ismale and height to users, matching UserColumns.
                case 12:
                {
                    if ( newVersion > 12 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            addUserColumns( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Adds an aftermeds column, recreates the cascade trigger and adds the unique name
                // index; if two users already share a name the index creation throws and the
                // upgrade falls back to the rebuild.
                case 13: 
                case 14:
                {
                    if ( newVersion > 14 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            addAfterMedsColumn( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Rebuilds entries in the current column layout; ireg_pulse and for_stats take
                // their defaults of 0 and 1 for every copied row.
                case 15:
                {
                    if ( newVersion > 15)
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            rebuildEntriesTable( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Rebuilds entries again, writing 0 into ireg_pulse on every row and recreating
                // V_ENTRIES over the new table.
                case 16:
                {
                    if ( newVersion > 16 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            rebuildEntriesWithZeroPulse( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Rebuilds entries keeping ireg_pulse and writing 1 into for_stats on every row.
                case 17:
                {
                    if ( newVersion > 17 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            rebuildEntriesWithStatsFlag( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Versions 18 to 22 share one step: entry indexes are added and the stats table is
                // dropped and created empty, so all stored stats rows are lost.
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                {
                    if ( newVersion > 22 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            recreateStatsTable( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Rebuilds entries copying every column, for_stats included, unchanged.
                case 23:
                {
                    if ( newVersion > 23 )
                    {
                        try
                        {
                            db.beginTransaction();
                                                        
                            rebuildEntriesKeepStats( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Rebuilds entries and drops the tagmap and tags tables; views are left alone
                // here, and the 28/29 step that follows drops and recreates them.
                case 24:
                case 25:
                case 26:
                case 27:
                {
                    if ( newVersion > 27 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            dropTagTables( db );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Drops triggers, indexes and views by name, then recreates the cascade trigger,
                // the indexes and V_ENTRIES, leaving only the objects this schema defines.
                case 28:
                case 29:
                {
                    if ( newVersion > 29 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            dropTriggers( db );
                            dropIndexes( db );
                            dropViews( db );
                            
                            // Same trigger as in onCreate; it has to be recreated because
                            // dropTriggers removed it just above.
                            db.execSQL( "CREATE TRIGGER IF NOT EXISTS wipe_user_data " +
                                    "AFTER DELETE ON " + UserColumns.TABLE_NAME + " " +
                                    "FOR EACH ROW BEGIN " +
                                        "DELETE FROM " + EntryColumns.TABLE_NAME + " WHERE " +
                                            EntryColumns.USER + " = OLD." + UserColumns._ID + "; " +
                                        "DELETE FROM " + StatsColumns.TABLE_NAME + " WHERE " +
                                            StatsColumns.USER + " = OLD." + UserColumns._ID + "; " +
                                    "END;"
                            );
                            // createIndexes reuses the dropped names, so the drops must come first
                            // or IF NOT EXISTS would keep the old definitions.
                            createIndexes( db );
                            db.execSQL( "CREATE VIEW IF NOT EXISTS V_ENTRIES AS SELECT " + 
                                    EntryColumns._ID + ", " +
                                    EntryColumns.USER + ", " + 
                                    EntryColumns.DATE + ", " +
                                    EntryColumns.SYSTOLIC + ", " +
                                    EntryColumns.DIASTOLIC + ", " +
                                    EntryColumns.PULSE + ", " + 
                                    EntryColumns.IREGULAR + ", " +
                                    EntryColumns.WEIGHT + ", " +
                                    EntryColumns.SITE + ", " +
                                    EntryColumns.POSITION + ", " +
                                    "CASE WHEN " + EntryColumns.COMMENT + " <> '' THEN 1 ELSE 0 END as " + EntryColumns.COMMENT + ", " +
                                    EntryColumns.FOR_STATS + 
                                    " FROM " + EntryColumns.TABLE_NAME );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }
                // Ensures user 0 exists, named by NamedItem.defaultName.
                case 30:
                {
                    if ( newVersion > 30 )
                    {
                        try
                        {
                            db.beginTransaction();
                            
                            // sqlEscapeString wraps the name in single quotes and doubles any
                            // quote inside it. INSERT OR IGNORE leaves an existing row 0 with its
                            // name unchanged, and also skips the row when another user already has
                            // that name, because of the unique index.
                            db.execSQL( "INSERT OR IGNORE INTO " + UserColumns.TABLE_NAME + 
                                    " (" + UserColumns._ID + "," + UserColumns.NAME + ")" +
                                    " VALUES(0," + DatabaseUtils.sqlEscapeString( NamedItem.defaultName ) + ")"  );
                            
                            db.setTransactionSuccessful();
                        }
                        catch ( Throwable e )
                        {
                            break;
                        }
                        finally
                        {
                            db.endTransaction();
                        }
                    }
                    else
                        return;
                }                
                // 31 equals CURRENT_DB_VERSION, so a database already at 31 has nothing left to
                // do; the steps above also arrive here and return.
                case 31:
                {
                    return;
                }
                // Old versions without a case go straight to the full rebuild below.
                default:
                    break;
            }

            // Views, indexes and triggers are dropped before the tables they depend on; every DROP
            // uses IF EXISTS, so objects half-built by a failed step are cleared as well.
            dropViews( db );
            dropIndexes( db );
            dropTriggers( db );
            
            // tagmap and tags, which onCreate does not create, are dropped as well so the rebuilt
            // file holds only the current schema.
            db.execSQL( "DROP TABLE IF EXISTS entries" );
            db.execSQL( "DROP TABLE IF EXISTS users" );
            db.execSQL( "DROP TABLE IF EXISTS stats" );
            db.execSQL( "DROP TABLE IF EXISTS tagmap" );
            db.execSQL( "DROP TABLE IF EXISTS tags" );
            
            // Recreates the schema with user 0 and otherwise empty tables; the backup written
            // above, when it was written, is where the old data remains.
            onCreate( db );
        }
        
        /**
         * Adds user to entries with default 0, creates a users table holding only _id and name
         * plus the default user, and adds the cascade trigger; then recodes site and position text
         * into integers and nulls out non-positive weight and pulse.
         */
        private static void migrateEntryValues( SQLiteDatabase db )
        {            
            String[] sqls = {
                    "ALTER TABLE entries ADD COLUMN user INTEGER NOT NULL DEFAULT 0;",                     
                    "CREATE TABLE users(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "name TEXT NOT NULL" +
                    ");",                                                       
                    "INSERT OR IGNORE INTO users(_id,name) VALUES (0, 'default');",                
                    "CREATE TRIGGER IF NOT EXISTS wipe_user_data AFTER DELETE ON users " +
                        "FOR EACH ROW BEGIN " +
                            "DELETE FROM entries WHERE user = OLD._id; " +
                            "DELETE FROM stats WHERE user = OLD._id; " +
                        "END;",
            };
            
            // Statements run in array order: entries.user and the users table must exist before
            // the trigger that refers to both.
            for ( int i = 0; i < sqls.length; ++i )
                    db.execSQL( sqls[i] );

            // A label's array index becomes its stored code: 'Left arm' becomes 0 and 'Right leg'
            // becomes 5. Reordering these arrays changes which code each migrated label gets;
            // values matching no label keep their text.
            String[] placements = {
                "Left arm",
                "Right arm",
                "Left wrist",
                "Right wrist",
                "Left leg",
                "Right leg"
            };
            
            // 'Seated' becomes 0, 'Upright' 1 and 'Horizontal' 2.
            String[] positions = {
                "Seated",
                "Upright",
                "Horizontal"
            };
            
            // The comparison is exact text equality, so a label differing in case or spacing is
            // not converted.
            for ( int i = 0; i < placements.length; ++i )
                db.execSQL( "UPDATE entries SET site = " + i + " WHERE site = '" + placements[i] + "';" );
            
            for ( int i = 0; i < positions.length; ++i )
                db.execSQL( "UPDATE entries SET position = " + i + " WHERE position = '" + positions[i] + "';" );
            
            // Zero or negative weight and pulse become NULL, the schema's marker for a value not
            // recorded; rows already NULL are untouched.
            db.execSQL( "UPDATE entries SET weight = NULL WHERE weight <= 0;" );
            db.execSQL( "UPDATE entries SET pulse = NULL WHERE pulse <= 0;" );
        }
        
        /**
         * Adds the three profile columns with the types and defaults onCreate gives them; ALTER
         * TABLE ADD COLUMN throws if a column already exists, which makes onUpgrade fall back to
         * the rebuild.
         */
        private static void addUserColumns( SQLiteDatabase db )
        {
            String[] sqls = {
                "ALTER TABLE users ADD COLUMN dob INTEGER DEFAULT NULL;",
                "ALTER TABLE users ADD COLUMN ismale BOOLEAN DEFAULT TRUE;",
                "ALTER TABLE users ADD COLUMN height INTEGER DEFAULT NULL;",
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Runs in order: add the aftermeds column, replace the cascade trigger, then add the
         * unique index on users.name.
         */
        private static void addAfterMedsColumn( SQLiteDatabase db )
        {
            String[] sqls = {
                "ALTER TABLE entries ADD COLUMN aftermeds BOOLEAN DEFAULT FALSE;",
                "DROP TRIGGER IF EXISTS wipe_user_data;",
                "CREATE TRIGGER IF NOT EXISTS wipe_user_data " +
                        "AFTER DELETE ON users FOR EACH ROW BEGIN " +
                            "DELETE FROM entries WHERE user = OLD._id; " +
                            "DELETE FROM stats WHERE user = OLD._id; " +
                        "END;",                        
                "CREATE UNIQUE INDEX IF NOT EXISTS USER_UNIQUE_NAME ON users(name);"
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Uses rename, create, copy, drop because SQLite's ALTER TABLE cannot change existing
         * columns. _id values are copied so entry URIs keep naming the same rows; ireg_pulse and
         * for_stats, left out of the INSERT list, take their defaults, and old columns such as
         * aftermeds are discarded.
         */
        private static void rebuildEntriesTable( SQLiteDatabase db )
        {
            String[] sqls = {
                    "ALTER TABLE entries RENAME TO entries_OLD;",
                    "CREATE TABLE IF NOT EXISTS entries(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user INTEGER NOT NULL DEFAULT 0," +
                        "date TIMESTAMP NOT NULL," +
                        "systolic INTEGER DEFAULT NULL," +
                        "diastolic INTEGER DEFAULT NULL," +
                        "pulse INTEGER DEFAULT NULL," +
                        "ireg_pulse INTEGER NOT NULL DEFAULT 0," +
                        "weight DOUBLE DEFAULT NULL," +
                        "site INTEGER NOT NULL DEFAULT 0, " +
                        "position INTEGER NOT NULL DEFAULT 0, " +
                        "comment TEXT DEFAULT NULL," +
                        "for_stats INTEGER NOT NULL DEFAULT 1" +
                    ");",
                    "INSERT INTO entries(" +
                        "_id,user,date,systolic,diastolic,pulse,weight,site, position, comment" + 
                        ") SELECT " +
                            "_id,user,date,systolic,diastolic,pulse,weight,site, position, comment " +
                        "FROM entries_OLD;",
                    "DROP TABLE entries_OLD;",
                    "CREATE VIEW IF NOT EXISTS V_ENTRIES AS SELECT " + 
                        EntryColumns._ID + ", " +
                        EntryColumns.USER + ", " + 
                        EntryColumns.DATE + ", " +
                        EntryColumns.SYSTOLIC + ", " +
                        EntryColumns.DIASTOLIC + ", " +
                        EntryColumns.PULSE + ", " + 
                        EntryColumns.IREGULAR + ", " +
                        EntryColumns.WEIGHT + ", " +
                        EntryColumns.SITE + ", " +
                        EntryColumns.POSITION + ", " +
                        "CASE WHEN " + EntryColumns.COMMENT + " <> '' THEN 1 ELSE 0 END as " + EntryColumns.COMMENT + ", " +
                        EntryColumns.FOR_STATS + 
                        " FROM " + EntryColumns.TABLE_NAME
            };
            
            // The view is created with IF NOT EXISTS and no DROP before it, so an existing
            // V_ENTRIES is kept as it is.
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Same rebuild as rebuildEntriesTable, but writes the literal 0 into ireg_pulse for every
         * row and drops V_ENTRIES before recreating it.
         */
        private static void rebuildEntriesWithZeroPulse( SQLiteDatabase db )
        {            
            String[] sqls = {
                    "ALTER TABLE entries RENAME TO entries_OLD;",
                    "CREATE TABLE IF NOT EXISTS entries(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user INTEGER NOT NULL DEFAULT 0," +
                        "date TIMESTAMP NOT NULL," +
                        "systolic INTEGER DEFAULT NULL," +
                        "diastolic INTEGER DEFAULT NULL," +
                        "pulse INTEGER DEFAULT NULL," +
                        "ireg_pulse INTEGER NOT NULL DEFAULT 0," +
                        "weight DOUBLE DEFAULT NULL," +
                        "site INTEGER NOT NULL DEFAULT 0, " +
                        "position INTEGER NOT NULL DEFAULT 0, " +
                        "comment TEXT DEFAULT NULL," +
                        "for_stats INTEGER NOT NULL DEFAULT 1" +
                    ");",
                    "INSERT INTO entries(" +
                        "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment" + 
                        ") SELECT " +
                            "_id,user,date,systolic,diastolic,pulse,0,weight,site, position, comment " +
                        "FROM entries_OLD;",
                    "DROP TABLE entries_OLD;",
                    "DROP VIEW IF EXISTS V_ENTRIES;",
                    "CREATE VIEW IF NOT EXISTS V_ENTRIES AS SELECT " + 
                        EntryColumns._ID + ", " +
                        EntryColumns.USER + ", " + 
                        EntryColumns.DATE + ", " +
                        EntryColumns.SYSTOLIC + ", " +
                        EntryColumns.DIASTOLIC + ", " +
                        EntryColumns.PULSE + ", " + 
                        EntryColumns.IREGULAR + ", " +
                        EntryColumns.WEIGHT + ", " +
                        EntryColumns.SITE + ", " +
                        EntryColumns.POSITION + ", " +
                        "CASE WHEN " + EntryColumns.COMMENT + " <> '' THEN 1 ELSE 0 END as " + EntryColumns.COMMENT + ", " +
                        EntryColumns.FOR_STATS + 
                        " FROM " + EntryColumns.TABLE_NAME
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Copies ireg_pulse from the old table and writes 1 into for_stats for every row, so all
         * existing entries are flagged for stats.
         */
        private static void rebuildEntriesWithStatsFlag( SQLiteDatabase db )
        {            
            String[] sqls = {
                    "ALTER TABLE entries RENAME TO entries_OLD;",
                    "CREATE TABLE IF NOT EXISTS entries(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user INTEGER NOT NULL DEFAULT 0," +
                        "date TIMESTAMP NOT NULL," +
                        "systolic INTEGER DEFAULT NULL," +
                        "diastolic INTEGER DEFAULT NULL," +
                        "pulse INTEGER DEFAULT NULL," +
                        "ireg_pulse INTEGER NOT NULL DEFAULT 0," +
                        "weight DOUBLE DEFAULT NULL," +
                        "site INTEGER NOT NULL DEFAULT 0, " +
                        "position INTEGER NOT NULL DEFAULT 0, " +
                        "comment TEXT DEFAULT NULL," +
                        "for_stats INTEGER NOT NULL DEFAULT 1" +
                    ");",
                    "INSERT INTO entries(" +
                        "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment, for_stats" + 
                        ") SELECT " +
                            "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment,1 " +
                        "FROM entries_OLD;",
                    "DROP TABLE entries_OLD;",
                    "DROP VIEW IF EXISTS V_ENTRIES;",
                    "CREATE VIEW IF NOT EXISTS V_ENTRIES AS SELECT " + 
                        EntryColumns._ID + ", " +
                        EntryColumns.USER + ", " + 
                        EntryColumns.DATE + ", " +
                        EntryColumns.SYSTOLIC + ", " +
                        EntryColumns.DIASTOLIC + ", " +
                        EntryColumns.PULSE + ", " + 
                        EntryColumns.IREGULAR + ", " +
                        EntryColumns.WEIGHT + ", " +
                        EntryColumns.SITE + ", " +
                        EntryColumns.POSITION + ", " +
                        "CASE WHEN " + EntryColumns.COMMENT + " <> '' THEN 1 ELSE 0 END as " + EntryColumns.COMMENT + ", " +
                        EntryColumns.FOR_STATS + 
                        " FROM " + EntryColumns.TABLE_NAME
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Adds the three entry indexes, replaces the stats table with an empty one in the current
         * layout, indexes it by user and drops indexes named USTATS, UENTRIES, UDATE and UQUNAME
         * if present. Dropping stats discards all stored statistics.
         */
        private static void recreateStatsTable( SQLiteDatabase db )
        {
            String[] sqls = {
              "CREATE INDEX IF NOT EXISTS ENTRIES_USER ON " +
                      EntryColumns.TABLE_NAME + " (" + EntryColumns.USER + ");",
              "CREATE INDEX IF NOT EXISTS ENTRIES_STATS ON " +
                      EntryColumns.TABLE_NAME + " (" + EntryColumns.FOR_STATS + ");",              
              "CREATE INDEX IF NOT EXISTS ENTRIES_DATE ON " +
                      EntryColumns.TABLE_NAME + " (" + EntryColumns.DATE + ");",
              "DROP TABLE IF EXISTS " + StatsColumns.TABLE_NAME + ";",
              "CREATE TABLE IF NOT EXISTS " + StatsColumns.TABLE_NAME + "(" +
                      StatsColumns._ID + " INTEGER NOT NULL," + 
                      StatsColumns.PERIOD + " INTEGER NOT NULL," + 
                      StatsColumns.USER + " INTEGER NOT NULL," +
                      // Entry counts
                      StatsColumns.C_ALL + " INTEGER NOT NULL DEFAULT 0," +
                      StatsColumns.C_SYSTOLIC  + " INTEGER NOT NULL DEFAULT 0," +
                      StatsColumns.C_DIASTOLIC + " INTEGER NOT NULL DEFAULT 0," +
                      StatsColumns.C_PULSE     + " INTEGER NOT NULL DEFAULT 0," +
                      StatsColumns.C_WEIGHT    + " INTEGER NOT NULL DEFAULT 0," +
                      // Systolic metrics
                      StatsColumns.MIN_SYSTOLIC + " FLOAT DEFAULT NULL," +
                      StatsColumns.MAX_SYSTOLIC + " FLOAT DEFAULT NULL," +
                      StatsColumns.AVG_SYSTOLIC + " FLOAT DEFAULT NULL," +
                      // Diastolic metrics
                      StatsColumns.MIN_DIASTOLIC + " FLOAT DEFAULT NULL," +
                      StatsColumns.MAX_DIASTOLIC + " FLOAT DEFAULT NULL," +
                      StatsColumns.AVG_DIASTOLIC + " FLOAT DEFAULT NULL," +
                      // Pulse metrics
                      StatsColumns.MIN_PULSE + " FLOAT DEFAULT NULL," +
                      StatsColumns.MAX_PULSE + " FLOAT DEFAULT NULL," +
                      StatsColumns.AVG_PULSE + " FLOAT DEFAULT NULL," +
                      // Weight metrics
                      StatsColumns.MIN_WEIGHT + " FLOAT DEFAULT NULL," +
                      StatsColumns.MAX_WEIGHT + " FLOAT DEFAULT NULL," +
                      StatsColumns.AVG_WEIGHT + " FLOAT DEFAULT NULL," +
                      // Trends
                      StatsColumns.T_SYSTOLIC + " INTEGER DEFAULT NULL," +
                      StatsColumns.T_DIASTOLIC + " INTEGER DEFAULT NULL," +
                      StatsColumns.T_PULSE + " INTEGER DEFAULT NULL," +
                      StatsColumns.T_WEIGHT + " INTEGER DEFAULT NULL," +
                      
                      " PRIMARY KEY (" +
                          StatsColumns._ID     + "," +
                          StatsColumns.PERIOD  + "," +
                          StatsColumns.USER    + "" +
                      ")"+
              ");",
              "CREATE INDEX IF NOT EXISTS STATS_USER ON " +
                      StatsColumns.TABLE_NAME + " (" + StatsColumns.USER + ");",
              "DROP INDEX IF EXISTS USTATS;",
              "DROP INDEX IF EXISTS UENTRIES;",
              "DROP INDEX IF EXISTS UDATE;",
              "DROP INDEX IF EXISTS UQUNAME;"
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Rebuilds entries with the same layout, copying every column as is, then drops and
         * recreates V_ENTRIES so it reads the new table.
         */
        private static void rebuildEntriesKeepStats( SQLiteDatabase db )
        {
            String[] sqls = {
                    "ALTER TABLE entries RENAME TO entries_OLD;",
                    "CREATE TABLE IF NOT EXISTS entries(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user INTEGER NOT NULL DEFAULT 0," +
                        "date TIMESTAMP NOT NULL," +
                        "systolic INTEGER DEFAULT NULL," +
                        "diastolic INTEGER DEFAULT NULL," +
                        "pulse INTEGER DEFAULT NULL," +
                        "ireg_pulse INTEGER NOT NULL DEFAULT 0," +
                        "weight DOUBLE DEFAULT NULL," +
                        "site INTEGER NOT NULL DEFAULT 0, " +
                        "position INTEGER NOT NULL DEFAULT 0, " +
                        "comment TEXT DEFAULT NULL," +
                        "for_stats INTEGER NOT NULL DEFAULT 1" +
                    ");",
                    "INSERT INTO entries(" +
                        "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment, for_stats" + 
                        ") SELECT " +
                            "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment, for_stats " +
                        "FROM entries_OLD;",
                    "DROP TABLE entries_OLD;",
                    "DROP VIEW IF EXISTS V_ENTRIES;",
                    "CREATE VIEW IF NOT EXISTS V_ENTRIES AS SELECT " + 
                        EntryColumns._ID + ", " +
                        EntryColumns.USER + ", " + 
                        EntryColumns.DATE + ", " +
                        EntryColumns.SYSTOLIC + ", " +
                        EntryColumns.DIASTOLIC + ", " +
                        EntryColumns.PULSE + ", " + 
                        EntryColumns.IREGULAR + ", " +
                        EntryColumns.WEIGHT + ", " +
                        EntryColumns.SITE + ", " +
                        EntryColumns.POSITION + ", " +
                        "CASE WHEN " + EntryColumns.COMMENT + " <> '' THEN 1 ELSE 0 END as " + EntryColumns.COMMENT + ", " +
                        EntryColumns.FOR_STATS + 
                        " FROM " + EntryColumns.TABLE_NAME
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
        
        /**
         * Rebuilds entries copying every column, then drops the tagmap and tags tables if they
         * exist.
         */
        private static void dropTagTables( SQLiteDatabase  db )
        {
            String[] sqls = {
                    "ALTER TABLE entries RENAME TO entries_OLD;",
                    "CREATE TABLE IF NOT EXISTS entries(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user INTEGER NOT NULL DEFAULT 0," +
                        "date TIMESTAMP NOT NULL," +
                        "systolic INTEGER DEFAULT NULL," +
                        "diastolic INTEGER DEFAULT NULL," +
                        "pulse INTEGER DEFAULT NULL," +
                        "ireg_pulse INTEGER NOT NULL DEFAULT 0," +
                        "weight DOUBLE DEFAULT NULL," +
                        "site INTEGER NOT NULL DEFAULT 0, " +
                        "position INTEGER NOT NULL DEFAULT 0, " +
                        "comment TEXT DEFAULT NULL," +
                        "for_stats INTEGER NOT NULL DEFAULT 1" +
                    ");",
                    "INSERT INTO entries(" +
                        "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment, for_stats" + 
                        ") SELECT " +
                            "_id,user,date,systolic,diastolic,pulse,ireg_pulse,weight,site, position, comment, for_stats " +
                        "FROM entries_OLD;",
                    "DROP TABLE entries_OLD;",
                    "DROP TABLE IF EXISTS tagmap;",
                    "DROP TABLE IF EXISTS tags;"
            };
            
            for (String sql : sqls) db.execSQL( sql );
        }
    }

    /**
     * File name the helper opens in the app's database directory.
     */
    private static final String DB_NAME = "bp_log.db";
    /**
     * Equals the case in onUpgrade that returns; raising it needs a new step there for 31, because
     * case 31 returns without changing anything.
     */
    private static final int CURRENT_DB_VERSION = 31;
    /**
     * Must match the authority spelled out again in the three Uri constants below, or uriMatcher
     * will not match them.
     */
    private static final String PROVIDER_AUTHORITY = "com.cyvivio.provider.bplog";
    /**
     * Table name given to the query builder for the entry/v URIs.
     */
    private static final String DB_VIEW_ENTRIES = "V_ENTRIES";
    /**
     * getType appends "/entry", "/user" or "/stats" to these prefixes.
     */
    private static final String CONTENT_DIR_TYPE = "vnd.cyvivio.cursor.dir";
    private static final String CONTENT_ITEM_TYPE = "vnd.cyvivio.cursor.item";

    /**
     * insert builds a new row's URI by appending "/" and the row id to these, e.g. .../entry/57,
     * which uriMatcher then matches as entry/#.
     */
    public static final Uri entryUri = Uri.parse("content://com.cyvivio.provider.bplog/entry");
    public static final Uri userUri = Uri.parse("content://com.cyvivio.provider.bplog/user");
    public static final Uri statsUri = Uri.parse("content://com.cyvivio.provider.bplog/stats");

    /**
     * Codes returned by uriMatcher; only their distinctness matters, not their order.
     */
    private static final int uEntry = 0;
    private static final int uEntryId = 1;
    private static final int uEntryLimit = 2;   
    private static final int uUser = 3;
    private static final int uUserId = 4;
    private static final int uStats = 8;
    private static final int uStatsPeriod = 9;
    private static final int uVEntry = 5;
    private static final int uVEntryId = 6;
    private static final int uVEntryLimit = 7;
    
    /**
     * NO_MATCH makes match() return -1 for an unregistered URI, which each URI switch sends to its
     * default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    static 
    {
        // # matches a single numeric segment, so neither entry/limit/10 nor entry/v can match
        // entry/#; the number in a limit URI becomes the SQL LIMIT in query.
        uriMatcher.addURI( PROVIDER_AUTHORITY, "entry", uEntry );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "entry/#", uEntryId );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "entry/limit/#", uEntryLimit );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "entry/v", uVEntry );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "entry/v/#", uVEntryId );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "entry/v/limit/#", uVEntryLimit );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "user", uUser);
        uriMatcher.addURI( PROVIDER_AUTHORITY, "user/#", uUserId);
        uriMatcher.addURI( PROVIDER_AUTHORITY, "stats", uStats );
        uriMatcher.addURI( PROVIDER_AUTHORITY, "stats/#", uStatsPeriod);
    }

    // Default projection maps for each URI
    private static final HashMap<String, String> entryProjection;
    private static final HashMap<String, String> userProjection;
    private static final HashMap<String, String> statsProjection;
    
    /**
     * Each map sends a column name to itself. With a projection map set, SQLiteQueryBuilder builds
     * the column list from the map, so a null projection selects every mapped column and an
     * unmapped name makes the query throw, which query turns into a null cursor.
     */
    static 
    {
        // entry
        entryProjection = new HashMap<String,String>();
        entryProjection.put( EntryColumns._ID, EntryColumns._ID );
        entryProjection.put( EntryColumns.USER, EntryColumns.USER);
        entryProjection.put( EntryColumns.DATE, EntryColumns.DATE );
        entryProjection.put( EntryColumns.SYSTOLIC, EntryColumns.SYSTOLIC );
        entryProjection.put( EntryColumns.DIASTOLIC, EntryColumns.DIASTOLIC );
        entryProjection.put( EntryColumns.PULSE, EntryColumns.PULSE );
        entryProjection.put( EntryColumns.IREGULAR, EntryColumns.IREGULAR );
        entryProjection.put( EntryColumns.WEIGHT, EntryColumns.WEIGHT );
        entryProjection.put( EntryColumns.SITE, EntryColumns.SITE);
        entryProjection.put( EntryColumns.POSITION, EntryColumns.POSITION );
        // For entry/v URIs this name selects the view's 0/1 comment flag rather than the text.
        entryProjection.put( EntryColumns.COMMENT, EntryColumns.COMMENT );
        entryProjection.put( EntryColumns.FOR_STATS, EntryColumns.FOR_STATS );
    
        // user
        userProjection = new HashMap<String,String>();
        userProjection.put( UserColumns._ID, UserColumns._ID );
        userProjection.put( UserColumns.NAME, UserColumns.NAME );
        userProjection.put( UserColumns.DOB, UserColumns.DOB );
        userProjection.put( UserColumns.ISMALE, UserColumns.ISMALE );
        userProjection.put( UserColumns.HEIGHT, UserColumns.HEIGHT );
        
        // stats
        statsProjection = new HashMap<String,String>();
        statsProjection.put( StatsColumns._ID, StatsColumns._ID );
        statsProjection.put( StatsColumns.PERIOD, StatsColumns.PERIOD );
        statsProjection.put( StatsColumns.USER, StatsColumns.USER );
        statsProjection.put( StatsColumns.C_ALL, StatsColumns.C_ALL );
        statsProjection.put( StatsColumns.C_SYSTOLIC, StatsColumns.C_SYSTOLIC );
        statsProjection.put( StatsColumns.C_DIASTOLIC, StatsColumns.C_DIASTOLIC );
        statsProjection.put( StatsColumns.C_PULSE, StatsColumns.C_PULSE );
        statsProjection.put( StatsColumns.C_WEIGHT, StatsColumns.C_WEIGHT );
        statsProjection.put( StatsColumns.MIN_SYSTOLIC, StatsColumns.MIN_SYSTOLIC );
        statsProjection.put( StatsColumns.MAX_SYSTOLIC, StatsColumns.MAX_SYSTOLIC );
        statsProjection.put( StatsColumns.AVG_SYSTOLIC, StatsColumns.AVG_SYSTOLIC );
        statsProjection.put( StatsColumns.MIN_DIASTOLIC, StatsColumns.MIN_DIASTOLIC );
        statsProjection.put( StatsColumns.MAX_DIASTOLIC, StatsColumns.MAX_DIASTOLIC );
        statsProjection.put( StatsColumns.AVG_DIASTOLIC, StatsColumns.AVG_DIASTOLIC );
        statsProjection.put( StatsColumns.MIN_PULSE, StatsColumns.MIN_PULSE );
        statsProjection.put( StatsColumns.MAX_PULSE, StatsColumns.MAX_PULSE );
        statsProjection.put( StatsColumns.AVG_PULSE, StatsColumns.AVG_PULSE );
        statsProjection.put( StatsColumns.MIN_WEIGHT, StatsColumns.MIN_WEIGHT );
        statsProjection.put( StatsColumns.MAX_WEIGHT, StatsColumns.MAX_WEIGHT );
        statsProjection.put( StatsColumns.AVG_WEIGHT, StatsColumns.AVG_WEIGHT );
        statsProjection.put( StatsColumns.T_SYSTOLIC, StatsColumns.T_SYSTOLIC );
        statsProjection.put( StatsColumns.T_DIASTOLIC, StatsColumns.T_DIASTOLIC );
        statsProjection.put( StatsColumns.T_PULSE, StatsColumns.T_PULSE );
        statsProjection.put( StatsColumns.T_WEIGHT, StatsColumns.T_WEIGHT );
    }

    /**
     * Set by onCreate and null before it; every data method reads it.
     */
    protected LogDbHelper dbHelper;
    protected String dbName;
    protected int dbVersion;

    /**
     * The public no-argument constructor is the one Android uses to instantiate a provider.
     */
    public LogProvider()
    {
        this( DB_NAME, CURRENT_DB_VERSION );
    }

    /**
     * Stores a database name and version in the fields, for subclasses or same-package callers.
     */
    protected LogProvider( String dbName, int dbVersion )
    {
        this.dbName = dbName;
        this.dbVersion = dbVersion;
    }

    /**
     * Adds one condition, joining with AND when text is already present; appendValueToSql quotes
     * and escapes a string value. For selection "user = ?" and id "5" the result is "user = ? AND
     * _id='5'", which SQLite compares with the integer column as 5.
     */
    private static void appendWhereClause( StringBuilder sb, String col, String op, Object value )
    {
        if ( sb.length() > 0 )
            sb.append(" AND ");

        sb.append( col );
        sb.append( op );

        if ( value != null )
            DatabaseUtils.appendValueToSql( sb, value );
    }

    /**
     * Only fetches the shared helper; the database file is opened, created or upgraded later, on
     * the first get*Database call from a query or write.
     */
    @Override
    public boolean onCreate() 
    {
        dbHelper = LogDbHelper.getInstance(getContext());
        return true;
    }

    /**
     * Starts the where clause from the caller's selection, lets the matched URI choose table,
     * projection map, extra id condition or LIMIT, then runs one query. Selection arguments bind
     * only the caller's placeholders, since the id is written into the SQL as a literal.
     */
    @Override
    public final Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        StringBuilder where = new StringBuilder();
        String limit = null;
        
        if ( selection != null )
            where.append( selection );

        switch ( uriMatcher.match( uri ) )
        {
            case uEntry:
                builder.setTables( EntryColumns.TABLE_NAME );
                builder.setProjectionMap( entryProjection );
                break;
            case uEntryId:
                builder.setTables( EntryColumns.TABLE_NAME );
                builder.setProjectionMap( entryProjection );
                // For entry/42 the path segments are [entry, 42], so index 1 is the id.
                appendWhereClause( where, EntryColumns._ID, "=", uri.getPathSegments().get( 1 ));
                break;
            case uEntryLimit:
                builder.setTables( EntryColumns.TABLE_NAME );
                builder.setProjectionMap( entryProjection );
                // For entry/limit/10 index 2 is "10", passed to the builder as the LIMIT.
                limit = uri.getPathSegments().get( 2 );
                break;
            case uVEntry:
                // The view supplies the comment flag in place of the text; otherwise these URIs
                // read the same rows as entry.
                builder.setTables( DB_VIEW_ENTRIES );
                builder.setProjectionMap( entryProjection );
                break;
            case uVEntryId:
                builder.setTables( DB_VIEW_ENTRIES );
                builder.setProjectionMap( entryProjection );
                // entry/v/42 has segments [entry, v, 42], so the id sits at index 2;
                // entry/v/limit/10 puts the limit at index 3.
                appendWhereClause( where, EntryColumns._ID, "=", uri.getPathSegments().get( 2 ));
                break;
            case uVEntryLimit:
                builder.setTables( DB_VIEW_ENTRIES );
                builder.setProjectionMap( entryProjection );
                limit = uri.getPathSegments().get( 3 );
                break;
            case uUser:
                builder.setTables( UserColumns.TABLE_NAME );
                builder.setProjectionMap( userProjection );
                break;
            case uUserId:
                builder.setTables( UserColumns.TABLE_NAME );
                builder.setProjectionMap( userProjection );
                appendWhereClause( where, UserColumns._ID, "=", uri.getPathSegments().get( 1 ));
                break;
            case uStats:
                builder.setTables( StatsColumns.TABLE_NAME );
                builder.setProjectionMap( statsProjection );
                break;
            case uStatsPeriod:
                builder.setTables( StatsColumns.TABLE_NAME );
                builder.setProjectionMap( statsProjection );
                // stats/# filters on the stats _id column here.
                appendWhereClause( where, StatsColumns._ID, "=", uri.getPathSegments().get( 1 ));
                break;
            default:
                throw new UnsupportedOperationException( "Unknown uri: " + uri );
        }

        Cursor cursor = null;
        
        // The first call on a fresh or older database runs the helper's onCreate or onUpgrade.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        try
        {
            // No grouping or having; the sort order passes through. Any exception leaves cursor
            // null, so a bad selection or an unmapped column returns null to the caller instead of
            // throwing.
            cursor = builder.query( db, projection, where.toString(), selectionArgs, null, null, sortOrder, limit );
        
            // Registers the cursor for change notifications on the query URI, to which the write
            // methods send notifyChange with their own URI.
            if ( cursor != null )
                cursor.setNotificationUri( getContext().getContentResolver(), uri );
        }
        catch ( Exception e ) {}

        return cursor;
    }

    /**
     * Limit URIs get the directory type and id URIs the item type, for example
     * "vnd.cyvivio.cursor.item/user". An unknown URI throws instead of returning null.
     */
    @Override
    public String getType( Uri uri )
    {
        // entry and entry/v URIs share one type, since both return entry rows.
        String type = null;
        switch ( uriMatcher.match( uri ))
        {
            case uEntry:
            case uEntryLimit:
            case uVEntry:
            case uVEntryLimit:
                type = CONTENT_DIR_TYPE + "/entry";
                break;
            case uEntryId:
            case uVEntryId:
                type = CONTENT_ITEM_TYPE + "/entry";
                break;
            case uUser:
                type = CONTENT_DIR_TYPE + "/user";
                break;
            case uUserId:
                type = CONTENT_ITEM_TYPE + "/user";
                break;
            case uStats:
                type = CONTENT_DIR_TYPE + "/stats";
                break;
            case uStatsPeriod:
                type = CONTENT_ITEM_TYPE + "/stats";
                break;
            default:
                throw new IllegalArgumentException( "Unsupported URI: " + uri.toString() );
        }

        return type;
    }

    /**
     * Inserts one row into entries, users or stats and returns its URI, or null when the row was
     * ignored or an SQLiteException occurred. An unknown URI throws UnsupportedOperationException
     * out of the try, after finally has ended the uncommitted transaction.
     */
    @Override
    public final Uri insert( Uri uri, ContentValues values )
    {
        Uri result = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // The transaction begins before the try so that finally always ends it.
        db.beginTransaction();
                
        try
        {
            int uriType = uriMatcher.match( uri );
            long rowId = 0; 

            db = dbHelper.getWritableDatabase();
               
            switch( uriType )
            {
                case uEntry:
                    // _id as the null-column hack lets an empty ContentValues insert a row;
                    // CONFLICT_IGNORE makes a duplicate user name or a missing date return -1
                    // instead of throwing.
                    rowId = db.insertWithOnConflict( EntryColumns.TABLE_NAME, EntryColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE );
                    // -1 means nothing was inserted; otherwise the id is appended, e.g.
                    // .../entry/57.
                    result = rowId != -1 ? Uri.parse( entryUri + "/" + rowId ) : null;
                    break;
                case uUser:
                    rowId = db.insertWithOnConflict( UserColumns.TABLE_NAME, UserColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE );
                    result = rowId != -1 ? Uri.parse( userUri + "/" + rowId ) : null;
                    break;
                case uStats:
                    // CONFLICT_REPLACE deletes any row with the same (_id, period, user) key and
                    // inserts the new one, so rewriting a period's stats needs no prior delete.
                    rowId = db.insertWithOnConflict( StatsColumns.TABLE_NAME, StatsColumns._ID, values, SQLiteDatabase.CONFLICT_REPLACE );
                    result = rowId != -1 ? Uri.parse( statsUri  + "/" + rowId ) : null;
                    break;
                default:
                    throw new UnsupportedOperationException( "Unknown uri: " + uri );
            }
                
            db.setTransactionSuccessful();
        }
        catch ( SQLiteException e ) {}
        finally
        {
            db.endTransaction();
        }

        // Notifies the collection URI the caller passed, with no observer excluded and no network
        // sync, only when a row was inserted.
        if ( result != null )
            getContext().getContentResolver().notifyChange( uri, null, false );

        return result;
    }

    /**
     * Inserts each ContentValues in one transaction, with the same table and conflict choice as
     * insert, and returns how many rows were not ignored; three user rows where one repeats an
     * existing name return 2.
     */
    @Override
    public final int bulkInsert( Uri uri, ContentValues[] values )
    {
        int numInserted = 0, uriType = uriMatcher.match( uri );
        long rowId = 0;
        String tblName = null;
        // Replaced in each branch of the switch; the default branch throws.
        int algorithm = SQLiteDatabase.CONFLICT_IGNORE;
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        
        try
        {
            db = dbHelper.getWritableDatabase();
            
            switch( uriType ) 
            {
                case uEntry:
                    tblName = EntryColumns.TABLE_NAME;
                    algorithm = SQLiteDatabase.CONFLICT_IGNORE;
                    break;
                case uUser:
                    tblName = UserColumns.TABLE_NAME;
                    algorithm = SQLiteDatabase.CONFLICT_IGNORE;
                    break;
                case uStats:
                    tblName = StatsColumns.TABLE_NAME;
                    algorithm = SQLiteDatabase.CONFLICT_REPLACE;
                    break;
                default:
                    throw new UnsupportedOperationException( "Unknown uri: " + uri );
            }
            
            int len = values.length;
            int inserted = 0;
            for ( int i=0; i<len; i++ )
            {
                // All three tables name their key column _id, so EntryColumns._ID serves as the
                // null-column hack for each.
                rowId = db.insertWithOnConflict( tblName, EntryColumns._ID, values[i], algorithm );
                if ( rowId != -1 ) inserted++;
            }
            
            // A failure during the inserts rolls everything back and reports nothing inserted
            numInserted = inserted;
            db.setTransactionSuccessful();
 
        }
        catch ( SQLiteException e ) {}
        finally
        {
           db.endTransaction();
        }
        
        // One notification covers the whole batch rather than one per row.
        if ( numInserted > 0 )
            getContext().getContentResolver().notifyChange( uri, null, false );
        
        return numInserted;
    }

    /**
     * Deletes rows matching the selection plus any id or period from the path and returns the
     * count, or -1 when an SQLiteException stopped the delete. Entry view URIs and limit URIs are
     * rejected.
     */
    @Override
    public final int delete( Uri uri, String selection, String[] selectionArgs )
    {
        int count = -1;

        StringBuilder where = new StringBuilder();
        String tableName = null;
        
        // With no selection and no id in the path the where text stays empty, so every row of the
        // table is deleted.
        if ( selection != null )
            where.append( selection );
        
        switch( uriMatcher.match( uri ))
        {
            case uEntry:
                tableName = EntryColumns.TABLE_NAME; 
                break;
            case uEntryId:
                tableName = EntryColumns.TABLE_NAME;
                appendWhereClause( where, EntryColumns._ID, "=", uri.getPathSegments().get( 1 ));
                break;
            case uUser:
                tableName = UserColumns.TABLE_NAME;
                break;
            case uUserId:
                tableName = UserColumns.TABLE_NAME;
                appendWhereClause( where, UserColumns._ID, "=", uri.getPathSegments().get( 1 ));
                break;
            case uStats:
                tableName = StatsColumns.TABLE_NAME;
                break;
            case uStatsPeriod:
                tableName = StatsColumns.TABLE_NAME;
                // stats/# deletes every row whose period equals the number, for all users.
                appendWhereClause( where, StatsColumns.PERIOD, "=", uri.getPathSegments().get( 1 ));
                break;
            default:
                throw new UnsupportedOperationException( "Unknown uri: " + uri );
        }
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try
        {
            db.beginTransaction();
            
            // Deleting users fires wipe_user_data for each deleted row, so their entries and stats
            // go within this same transaction.
            count = db.delete( tableName, where.toString(), selectionArgs );
            
            db.setTransactionSuccessful();
        }
        catch ( SQLiteException e ){}
        finally
        {
            db.endTransaction();
        }
        
        // A count of 0 or -1 sends no notification.
        if ( count > 0 )
            getContext().getContentResolver().notifyChange( uri, null, false );
        
        return count;
    }

    /**
     * Updates entries or users rows matching the selection, narrowed by the id for entry/# and
     * user/#, and returns the count; stats, view and limit URIs throw.
     */
    @Override
    public final int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        int count = 0;
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        
        try
        {
            int uriType = uriMatcher.match( uri );
            String tableName = null;
            String addWhereIdCol = null;
            String addWhereId = null;

            StringBuilder where = new StringBuilder();
            
            if ( selection != null )
                where.append( selection );
                         
            switch( uriType )
            {
                case uEntry:
                    tableName = EntryColumns.TABLE_NAME;
                    break;
                case uEntryId:
                    tableName = EntryColumns.TABLE_NAME;
                    addWhereIdCol = EntryColumns._ID;
                    addWhereId = uri.getPathSegments().get(1);
                    break;
                case uUser:
                    tableName = UserColumns.TABLE_NAME;
                    break;
                case uUserId:
                    tableName = UserColumns.TABLE_NAME;
                    addWhereIdCol = UserColumns._ID;
                    addWhereId = uri.getPathSegments().get( 1 );
                    break;
                default:
                    throw new UnsupportedOperationException( "Unknown uri: " + uri );
            }

            // Appended after the switch so the caller's selection comes first and the id condition
            // is ANDed onto it.
            if ( addWhereId != null && addWhereIdCol != null )
                appendWhereClause( where, addWhereIdCol, "=", addWhereId );

            db = dbHelper.getWritableDatabase();
            // CONFLICT_ABORT turns a constraint failure, such as renaming a user to a name already
            // taken, into an SQLiteConstraintException; the catch drops it, count stays 0 and
            // finally rolls the transaction back.
            count = db.updateWithOnConflict( tableName, values, where.toString(), selectionArgs, SQLiteDatabase.CONFLICT_ABORT );
            
            db.setTransactionSuccessful();
        }
        catch ( SQLiteException e ) {}
        finally
        {
            db.endTransaction();
        }
        
        // Only an update that changed at least one row notifies observers of the URI.
        if ( count > 0 )
            getContext().getContentResolver().notifyChange( uri, null, false );
        
        return count;
    }
}

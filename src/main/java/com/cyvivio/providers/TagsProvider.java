/*
 * Serves per-user tags, and mappings of a user's entries to tag names, from a SQLite database
 * through content URIs. A static UriMatcher turns each URI into a case code. query, delete and
 * update then pick a table and use appendCondition to AND conditions taken from path segments onto
 * the caller's selection. insert and bulkInsert first compare the user id in the URI's last
 * segment with BPLApp's current user, then insert inside a transaction with conflicts ignored.
 * Writes that change at least one row notify observers of the request URI. A singleton
 * TagsDatabaseHelper builds and upgrades the tables, indexes and triggers.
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

public class TagsProvider extends ContentProvider {
  public static final String DATABASE_NAME = "tags.db";

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the old number; an old version of 4
   * returns there unchanged.
   */
  public static final int TAGS_DATABASE_VERSION = 4;
  public static final String TAGS_TABLE = "tags";

  public static final Uri tagsUri = Uri.parse("content://com.cyvivio.provider.tags/tags");
  public static final Uri tagMapUri = Uri.parse("content://com.cyvivio.provider.tags/tagmap");
  /**
   * The entry, tag, user and bulk URIs only match once their ids are appended, e.g.
   * .../tagmap/entry/7/42 for user 7 and entry 42.
   */
  public static final Uri tagMapEntryUri = Uri.withAppendedPath(tagMapUri, "entry");
  public static final Uri tagMapTagUri = Uri.withAppendedPath(tagMapUri, "tag");
  public static final Uri tagMapUserUri = Uri.withAppendedPath(tagMapUri, "user");
  public static final Uri tagMapBulkUri = Uri.withAppendedPath(tagMapUri, "bulk");

  /**
   * Filled in the static block; unknown URIs give NO_MATCH, which every switch below sends to its
   * default branch.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Maps the column names a caller may put in a query projection to the real columns of each
   * table.
   */
  private static final HashMap<String, String> tagsProjectionMap;
  private static final HashMap<String, String> tagMapProjectionMap;

  /**
   * Case codes returned by uriMatcher; they only need to be distinct.
   */
  private static final int TAGS = 1;
  private static final int TAGS_ID = 2;
  private static final int TAGMAP_BY_ENTRY = 3;
  private static final int TAGMAP_BY_TAG = 4;
  private static final int TAGMAP_BY_USER = 6;

  private static final int TAGMAP_BULK = 5;

  protected String dbName;
  protected int dbVersion;

  protected TagsDatabaseHelper dbHelper;

  /**
   * The platform instantiates providers through this public no-argument constructor.
   */
  public TagsProvider() {
    this(TagsProvider.DATABASE_NAME, TagsProvider.TAGS_DATABASE_VERSION);
  }

  protected TagsProvider(final String dbName, final int dbVersion) {
    this.dbName = dbName;
    this.dbVersion = dbVersion;
  }

  /**
   * Clauses are joined with AND, and DatabaseUtils escapes and quotes the value. What is already
   * there is put in parentheses, so an OR in the caller's selection stays inside it. For example,
   * selection "tag LIKE ?" with uid and "7" gives "(tag LIKE ?) AND uid='7'". A null value appends
   * only the field and the operator.
   */
  private static void appendCondition(final StringBuilder selection, final String field, final String op, final Object value) {
    // Repeated calls nest, e.g. selection "a" with uid then eid gives "((a) AND uid='7') AND
    // eid='42'"; an empty builder gets no parentheses.
    if (selection.length() > 0) {
      selection.insert(0, '(').append(") AND ");
    }

    selection.append(field);
    selection.append(op);

    if (value != null) {
      // String values are single-quoted with inner quotes doubled, so a tag "it's" becomes
      // 'it''s'.
      DatabaseUtils.appendValueToSql(selection, value);
    }
  }

  @Override
  public boolean onCreate() {
    // One helper per process; SQLiteOpenHelper opens or creates the file only on the first
    // getReadableDatabase or getWritableDatabase call.
    dbHelper = TagsDatabaseHelper.getInstance(getContext());
    return true;
  }

  @Override
  public final Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {

    String table = null;
    final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    // URI values are inlined as literals, so selectionArgs bind only the ? placeholders in the
    // caller's own selection.
    final StringBuilder qs = new StringBuilder();
    if (selection != null) {
      qs.append(selection);
    }

    // getPathSegments() for .../tagmap/entry/7/42 is [tagmap, entry, 7, 42], so index 2 holds the
    // user and index 3 the entry or tag.
    switch (uriMatcher.match(uri)) {
      case TAGS:
        qb.setTables(TagsColumns.TAGS_TABLE);
        qb.setProjectionMap(tagsProjectionMap);

        // The last segment is the user id, e.g. .../tags/7 adds uid='7'.
        appendCondition(qs, TagsColumns.USER_ID, "=", uri.getLastPathSegment());
        break;

      case TAGMAP_BY_USER:
        qb.setTables(TagsColumns.TAGMAP_TABLE);
        qb.setProjectionMap(tagMapProjectionMap);
        appendCondition(qs, TagMapColumns.USER_ID, "=", uri.getPathSegments().get(2));
        break;

      case TAGMAP_BY_ENTRY:
        table = TagsColumns.TAGMAP_TABLE;
        qb.setTables(table);
        qb.setProjectionMap(tagMapProjectionMap);

        appendCondition(qs, TagMapColumns.USER_ID, "=", uri.getPathSegments().get(2));
        appendCondition(qs, TagsColumns.ENTRY_ID, "=", uri.getPathSegments().get(3));
        break;

      case TAGMAP_BY_TAG:
        table = TagsColumns.TAGMAP_TABLE;
        qb.setTables(table);
        qb.setProjectionMap(tagMapProjectionMap);

        appendCondition(qs, TagMapColumns.USER_ID, "=", uri.getPathSegments().get(2));
        appendCondition(qs, TagsColumns.TAG, "=", uri.getPathSegments().get(3));
        break;

      // TAGS_ID and TAGMAP_BULK URIs also land here, so neither can be queried.
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    // Any exception from the query is caught and leaves c null, so callers must handle a null
    // cursor.
    Cursor c = null;
    final SQLiteDatabase db = dbHelper.getReadableDatabase();
    try {

      c = qb.query(db, projection, qs.toString(), selectionArgs, null, null, sortOrder, null);

      if (c != null) {
        // Observers of this URI are told to re-query when insert, bulkInsert, delete or update
        // call notifyChange on it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
      }
    } catch (final Exception e) {
    }

    // don't close the database, it will render the returned cursor useless!!!
    return c;
  }

  @Override
  public String getType(final Uri uri) {
    final String result;

    switch (uriMatcher.match(uri)) {
      case TAGS:
        result = TagsColumns.CONTENT_TYPE_TAGS;
        break;
      case TAGS_ID:
        result = TagsColumns.CONTENT_ITEM_TYPE_TAGS;
        break;
      case TAGMAP_BY_TAG:
      case TAGMAP_BY_ENTRY:
        result = TagsColumns.CONTENT_TYPE_TAGMAP;
        break;
      // TAGMAP_BY_USER and TAGMAP_BULK URIs reach this branch and throw IllegalArgumentException.
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
    }

    return result;
  }

  @Override
  public final Uri insert(final Uri uri, final ContentValues initialValues) {
    final SQLiteDatabase mainDb = dbHelper.getWritableDatabase();
    // getWritableDatabase hands back the helper's cached open database, so the insert through db
    // runs inside this transaction.
    mainDb.beginTransaction();

    Uri result = null;

    try {
      final int matchResult = uriMatcher.match(uri);
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      // Compared as text with the path segment, so a segment "07" does not equal the id 7.
      final String currentUserId = String.valueOf(BPLApp.getCurrentUser().id);

      final String uriUserId = uri.getLastPathSegment();
      // insertWithOnConflict returns -1 when the row was ignored or not written.
      long rowid = -1; /* insert row id */

      /* prevent wrong data insertion if other user is active */
      switch (matchResult) {
        case TAGMAP_BULK:
          if (!uriUserId.equals(currentUserId)) {
            throw new SecurityException("Trying to insert data for another user!");
          }

          // CONFLICT_IGNORE skips a row that repeats an existing (user, eid, tag) triple under
          // UNIQUE_TAGMAP_INDEX; the -1 leaves result null, so nothing is notified.
          rowid = db.insertWithOnConflict(TagsColumns.TAGMAP_TABLE, TagsColumns.ENTRY_ID, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
          if (rowid != -1) {
            // E.g. user 7 and new row 15 give .../tagmap/entry/7/15, with the row id in the last
            // segment.
            result = Uri.withAppendedPath(
                Uri.withAppendedPath(TagsProvider.tagMapEntryUri, currentUserId),
                String.valueOf(rowid)
                );
          }
          break;

        case TAGS:
          if (!uriUserId.equals(currentUserId)) {
            throw new SecurityException("Trying to insert data for another user!");
          }

          // A second row with the same (uid, tag) pair breaks USER_UNIQUE_TAG, is ignored and
          // returns -1.
          rowid = db.insertWithOnConflict(TagsColumns.TAGS_TABLE, BaseColumns._ID, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
          if (rowid != -1) {
            result = Uri.withAppendedPath(
                Uri.withAppendedPath(TagsProvider.tagsUri, currentUserId),
                String.valueOf(rowid)
                );
          }
          break;

        default:
          throw new UnsupportedOperationException("Unknown uri: " + uri);
      }

      // Only reached when a switch arm finished; the SecurityException and
      // UnsupportedOperationException are not caught, so endTransaction rolls back and they reach
      // the caller.
      mainDb.setTransactionSuccessful();
    } catch (final SQLiteException e) {
      new StringBuilder("Insert failed: ").append(e.getMessage());
    } finally {
      mainDb.endTransaction();
    }

    // Observers of the request URI are notified, not those of the returned row URI.
    if (result != null) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return result;
  }

  /**
   * Inserts every row in one transaction and returns how many rows were actually added.
   */
  @Override
  public final int bulkInsert(final Uri uri, final ContentValues[] values) {
    int inserted = 0;

    final SQLiteDatabase mainDb = dbHelper.getWritableDatabase();
    mainDb.beginTransaction();
    try {
      final int matchResult = uriMatcher.match(uri);
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      final String currentUserId = String.valueOf(BPLApp.getCurrentUser().id);
      final String uriUserId = uri.getLastPathSegment();
      final String tableName;

      /* prevent wrong data insertion if other user is active */
      if (!uriUserId.equals(currentUserId)) {
        throw new SecurityException("Trying to insert data for another user!");
      }

      // The user check runs before matching, so an unknown URI whose last segment is not the
      // current user throws SecurityException instead.
      switch (matchResult) {
        case TAGS:
          tableName = TagsColumns.TAGS_TABLE;
          break;

        case TAGMAP_BULK:
          tableName = TagsColumns.TAGMAP_TABLE;
          break;

        default:
          throw new UnsupportedOperationException("Unknown uri: " + uri);
      }

      /* the count is only reported once every row went in without an error */
      int count = 0;
      for (final ContentValues cv : values) {
        // Only rows carrying a uid value are checked; one foreign uid aborts the batch and the
        // rollback discards rows inserted before it.
        if (cv.containsKey(TagsColumns.USER_ID)) {
          /* Prevent wrong data insertion if different user is in the class */
          if (!cv.getAsString(TagsColumns.USER_ID).equals(currentUserId)) {
            throw new SecurityException("Trying to insert data for another user!");
          }
        }

        // Ignored duplicates are not counted, e.g. three rows where one repeats an existing (uid,
        // tag) give 2.
        if (db.insertWithOnConflict(tableName, BaseColumns._ID, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
          count++;
        }
      }
      // An SQLiteException in the loop skips this line, so 0 is returned and endTransaction
      // discards the earlier rows.
      inserted = count;

      mainDb.setTransactionSuccessful();
    } catch (final SQLiteException e) {
      new StringBuilder("Bulk insert failed: ").append(e.getMessage());
    } finally {
      mainDb.endTransaction();
    }

    if (inserted > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return inserted;
  }

  /**
   * No check against the current user is made on <strong>DELETE</strong>.
   */
  @Override
  public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    String tableName;
    // Starts from the caller's selection; the URI conditions are ANDed after it.
    final StringBuilder selector = new StringBuilder();

    if (selection != null) {
      selector.append(selection);
    }

    switch (uriMatcher.match(uri)) {
      // E.g. .../tagmap/entry/7/42 deletes the mappings with user='7' and eid='42'.
      case TAGMAP_BY_ENTRY:
        tableName = TagsColumns.TAGMAP_TABLE;
        appendCondition(selector, TagMapColumns.USER_ID, "=", uri.getPathSegments().get(2));
        appendCondition(selector, TagsColumns.ENTRY_ID, "=", uri.getPathSegments().get(3));
        break;

      case TAGMAP_BY_TAG:
        /* require matching 'eid' AND 'tag' */
        tableName = TagsColumns.TAGMAP_TABLE;
        // Here segment 2 is compared with eid, e.g. .../tagmap/tag/42/work deletes rows with eid
        // 42 and tag 'work'.
        appendCondition(selector, TagsColumns.ENTRY_ID, "=", uri.getPathSegments().get(2));
        appendCondition(selector, TagsColumns.TAG, "=", uri.getPathSegments().get(3));
        break;

      case TAGMAP_BULK:
        tableName = TagsColumns.TAGMAP_TABLE;
        // With no caller selection this deletes every mapping of the user, e.g. .../tagmap/bulk/7.
        appendCondition(selector, TagMapColumns.USER_ID, "=", uri.getLastPathSegment());
        break;

      case TAGS:
        tableName = TagsColumns.TAGS_TABLE;
        // E.g. .../tags/7 removes all tags of user 7; delete_tagmap_trigger then removes their
        // mappings.
        appendCondition(selector, TagsColumns.USER_ID, "=", uri.getLastPathSegment());
        break;

      case TAGS_ID:
        tableName = TagsColumns.TAGS_TABLE;
        // For .../tags/7/15 the segments are [tags, 7, 15], giving uid='7' and _id='15'.
        appendCondition(selector, TagsColumns.USER_ID, "=", uri.getPathSegments().get(1));
        appendCondition(selector, BaseColumns._ID, "=", uri.getPathSegments().get(2));
        break;

      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    // Stays -1 when db.delete throws, because the catch leaves it unchanged.
    int deleted = -1;
    final SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      db.beginTransaction();
      deleted = db.delete(tableName, selector.toString(), selectionArgs);
      db.setTransactionSuccessful();
    } catch (final Exception e) {
    } finally {
      db.endTransaction();
    }

    if (deleted > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return deleted;
  }

  /**
   * Only TAGMAP_BY_TAG and TAGS_ID URIs can be updated; the condition on the URI's id is added
   * after the arm's own condition.
   */
  @Override
  public final int update(final Uri uri, final ContentValues values,
      final String selection, final String[] selectionArgs) {
    int updated = 0;

    final SQLiteDatabase mainDb = dbHelper.getWritableDatabase();
    mainDb.beginTransaction();
    try {
      final int matchResult = uriMatcher.match(uri);

      final String table, id, field;
      final StringBuilder selector = new StringBuilder();

      if (selection != null) {
        selector.append(selection);
      }

      switch (matchResult) {
        case TAGMAP_BY_TAG:
          field = TagsColumns.ENTRY_ID;

          // For .../tagmap/tag/42/work with no caller selection the selector becomes "(tag='work')
          // AND eid='42'".
          appendCondition(selector, TagsColumns.TAG, "=", uri.getPathSegments().get(3));
          id = uri.getPathSegments().get(2);
          table = TagsColumns.TAGMAP_TABLE;
          break;

        case TAGS_ID:
          field = BaseColumns._ID;

          // For .../tags/7/15 the selector becomes "(uid='7') AND _id='15'"; update_tagmap_trigger
          // then renames the matching mappings.
          appendCondition(selector, TagsColumns.USER_ID, "=", uri.getPathSegments().get(1));
          id = uri.getPathSegments().get(2);
          table = TagsColumns.TAGS_TABLE;
          break;

        default:
          throw new UnsupportedOperationException("Unknown uri: " + uri);
      }

      if (id != null) {
        appendCondition(selector, field, "=", id);
      }

      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      // With CONFLICT_ROLLBACK a change that breaks a unique index, such as renaming to a tag the
      // user already has, throws; there is no catch here, so it reaches the caller.
      updated = db.updateWithOnConflict(table, values, selector.toString(), selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);

      mainDb.setTransactionSuccessful();
    } finally {
      mainDb.endTransaction();
    }

    if (updated > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return updated;
  }

  static {
    // # matches only numeric segments and * any segment, so user ids must be numbers while a tag
    // or row segment can be any text.
    uriMatcher.addURI(TagsColumns.AUTHORITY, "tags/#", TAGS);
    uriMatcher.addURI(TagsColumns.AUTHORITY, "tags/#/*", TAGS_ID);

    uriMatcher.addURI(TagsColumns.AUTHORITY, "tagmap/bulk/#", TAGMAP_BULK);
    uriMatcher.addURI(TagsColumns.AUTHORITY, "tagmap/entry/#/#", TAGMAP_BY_ENTRY);
    uriMatcher.addURI(TagsColumns.AUTHORITY, "tagmap/tag/#/*", TAGMAP_BY_TAG);
    uriMatcher.addURI(TagsColumns.AUTHORITY, "tagmap/user/#", TAGMAP_BY_USER);

    // Both maps expose _id under its own name, since TagsColumns.ID equals BaseColumns._ID.
    tagsProjectionMap = new HashMap<String, String>();
    tagsProjectionMap.put(BaseColumns._ID, TagsColumns.ID);
    tagsProjectionMap.put(TagsColumns.USER_ID, TagsColumns.USER_ID);
    tagsProjectionMap.put(TagsColumns.TAG, TagsColumns.TAG);

    tagMapProjectionMap = new HashMap<String, String>();
    tagMapProjectionMap.put(BaseColumns._ID, TagsColumns.ID);
    tagMapProjectionMap.put(TagMapColumns.USER_ID, TagMapColumns.USER_ID);
    tagMapProjectionMap.put(TagsColumns.ENTRY_ID, TagsColumns.ENTRY_ID);
    tagMapProjectionMap.put(TagsColumns.TAG, TagsColumns.TAG);
  }

  /**
   * Column names for the tagmap table; its user column is named user, while the tags table calls
   * it uid.
   */
  public static final class TagMapColumns implements BaseColumns {
    public static final String USER_ID = "user";

    public static final String[] columns = {
      TagsColumns.ID,
      USER_ID,
      TagsColumns.ENTRY_ID,
      TagsColumns.TAG };
  }

  /**
   * Column names, authority and MIME types shared by both tables.
   */
  public static final class TagsColumns implements BaseColumns {
    /**
     * Must equal the authority in the URIs above, or uriMatcher matches none of them.
     */
    public static final String AUTHORITY = "com.cyvivio.provider.tags";

    /**
     * Returned by getType; dir types describe many rows, the item type one tag.
     */
    public static final String CONTENT_TYPE_TAGS = "vnd.cyvivio.cursor.dir/tags";
    public static final String CONTENT_TYPE_TAGMAP = "vnd.cyvivio.cursor.dir/tagmap";
    public static final String CONTENT_ITEM_TYPE_TAGS = "vnd.cyvivio.cursor.item/tags";

    public static final String TAGS_TABLE = TagsProvider.TAGS_TABLE;
    public static final String TAGMAP_TABLE = "tagmap";

    public static final String ID = _ID;
    public static final String USER_ID = "uid";
    public static final String ENTRY_ID = "eid";
    public static final String TAG = "tag";

    public static final String[] columns = {
      ID,
      USER_ID,
      TAG };
  }

  /**
   * Owns the schema: creation, upgrades, indexes and the triggers that keep tagmap in step with
   * tags.
   */
  private static final class TagsDatabaseHelper extends SQLiteOpenHelper {
    private static TagsDatabaseHelper instance = null;

    private TagsDatabaseHelper(final Context context) {
      super(context, TagsProvider.DATABASE_NAME, null, TagsProvider.TAGS_DATABASE_VERSION);
    }

    public static TagsDatabaseHelper getInstance(final Context context) {
      if (instance == null) {
        // The application context outlives any single component, so the process-wide helper can
        // hold it.
        instance = new TagsDatabaseHelper(context.getApplicationContext());
      }

      return instance;
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
      // One catch covers every statement, so a failing one skips all statements after it,
      // including indexes and triggers.
      try {
        db.execSQL("CREATE TABLE IF NOT EXISTS tags("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "uid INTEGER NOT NULL,"
            + "tag TEXT NOT NULL);"
            );

        db.execSQL("CREATE TABLE IF NOT EXISTS tagmap("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user INTEGER NOT NULL, "
            + "eid INTEGER NOT NULL, "
            + "tag TEXT NOT NULL);"
            );

        // The unique indexes created here are what make CONFLICT_IGNORE drop duplicate inserts.
        createIndexes(db);
        createTriggers(db);
      } catch (final SQLException e) {
      }
    }

    /**
     * Copies the old file to a backup, then runs the steps for oldVersion; a failed step falls
     * back to dropping and rebuilding the tags table.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      new StringBuilder("Upgrading DB: v").append(oldVersion).append(" -> v").append(newVersion);

      /* Try to create DB backup before upgrading tags table */
      if (FileUtils.isExternalStorageMounted()) {
        final File dbFile = new File(db.getPath());
        // E.g. an upgrade from version 2 writes tags_v2.bak under AppPaths.appDir.
        final File backupFile = new File(AppPaths.appDir + "/tags_v" + oldVersion + ".bak");

        if (!backupFile.exists()) {
          try {
            backupFile.createNewFile();
          } catch (final Exception e) {
          }
        }

        try (final FileInputStream in = new FileInputStream(dbFile)) {
          final FileOutputStream out = new FileOutputStream(backupFile);
          // A result of -1 from transferFile means the copy did not finish.
          final long bytes = FileUtils.transferFile(in, out);
          if (bytes != -1) {
            new StringBuilder("Recovery backup finished. Bytes copied: ").append(String.valueOf(bytes));
          }
        } catch (final IOException e) {
        }
      }

      /* set when an upgrade step succeeded; a failed step falls back to rebuilding the tags table */
      boolean upgraded = false;

      // From 1 to 4: case 1 rebuilds tagmap, falls through to rebuild the triggers, then returns;
      // a failure in either step leads to the rebuild below.
      switch (oldVersion) {
        case 4:
          /* v4 is up-to-date */
          return;

        case 1:
          if (newVersion <= 1)
            return;
          /* Recreate the tag map table together with its indexes */
          try {
            db.beginTransaction();
            // Rebuilding tagmap discards every stored mapping.
            recreateTagMapTable(db);
            db.setTransactionSuccessful();
            upgraded = true;
          } catch (final Throwable e) {
            e.getMessage();
          } finally {
            db.endTransaction();
          }
          if (!upgraded)
            break;
          // fall through

        case 2:
        case 3:
          // Reached for old versions 2 and 3, or by falling through from case 1.
          if (newVersion <= 3)
            return;
          upgraded = false;
          try {
            db.beginTransaction();
            dropTriggers(db);
            createTriggers(db);
            db.setTransactionSuccessful();
            upgraded = true;
          } catch (final Throwable e) {
            e.getMessage();
          } finally {
            db.endTransaction();
          }
          if (upgraded)
            return;
          break;

        default:
          // Any other old version goes straight to the rebuild.
          break;
      }

      /* Drop and recreate the tags table */
      dropTriggers(db);
      dropIndexes(db);
      db.execSQL("DROP TABLE IF EXISTS " + TagsColumns.TAGS_TABLE);
      onCreate(db);
    }

    private static void createIndexes(final SQLiteDatabase db) {
      /* Prevent a tag being added by the user twice */
      db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS USER_UNIQUE_TAG ON tags(uid, tag);");
      // Plain indexes for lookups by user and by tag name.
      db.execSQL("CREATE INDEX IF NOT EXISTS TAGS_USER ON tags (uid);");
      db.execSQL("CREATE INDEX IF NOT EXISTS TAGS_TAG ON tags (tag);");

      /* Prevent tag mapping duplicates */
      db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS UNIQUE_TAGMAP_INDEX ON tagmap(user, eid, tag);");
      // Speeds the per-entry lookups and deletes on tagmap.
      db.execSQL("CREATE INDEX IF NOT EXISTS ENTRY_TAGMAP_INDEX ON tagmap(eid);");
    }

    /**
     * Both triggers compare tagmap.user with tags.uid, so the two columns must hold the same user
     * id values.
     */
    private static void createTriggers(final SQLiteDatabase db) {
      /* triggers to keep the tag map consistent with the tags table */
      db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_tagmap_trigger "
          + "AFTER DELETE ON " + TagsColumns.TAGS_TABLE
          + " FOR EACH ROW BEGIN "
          + "DELETE FROM " + TagsColumns.TAGMAP_TABLE + " "
          + "WHERE tag = OLD.tag AND user = OLD.uid; "
          + "END;"
          );

      // E.g. renaming 'work' to 'job' for uid 7 rewrites every tagmap row with user 7 and tag
      // 'work'.
      db.execSQL("CREATE TRIGGER IF NOT EXISTS update_tagmap_trigger "
          + "AFTER UPDATE ON " + TagsColumns.TAGS_TABLE
          + " FOR EACH ROW BEGIN "
          + "UPDATE " + TagsColumns.TAGMAP_TABLE + " "
          + "SET tag = NEW.tag "
          + "WHERE tag = OLD.tag AND user = OLD.uid; "
          + "END;"
          );
    }

    /**
     * Drops only the three tags indexes; the tagmap indexes are left in place.
     */
    private static void dropIndexes(final SQLiteDatabase db) {
      db.execSQL("DROP INDEX IF EXISTS TAGS_TAG");
      db.execSQL("DROP INDEX IF EXISTS TAGS_USER");
      db.execSQL("DROP INDEX IF EXISTS USER_UNIQUE_TAG");
    }

    /**
     * onUpgrade drops these before recreating them, because CREATE TRIGGER IF NOT EXISTS would
     * keep an existing trigger unchanged.
     */
    private static void dropTriggers(final SQLiteDatabase db) {
      db.execSQL("DROP TRIGGER IF EXISTS delete_tagmap_trigger");
      db.execSQL("DROP TRIGGER IF EXISTS update_tagmap_trigger");
    }

    /**
     * Drops tagmap with all its rows and recreates it empty; SQLite removes a table's indexes with
     * it, so createIndexes must run afterwards.
     */
    private static void recreateTagMapTable(final SQLiteDatabase db) {
      final String[] tagMapQueries = {
        "DROP TABLE IF EXISTS tagmap",
        "CREATE TABLE IF NOT EXISTS tagmap("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "user INTEGER NOT NULL, "
        + "eid INTEGER NOT NULL, "
        + "tag TEXT NOT NULL);"
      };

      for (final String sql : tagMapQueries) {
        db.execSQL(sql);
      }

      // This also rebuilds the tags indexes; createIndexes uses IF NOT EXISTS throughout, so the
      // second pass is harmless.
      dropIndexes(db);
      createIndexes(db);
    }
  }
}

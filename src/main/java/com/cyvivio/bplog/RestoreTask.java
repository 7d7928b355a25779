package com.cyvivio.bplog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.common.base.Joiner;
import com.cyvivio.callback.StateListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.reminders.ReminderScheduler;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Restores a backup SQLite file into the app's providers and preferences. It returns -1 on
 * success, 0 when cancelled or interrupted, -2 when a table fails, -4 when the file can't be read,
 * and -6 or -9 for user-table errors.
 */
public class RestoreTask extends AsyncTask
{
	private ProgressDialog2 progressDialog;
	private StateListener callback;
	/**
	 * Released once onPreExecute's checks and any confirmation dialog finish, so the background
	 * work waits for the user's answer.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);
	private SQLiteDatabase database = null;
	private Context mContext;
	private AppPaths.CloudAction origin;
	/**
	 * For a backup of another user: its entry ids mapped to the ids the restored entries got.
	 */
	private HashMap<String, String> entryIds;

	/**
	 * Hands the restore result to the given listener instead of showing a toast
	 */
	final RestoreTask withCallback(StateListener callback, AppPaths.CloudAction origin)
	{
		this.callback = callback;
		this.origin = origin;
		return this;
	}

	public RestoreTask(Context context,
	                   String filePath)
	{
		mContext = context;

		try
		{
			// An open failure leaves database null; onPreExecute reports that as a read error and
			// runRestore returns -4.
			database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException e)
		{
		}
	}

	@Override
	protected void onPreExecute()
	{
		int userId;
		String dbUserName;

		try
		{
			// The backup must hold exactly one user id. Zero ids means there is no data, and more
			// than one is treated as a version mismatch.
			String q = String.format("SELECT DISTINCT %s FROM %s", "user", "entries");

			assert database != null;
			final Cursor cur = database.rawQuery(q, null);

			if(cur.getCount() == 0)
			{
				Toaster.makeToast(mContext, mContext.getString(R.string.NoDataForCurrentUser), 1).show();
				cur.close();
				cancel(true);
				latch.countDown();
				return;
			}
			else if(cur.getCount() > 1)
			{
				cancel(true);
				String msg = mContext.getString(R.string.BackupVersionMismatch);

				DialogHelper.createDialog(mContext, 17)
				            .setMessage(msg)
				            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				            {
					            @Override
					            public void onClick(DialogInterface dialogInterface, int i)
					            {
						            // The cursor stays open until the user dismisses the dialog.
						            cur.close();
						            dialogInterface.dismiss();
						            latch.countDown();
					            }
				            }).show();
				return;
			}
			else
			{
				cur.moveToFirst();
				dbUserName = cur.getString(0);
				cur.close();
			}
		}
		catch(SQLException e)
		{
			cancel(true);
			Toaster.makeToast(mContext, mContext.getString(R.string.OperationFailed), 1).show();
			latch.countDown();
			return;
		}
		catch(NullPointerException e)
		{
			cancel(true);
			latch.countDown();
			Toaster.makeToast(mContext, mContext.getString(R.string.FileReadError), 1).show();
			return;
		}

		userId = BPLApp.getCurrentUser().id;

		// A different user id is restored only after the user confirms. Cancelling here makes
		// runRestore return 0.
		if(!dbUserName.equals(String.valueOf(userId)))
		{
			String msg = mContext.getString(R.string.ConfirmUserForRestore);
			msg = msg.replace("_ID1_", dbUserName).replace("_ID2_", String.valueOf(userId));

			DialogHelper.createDialog(mContext, 17)
			            .setMessage(msg)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			            {
				            @Override
				            public void onClick(DialogInterface dialogInterface, int i)
				            {
					            dialogInterface.dismiss();
					            latch.countDown();
				            }
			            })
			            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			            {
				            @Override
				            public void onClick(DialogInterface dialogInterface, int i)
				            {
					            cancel(true);
					            latch.countDown();
				            }
			            }).show();
		}
		else
			latch.countDown();

		// Built even while the confirmation dialog is pending. runRestore shows it only after the
		// latch opens.
		progressDialog = new DialogHelper(mContext).makeTitledDialog(R.string.Restore);
		progressDialog.indeterminate = false;
		progressDialog.setCancelable(false);

		BPLApp.setRestoreInProgress(true);
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return runRestore();
	}

	@Override
	protected void onProgressUpdate(Object[] values)
	{
		Integer[] temp = (Integer[]) values;
		progressDialog.setProgress(temp[0]);
	}

	@Override
	protected void onPostExecute(Object result0)
	{
		Integer result = (Integer) result0;

		if(progressDialog.isShowing())
			progressDialog.cancel();

		String msg;

		// With a callback, the result code and backup path go to the listener instead of a toast.
		if(callback != null)
		{
			assert database != null;

			Bundle state = new Bundle();
			state.putSerializable("actionOrigin", origin);
			state.putInt("resultCode", result);
			state.putString("filePath", database.getPath());
			callback.onSaveState(state);
		}
		else
		{
			switch(result)
			{
				case 0:
					msg = mContext.getString(R.string.OperationCanceled);
					break;

				case -1:
					msg = mContext.getString(R.string.Done);
					break;

				case -3:
					msg = mContext.getString(R.string.FileWriteError);
					break;

				case -4:
					msg = mContext.getString(R.string.FileReadError);
					break;

				case -5:
					msg = mContext.getString(R.string.NoDataForCurrentUser);
					break;

				case -6:
				case -9:
					msg = mContext.getString(R.string.UserDataError);
					break;

				case -7:
					msg = mContext.getString(R.string.BackupVersionMismatch);
					break;

				default:
					msg = mContext.getString(R.string.OperationFailed);
			}

			if(database != null && database.isOpen())
				database.close();

			if(progressDialog.isShowing())
				progressDialog.dismiss();

			Toaster.makeToast(mContext, msg, 1).show();
		}

		BPLApp.setRestoreInProgress(false);
	}

	private Cursor queryTable(String table,
	                          HashSet<String> columns)
	{
		final Cursor cursor;

		if(database != null)
		{
			// Column names come only from getExistingColumns, which accepts a fixed list of table
			// names.
			String sql = String.format("SELECT %s FROM %s", Joiner.on(",").join(columns), table);
			cursor = database.rawQuery(sql, null);
		}
		else
			cursor = null;

		return cursor;
	}

	/**
	 * Returns the intersection of the backup table's columns with the columns the app expects, so
	 * extra backup columns are ignored. The set is empty when the table is missing or has no rows,
	 * and the caller then skips that table.
	 */
	private HashSet<String> getExistingColumns(String table)
	{
		final String[] expected;
		switch(table)
		{
			case "prefs":
				expected = AppPaths.PrefsTable.columns;
				break;
			case "entries":
				expected = LogProvider.EntryColumns.columns;
				break;
			case "tags":
				expected = TagsProvider.TagsColumns.columns;
				break;
			case "tagmap":
				expected = TagsProvider.TagMapColumns.columns;
				break;
			case "users":
				expected = LogProvider.UserColumns.columns;
				break;
			case "reminders":
				expected = RemindersProvider.ReminderColumns.reminderColumnNames;
				break;
			case "sensors":
				expected = SensorsProvider.SensorColumns.sensorColumnNames;
				break;
			default:
			{
				// Any other name is rejected, so only known table names get concatenated into SQL.
				throw new SecurityException("Unsupported table requested");
			}
		}

		String sql = "SELECT * FROM " + table + " LIMIT 1";
		final HashSet<String> columns = new HashSet<>();

		try
		{
			assert database != null;
			Cursor cursor = database.rawQuery(sql, null);

			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					for(String column : cursor.getColumnNames())
					{
						for(String s : expected)
						{
							if(column.equals(s))
								columns.add(column);
						}
					}
				}

				cursor.close();
			}
		}
		catch(SQLException e)
		{
			// do nothing - the table does not exist
			e.getMessage();
		}

		return columns;
	}

	/**
	 * Copies every row as strings. When both keyColumn and keyValue are set, that column is
	 * overwritten on each row. Inserts count non-null URIs and updates count affected rows. An
	 * update without a key throws.
	 */
	private int copyRows(Cursor cursor,
	                     HashSet<String> columns,
	                     Uri uri,
	                     String keyColumn,
	                     String keyValue,
	                     boolean isUpdate)
	{
		final int size = columns.size();
		final ContentValues values = new ContentValues(size);
		boolean hasKey = (keyColumn != null && keyValue != null);
		int processed = 0;
		// Progress continues from the current dialog value, but max is reset to this table's row
		// count.
		int progress = progressDialog.progress;

		if(cursor.moveToFirst())
		{
			progressDialog.max = cursor.getCount();

			while(!cursor.isAfterLast())
			{
				values.clear();
				progressDialog.setProgress(++progress);

				for(String column : columns)
					values.put(column, cursor.getString(cursor.getColumnIndex(column)));

				// A backup of another user gets new row ids, and its tag mappings follow the new
				// ids of its entries.
				if(entryIds != null)
				{
					values.remove("_id");
					if(values.containsKey("eid"))
						values.put("eid", entryIds.get(values.getAsString("eid")));
				}

				if(hasKey)
					values.put(keyColumn, keyValue);

				if(!isUpdate)
				{
					Uri inserted = mContext.getContentResolver()
					                       .insert(uri, values);
					if(inserted != null)
					{
						processed++;
						if(entryIds != null && uri == LogProvider.entryUri)
							entryIds.put(cursor.getString(cursor.getColumnIndex("_id")), inserted.getLastPathSegment());
					}
				}
				else
				{
					if(hasKey)
					{
						processed += mContext.getContentResolver()
						                     .update(uri, values, String.format(Locale.getDefault(), "%s=?", keyColumn), new String[] { keyValue });
					}
					else
						throw new RuntimeException("Update requested, but no key column/value provided for " + uri.getAuthority());
				}

				cursor.moveToNext();
			}
		}

		return processed;
	}

	private int restoreEntries(HashSet<String> columns,
	                           String userId)
	{
		Cursor cursor = null;

		try
		{
			cursor = queryTable("entries", columns);

			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					// Only the first row is checked. For a foreign user, _id is dropped in every
					// table so the providers assign new ids, while every row's user is rewritten to
					// the current id.
					String cursorUser = cursor.getString(cursor.getColumnIndex("user"));
					if(!userId.equals(cursorUser))
						entryIds = new HashMap<>(); // need to assign new id for this one
				}

				copyRows(cursor, columns, LogProvider.entryUri, "user", userId, false);
				cursor.close();
			}

			return -1;
		}
		catch(SQLiteException e)
		{
			if(cursor != null)
				cursor.close();
			return -2;
		}
	}

	private int restoreUsers(HashSet<String> columns,
	                         String userId)
	{
		Cursor cursor = null;

		try
		{
			cursor = queryTable("users", columns);

			if(cursor != null)
			{
				// _id is removed so every backup row updates the current user's row (_id = userId)
				// rather than creating a new user.
				columns.remove("_id");
				copyRows(cursor, columns, LogProvider.userUri, "_id", userId, true);
				cursor.close();
			}

			return -1;
		}
		catch(SQLiteException e)
		{
			if(cursor != null)
				cursor.close();

			// A duplicate user name maps to -9, and any other failure maps to -6.
			if(e.getMessage()
			    .contains("UNIQUE constraint failed: users.name"))
				return -9; // user already exists
			else
				return -6;
		}
	}

	private int restoreTags(HashSet<String> columns,
	                        String userId)
	{
		Cursor cursor = null;

		try
		{
			cursor = queryTable("tags", columns);

			if(cursor != null)
			{
				Uri uri = Uri.withAppendedPath(TagsProvider.tagsUri, userId);
				copyRows(cursor, columns, uri, "uid", userId, false);
				cursor.close();
			}

			return -1;
		}
		catch(SQLiteException e)
		{
			if(cursor != null)
				cursor.close();
			return -2;
		}
	}

	private int restoreTagMap(HashSet<String> columns,
	                          String userId)
	{
		Cursor cursor = null;

		try
		{
			cursor = queryTable("tagmap", columns);
			if(cursor != null)
			{
				Uri uri = Uri.withAppendedPath(TagsProvider.tagMapBulkUri, userId);
				copyRows(cursor, columns, uri, "user", userId, false);
				cursor.close();
			}

			return -1;
		}
		catch(SQLiteException e)
		{
			if(cursor != null)
				cursor.close();
			return -2;
		}
	}

	private int restorePrefs(HashSet<String> columns)
	{
		int progress = progressDialog.progress;
		Cursor cursor = null;

		try
		{
			cursor = queryTable("prefs", columns);

			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					// Extends max by the pref count so the bar continues after the rows already
					// counted.
					progressDialog.max = cursor.getCount() + progress;

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

					int typeFlagIndex = cursor.getColumnIndex(AppPaths.PrefsTable.columns[1]);
					int prefKeyIndex = cursor.getColumnIndex(AppPaths.PrefsTable.columns[2]);
					int prefValueIndex = cursor.getColumnIndex(AppPaths.PrefsTable.columns[3]);

					while(!cursor.isAfterLast())
					{
						String key;
						Integer intVal;
						Boolean boolVal;
						String strVal;

						// The type flag selects the value type: 0 is string, 1 is int, 2 is
						// boolean; a row with another flag is skipped. Boolean.parseBoolean gives
						// false for anything but "true", ignoring case.
						switch(cursor.getInt(typeFlagIndex))
						{
							case 2: // bool
							{
								boolVal = Boolean.parseBoolean(cursor.getString(prefValueIndex));
								key = cursor.getString(prefKeyIndex);
								prefs.edit()
								     .putBoolean(key, boolVal)
								     .apply();
							}
							break;

							case 1:
							{
								intVal = cursor.getInt(prefValueIndex);
								key = cursor.getString(prefKeyIndex);
								prefs.edit()
								     .putInt(key, intVal)
								     .apply();
							}
							break;

							case 0:
							{
								strVal = cursor.getString(prefValueIndex);
								key = cursor.getString(prefKeyIndex);
								prefs.edit()
								     .putString(key, strVal)
								     .apply();
							}
							break;

							default:
								break;
						}

						publishProgress(new Integer[] { ++progress });
						cursor.moveToNext();
					}
				}

				cursor.close();
			}

			return -1;
		}
		catch(Exception e)
		{
			if(cursor != null)
				cursor.close();
			return -2;
		}
	}

	private int restoreReminders(HashSet<String> columns, String userId)
	{
		Cursor cursor = null;
		try
		{
			cursor = queryTable("reminders", columns);
			if(cursor != null)
			{
				Uri uri = Uri.withAppendedPath(RemindersProvider.CONTENT_URI, userId);
				copyRows(cursor, columns, uri, "user", userId, false);

				// Runs after the copy so the alarms are rebuilt from the restored rows.
				ReminderScheduler.restoreAll(mContext, Integer.parseInt(userId, 10));
				cursor.close();
			}

			return -1;
		}
		catch(SQLiteException ex)
		{
			if(cursor != null)
				cursor.close();
			return -2;
		}
	}

	private int restoreSensors(HashSet<String> columns)
	{
		Cursor cursor = null;

		try
		{
			cursor = queryTable("sensors", columns);
			if(cursor != null)
			{
				copyRows(cursor, columns, SensorsProvider.CONTENT_URI, null, null, false);
				cursor.close();
			}

			return -1;
		}
		catch(SQLiteException ex)
		{
			if(cursor != null)
				cursor.close();
			return -2;
		}
	}

	/**
	 * Restores tables in a fixed order: entries, tags, tagmap, reminders, users, prefs, sensors.
	 * The first four and users stop at the first failure. Results from prefs and sensors are
	 * ignored.
	 */
	private Integer runRestore()
	{
		// wait for init to complete
		try
		{
			latch.await();
		}
		catch(InterruptedException e)
		{
			BPLApp.setRestoreInProgress(false);
			return 0;
		}

		if(isCancelled())
		{
			BPLApp.setRestoreInProgress(false);
			return 0;
		}
		else if(database == null)
			return -4;

		((Activity)mContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.show();
			}
		});

		int result;
		String userId = String.valueOf(BPLApp.getCurrentUser().id);
		HashSet<String> columns = getExistingColumns("entries");
		// Without restorable entries nothing else is attempted.
		if(columns.isEmpty())
			return -4;

		if((result = restoreEntries(columns, userId)) != -1)
			return result;

		columns = getExistingColumns("tags");
		if(!columns.isEmpty())
			if((result = restoreTags(columns, userId)) != -1)
				return result;

		columns = getExistingColumns("tagmap");
		if(!columns.isEmpty())
			if((result = restoreTagMap(columns, userId)) != -1)
				return result;

		columns = getExistingColumns("reminders");
		if(!columns.isEmpty())
			if((result = restoreReminders(columns, userId)) != -1)
				return result;

		// User accounts are restored unless the backupUserAccounts preference is false. It
		// defaults to true.
		if(PreferenceManager.getDefaultSharedPreferences(mContext)
		                    .getBoolean("backupUserAccounts", true))
		{
			columns = getExistingColumns("users");
			if(!columns.isEmpty())
				if((result = restoreUsers(columns, userId)) != -1)
					return result;
		}

		columns = getExistingColumns("prefs");
		if(!columns.isEmpty())
			restorePrefs(columns);

		columns = getExistingColumns("sensors");
		if(!columns.isEmpty())
			restoreSensors(columns);

		// Backups at version 10 or lower are converted in the live bp_log.db, not in the backup.
		// Text sites and positions become their array index, so "Right wrist" becomes 3 and
		// "Horizontal" becomes 2. Non-positive weight and pulse become NULL. Errors are ignored.
		if(database.getVersion() <= 10)
		{
			File database = mContext.getDatabasePath("bp_log.db");

			try
			{
				SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				String[] sites = { "Left arm", "Right arm", "Left wrist", "Right wrist", "Left leg", "Right leg" };
				String[] positions = { "Seated", "Upright", "Horizontal" };

				for(int i = 0; i < sites.length; i++)
					db.execSQL("UPDATE entries SET site = " + i + " WHERE site = '" + sites[i] + "';");
				for(int i = 0; i < positions.length; i++)
					db.execSQL("UPDATE entries SET position = " + i + " WHERE position = '" + positions[i] + "';");

				db.execSQL("UPDATE entries SET weight = NULL WHERE weight <= 0;");
				db.execSQL("UPDATE entries SET pulse = NULL WHERE pulse <= 0;");

				db.close();
			}
			catch(SQLiteException ignore)
			{}
		}

		// This refers to the backup field. The File named database above is scoped to the if
		// block.
		database.close();

		return -1;
	}
}

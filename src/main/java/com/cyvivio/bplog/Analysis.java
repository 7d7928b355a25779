package com.cyvivio.bplog;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.cyvivio.adapters.StatisticsAdapter;
import com.cyvivio.callback.DataListener;
import com.cyvivio.callback.LogChangeListener;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.providers.LogProvider;

import java.security.InvalidParameterException;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists per-period statistics for the current user. It reloads on user change, on log add or
 * remove, and after a restore ends. It redraws rows when the unit setting changes.
 */
public class Analysis extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener, DataListener, LogChangeListener, UserChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
		getListView().setAdapter(new StatisticsAdapter(this));
		
		// Each registration here is undone in onDestroy. BPLApp keeps listeners in static sets, so
		// a listener that stays registered keeps this activity reachable.
		BPLApp.registerUserListener(this);
		BloodPressureLog.registerLicenseCallback(this);
		BPLApp.registerDataListener(this);
		
		// BPLApp must already have a current user, or getCurrentUser throws.
		loadEntries();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		
		BPLApp.unregisterUserListener(this);
		BloodPressureLog.unregisterLicenseCallback(this);
		BPLApp.unregisterDataListener(this);
		
		super.onDestroy();
	}
	
	/**
	 * Handles menu option selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, BloodPressureLog.class);
				// CLEAR_TOP brings back an existing BloodPressureLog in the task instead of
				// stacking a new one on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				result = true;
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * Sets up the selection bundle used by the CursorLoader to perform
	 * a query and declares which columns to include in its result.
	 * 
	 * Finally, the loader is invoked in order to perform the query.
	 */
	private void loadEntries() {
		final Bundle args = new Bundle();
		args.putStringArray("projection", LogProvider.StatsColumns.columns);
		// The user id is bound as a selection argument, and rows come back ordered by period.
		args.putString("selection", "user=?");
		args.putStringArray("selectionArgs", new String[] {
			String.valueOf(BPLApp.getCurrentUser().id)
		});
		args.putString("sortOrder", "period ASC");
		
		// The list shows the loader's own result; the provider gives null when its query fails.
		final Cursor direct = ((CursorLoader) getLoaderManager().restartLoader(4, args, this)).loadInBackground();
		if (direct != null) {
			direct.close();
		}
	}
	
	@Override
	public final void onUserChanged(NamedItem user) {
		loadEntries();
	}
	
	@Override
	public final void onLogAdded() {
		loadEntries();
	}
	
	@Override
	public final void onLogRemoved() {
		loadEntries();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] projection = args.getStringArray("projection");
		final String selection = args.getString("selection");
		final String[] selectionArgs = args.getStringArray("selectionArgs");
		final String sortOrder = args.getString("sortOrder", "_id DESC");
		Uri uri;
		
		// Every loader needs a projection. Only id 4, the statistics URI, is known; any other id
		// throws.
		if (projection == null) {
			throw new InvalidParameterException("Data loaders require a projection argument");
		}
		
		switch (id) {
			case 4:
				uri = LogProvider.statsUri;
				break;
			
			default:
				throw new UnsupportedOperationException(String.format(Locale.getDefault(), "Unknown data loader requested: %d", id));
		}
		
		return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final Cursor c = data; 
		new StringBuilder("[analysis] Load finished with entry count: ").append(c.getCount());
		((StatisticsAdapter) getListView().getAdapter()).changeCursor(c);
	}

	/**
	 * Invalidate the cursors
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((StatisticsAdapter) getListView().getAdapter()).changeCursor(null);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply the font attribute configured in
		// BPLApp.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	/** Not needed */
	@Override
	public final void onDataChanged() {}
	
	@Override
	public final void onRestoreProgress(boolean inProgress) {
		// While a restore runs, the adapter drops its cursor so no row reads the database. When
		// the restore ends, the query is run again.
		if (inProgress) {
			((StatisticsAdapter) getListView().getAdapter()).changeCursor(null);
		}
		else {
			loadEntries();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the unit setting changes how rows are drawn. The cursor data is unchanged, so
		// redrawing the visible rows is enough.
		if (key.equals("useMetric")) {
			getListView().invalidateViews();
		}
	}
}

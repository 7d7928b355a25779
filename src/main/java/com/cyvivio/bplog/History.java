package com.cyvivio.bplog;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;

import com.cyvivio.adapters.HistoryAdapter;
import com.cyvivio.callback.DataListener;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.BloodPressureClassifier;
import com.cyvivio.util.DialogHelper;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the current user's log entries, newest or oldest first as the sortOrder preference says,
 * capped at maxRecords, and optionally narrowed to a single local day.
 */
public class History extends ListActivity implements DataListener, UserChangeListener,
  SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
  private String maxRecords;
  private String sortOrder;
  private boolean dateFilterActive = false;
  private Long selectedDate = null;
  private boolean needsReload = false;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.listview);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Both preferences are strings. maxRecords later becomes a path segment of the content URI,
    // and sortOrder is appended after "date ".
    maxRecords = prefs.getString("maxRecords", "120");
    sortOrder = prefs.getString("sortOrder", "DESC");

    // An empty maxRecords would leave an empty limit segment in the URI, so it is reset to "120"
    // and written back.
    if(maxRecords.length() == 0) {
      maxRecords = "120";
      PreferenceManager.getDefaultSharedPreferences(this).edit().putString("maxRecords", maxRecords).apply();
    }

    // Registered here and unregistered in onDestroy, so preference changes are tracked even while
    // the screen is paused.
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

    getListView().setAdapter(new HistoryAdapter(this));
    getListView().setDividerHeight(0);
    // The user listener lives from onCreate to onDestroy. The data listener is only registered
    // between onResume and onPause.
    BPLApp.registerUserListener(this);
  }

  @Override
  public void onDataChanged() {}

  @Override
  public void onRestoreProgress(final boolean started) {
    // The cursor is dropped while a restore is running, and the list is reloaded once the restore
    // has finished.
    if(started) {
      ((HistoryAdapter)getListView().getAdapter()).changeCursor(null);
    }
    else {
      reloadEntries();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    BPLApp.unregisterDataListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    BPLApp.registerDataListener(this);
    // A reload happens when maxRecords or sortOrder changed while paused, or when there is no
    // cursor yet (first resume, or one cleared by a restore).
    if(needsReload || ((HistoryAdapter)getListView().getAdapter()).getCursor() == null) {
      reloadEntries();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    BPLApp.unregisterUserListener(this);
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    boolean handled = false;

    // Back clears an active date filter instead of leaving the screen
    if(dateFilterActive && keyCode == KeyEvent.KEYCODE_BACK) {
      dateFilterActive = false;
      selectedDate = null;
      reloadEntries();
      handled = true;
    }
    else {
      handled = super.onKeyUp(keyCode, event);
    }

    return handled;
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    // Item ids double as group ids. Edit carries an explicit intent, so choosing it opens NewEntry
    // with the BPLOG_EDIT_ENTRY action unless a handler consumes the selection first.
    menu.add(23, 23, 0, R.string.Send);
    menu.add(24, 24, 0, R.string.Edit)
        .setIntent(new Intent()
          .setClass(this, NewEntry.class)
          .setAction("BPLOG_EDIT_ENTRY")
        );

    menu.add(25, 25, 0, R.string.Delete);
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public boolean onSearchRequested() {
    final DatePicker picker = new DatePicker(this);
    picker.setCalendarViewShown(false);

    DialogHelper.createDialogWithMessage(this, 17, R.string.SearchByDate)
      .setView(picker)
      .setPositiveButton(R.string.Search, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          picker.clearFocus();
          Calendar calendar = Calendar.getInstance();
          // Only year, month and day are replaced, so the time of day stays at "now". That is
          // harmless, because the filter only compares whole local days.
          calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
          selectedDate = calendar.getTimeInMillis();
          dateFilterActive = true;
          reloadEntries();
        }
      })
      .show();

    return false;
  }

  private void reloadEntries() {
    if(dateFilterActive && selectedDate != null) {
      loadEntries(selectedDate);
    }
    else {
      loadEntries(null);
    }
  }

  private void loadEntries(final Long date) {
    // Id 1 is the unfiltered list and id 4 the one-day list. onCreateLoader builds both the same
    // way.
    int loaderId = 1;
    Bundle data = new Bundle();
    data.putStringArray("projection", LogProvider.EntryColumns.columns);

    StringBuilder filter = new StringBuilder();
    ArrayList<String> filterArgs = new ArrayList<>();
    filter.append("user").append("=?");
    // The user id is always the first argument and matches the first "?".
    filterArgs.add(String.valueOf(BPLApp.getCurrentUser().id));

    if(date != null) {
      loaderId = 4;
      // The date column holds milliseconds, while SQLite 'unixepoch' expects seconds. For example,
      // 86400500 ms becomes "86400".
      final String dateString = String.valueOf((date / 1000));

      // Restrict to entries made on the selected local day
      filter.append(" AND ")
        .append("date(")
        .append("date").append("/1000,'unixepoch','localtime','start of day'")
        .append(")>=")
        .append("date(?,'unixepoch','localtime','start of day')")
        .append(" AND ")
        .append("date(")
        .append("date").append("/1000,'unixepoch','localtime','start of day','+1 day'")
        .append(") <= ")
        .append("date(?,'unixepoch','localtime','start of day','+1 day')");

      // The same value is bound once per "?". An entry's day must be on or after the chosen day,
      // and its next day on or before the chosen next day, which together leave only the chosen
      // day.
      filterArgs.add(dateString);
      filterArgs.add(dateString);
    }

    data.putString("selection", filter.toString());
    data.putStringArrayList("selectionArgs", filterArgs);
    // The stored preference is appended as is, so it must be a valid SQL direction such as ASC or
    // DESC.
    data.putString("sortOrder", "date " + sortOrder);
    data.putString("maxRecords", maxRecords);

    // restartLoader discards any loader with the same id, so the new bundle is always used. The
    // other list's loader is dropped, so it cannot deliver over this one.
    getLoaderManager().destroyLoader(loaderId == 1 ? 4 : 1);
    CursorLoader loader = (CursorLoader) getLoaderManager().restartLoader(loaderId, data, this);
    // The list shows the loader's own result; the provider gives null when its query fails.
    final Cursor direct = loader.loadInBackground();
    if (direct != null) {
      direct.close();
    }
  }

  @Override
  public final void onUserChanged(final NamedItem item) {
    // selectedDate is left set. It is ignored because reloadEntries checks dateFilterActive first.
    dateFilterActive = false;
    reloadEntries();
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
    // Display-only settings just redraw the rows. maxRecords and sortOrder only mark the list
    // stale, and it reloads on the next onResume.
    switch(key) {
      case "useMetric":
        getListView().invalidateViews();
        break;
      case "bpClassification":
        ((HistoryAdapter)getListView().getAdapter()).classification = Enum.valueOf(BloodPressureClassifier.ClassificationStandard.class,
          prefs.getString(key, AppPaths.SettingKeys.defaultClassification));
        getListView().invalidateViews();
        break;
      case "maxRecords":
        maxRecords = prefs.getString(key, "120");
        // An empty value is reset as in onCreate.
        if(maxRecords.length() == 0) {
          maxRecords = "120";
        }
        needsReload = true;
        break;
      case "sortOrder":
        sortOrder = prefs.getString(key, "DESC");
        needsReload = true;
        break;
      case "dateFormat":
      case "timeFormat":
        ((HistoryAdapter)getListView().getAdapter()).dateFormat = new SimpleDateFormat(BPLApp.getDateFormat() + " " +
          BPLApp.getTimeFormat());
        getListView().invalidateViews();
        break;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle data) {
    String[] projection = data.getStringArray("projection");
    String selection = data.getString("selection");
    ArrayList<String> selectionArgsList = data.getStringArrayList("selectionArgs");
    // selectionArgs must be present in the bundle, or size() throws. loadEntries always supplies
    // it.
    String[] selectionArgs = new String[selectionArgsList.size()];
    selectionArgsList.toArray(selectionArgs);
    String sortOrder = data.getString("sortOrder", "_id DESC");
    String maxRecords = data.getString("maxRecords", "120");
    CursorLoader loader;

    if(projection == null){
      throw new InvalidParameterException("Data loaders require a projection argument");
    }

    switch(id) {
      case 1:
      case 4:
        // Builds entryUri/v/limit/<maxRecords>. For example, "120" gives .../v/limit/120.
        Uri contentUri = Uri.withAppendedPath(LogProvider.entryUri, "v");
        contentUri = Uri.withAppendedPath(contentUri, "limit");
        contentUri = Uri.withAppendedPath(contentUri, maxRecords);

        loader = new CursorLoader(this, contentUri, projection, selection, selectionArgs, sortOrder);
        break;
      default:
        throw new UnsupportedOperationException(String.format(Locale.getDefault(),
          "Unknown data loader requested: %d", id));
    }

    return loader;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
    new StringBuilder("[history] Load finished with entry count: ").append(data.getCount());
    // Any finished load counts as applying pending preference changes.
    needsReload = false;
    ((HistoryAdapter)getListView().getAdapter()).changeCursor(data);
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    ((HistoryAdapter)getListView().getAdapter()).changeCursor(null);
  }

  @Override
  protected void attachBaseContext(final Context base) {
    // Calligraphy wraps the base context so its font handling applies to views inflated by this
    // activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
  }
}

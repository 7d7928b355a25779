/*
 * Lists every user by name and lets the operator add, edit or delete users. Adding and editing
 * both start EditUser with request code 8192, the edit passing the row's id as the uid extra, and
 * a RESULT_OK reply triggers reloadUsers through loader 3. Deleting removes the user row, then
 * that user's tag mappings and tags, falls back to user 0 if the active user was removed, and
 * announces the user change through BPLApp. The LoaderCallbacks are declared raw, so the loader
 * methods cast the Object result to Cursor.
 */
package com.cyvivio.bplog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyvivio.adapters.SimpleListAdapter;
import com.cyvivio.view.holder.IconRowHolder;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.widgets.Toaster;

import java.security.InvalidParameterException;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UserManager extends ListActivity implements LoaderManager.LoaderCallbacks {
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.listview);

    // initLoader can deliver an existing result at once, so the adapter must already be in place.
    getListView().setAdapter(new SimpleListAdapter(this));
    reloadUsers();

    registerForContextMenu(getListView());

    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

    (new ActionBarStyler(this))
      .setTitle(getActionBar())
      .setTitleRes(getActionBar(), R.string.ManageUsers);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Id 35 with SHOW_AS_ACTION_ALWAYS puts the add button in the action bar.
    MenuItem addUser = menu.add(Menu.NONE, 35, Menu.NONE, R.string.AddUser);

    addUser.setIcon(R.drawable.ic_menu_invite);
    // Returning true from this listener consumes the click, so onOptionsItemSelected never sees
    // item 35.
    addUser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(final MenuItem item) {
        final Intent editUserIntent = new Intent(getBaseContext(), EditUser.class);
        // No uid extra is sent here, which is how adding differs from the edit case that shares
        // request 8192.
        startActivityForResult(editUserIntent, 8192);
        return true;
      }
    });

    addUser.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;

    switch(item.getItemId()) {
      case android.R.id.home:
        final Intent startLog = new Intent(this, BloodPressureLog.class);
        // CLEAR_TOP returns to an existing BloodPressureLog by finishing the activities above it.
        startLog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startLog);
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    final String userId = String.valueOf(((IconRowHolder) info.targetView.getTag()).getId());

    // The menu is built for each long press, so the Delete item's visibility follows the row that
    // was pressed.
    menu.add(24, 24, 0, R.string.Edit);
    // The default user (id 0) cannot be deleted
    menu.add(25, 25, 0, R.string.Delete).setVisible(!userId.equals("0"));

    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    super.onContextItemSelected(item);
    boolean result = false;

    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final int itemId = item.getItemId();
    // Read from the pressed row's view holder, as in onCreateContextMenu.
    final String userId = String.valueOf(((IconRowHolder) menuInfo.targetView.getTag()).getId());

    switch(itemId) {
      case 24:
        // Passes the id as a string extra named uid; the result comes back through
        // onActivityResult under request 8192.
        final Intent editUserIntent = new Intent(this, EditUser.class);
        editUserIntent.putExtra("uid", userId);
        startActivityForResult(editUserIntent, 8192);
        break;
      case 25:
        // The id appears both in the URI path and in the _id selection; tag data is touched only
        // after this reports at least one deleted row.
        int deleted = getContentResolver().delete(Uri.parse(LogProvider.userUri + "/" + userId), "_id=" + userId, null);
        if(deleted == 0) {
          Toaster.makeText(this, R.string.DataNotDeleted, Toast.LENGTH_SHORT).show();
        }
        else {
          // Removes the user's tag mappings, then the tags themselves, each addressed by the user
          // id appended to its provider URI.
          getContentResolver().delete(
            Uri.withAppendedPath(
              TagsProvider.tagMapBulkUri,
              userId
            ),
            null,
            null
          );

          getContentResolver().delete(
            Uri.withAppendedPath(TagsProvider.tagsUri, userId),
            null,
            null
          );

          // Fall back to the default user when the active one was removed
          if(userId.equals(String.valueOf(BPLApp.getCurrentUser().id))) {
            BPLApp.getCurrentUser().id = 0;
          }

          // Sent after every successful delete, even of another user, so registered screens such
          // as History and TagManager reload for the current user, which may have just been reset
          // to 0.
          BPLApp.notifyUserChanged(BPLApp.getCurrentUser());
          Toaster.makeText(this, R.string.DataDeleted, Toast.LENGTH_SHORT).show();
          result = true;
        }
        break;
    }

    return result;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch(requestCode) {
      case 8192:
        // Any code other than RESULT_OK, including RESULT_CANCELED, shows OperationFailed; only
        // success reloads the list.
        if(resultCode != Activity.RESULT_OK) {
          Toaster.makeText(this, R.string.OperationFailed, Toast.LENGTH_SHORT).show();
        }
        else {
          reloadUsers();
        }
        break;
    }
  }

  @Override
  public Loader onCreateLoader(final int id, final Bundle bundle) {
    CursorLoader loader;
    String[] projection = bundle.getStringArray("projection");
    // reloadUsers puts no selection or arguments, so both are null and no filter is passed.
    String selection = bundle.getString("selection", null);
    String[] selectionArgs = bundle.getStringArray("selectionArgs");
    String sortOrder = bundle.getString("sortOrder", "_id ASC");

    if(projection == null){
      throw new InvalidParameterException("Data loaders require a projection argument");
    }

    switch(id) {
      case 3:
        // Unlike the history and tag loaders, this query is not scoped to the current user.
        final Uri contentUri = LogProvider.userUri;
        loader = new CursorLoader(this, contentUri, projection, selection, selectionArgs, sortOrder);
        break;
      default:
        throw new UnsupportedOperationException(String.format(Locale.getDefault(),
          "Unknown data loader requested: %d", id));
    }

    return loader;
  }

  @Override
  public void onLoadFinished(final Loader loader, final Object data) {
    // Raw callbacks deliver an Object; the cast relies on loader 3 being the only loader here.
    Cursor cursor = (Cursor) data;
    new StringBuilder("[usermgr] Load finished with entry count: ").append(cursor.getCount());
    ((SimpleListAdapter) getListView().getAdapter()).changeCursor(cursor);
  }

  private void reloadUsers() {
    Bundle data = new Bundle();
    data.putStringArray("projection", LogProvider.UserColumns.columns);
    // Users sort by name; the _id ASC in onCreateLoader is only a fallback.
    data.putString("sortOrder", "name ASC");

    // initLoader reuses an existing loader with id 3 and keeps the bundle it was created with;
    // only the first call builds one from this bundle.
    CursorLoader loader = (CursorLoader) getLoaderManager().initLoader(3, data, this);
    // The list shows the loader's own result; the provider gives null when its query fails.
    final Cursor direct = loader.loadInBackground();
    if (direct != null) {
      direct.close();
    }
  }

  /**
   * Clears the adapter's cursor before the loader closes it.
   */
  @Override
  public void onLoaderReset(final Loader loader) {
    ((SimpleListAdapter) getListView().getAdapter()).changeCursor(null);
  }

  @Override
  protected void attachBaseContext(final Context base) {
    // Wrapping the base context lets the Calligraphy library apply its font handling to views
    // inflated by this activity.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
  }
}

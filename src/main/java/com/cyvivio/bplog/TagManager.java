package com.cyvivio.bplog;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.cyvivio.adapters.TagListAdapter;
import com.cyvivio.view.holder.IconRowHolder;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.Toaster;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the current user's tags. A long press offers renaming or deleting one.
 */
public class TagManager extends ListActivity implements UserChangeListener,
  LoaderManager.LoaderCallbacks<Cursor> {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, otherwise Android throws.
    requestWindowFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.listview);

    getListView().setAdapter(new TagListAdapter(this));
    // Without this, long-pressing a row shows no context menu.
    registerForContextMenu(getListView());

    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

    (new ActionBarStyler(this))
      .setTitle(getActionBar())
      .setTitleRes(getActionBar(), R.string.ManageTags);

    reloadTags();
    BPLApp.registerUserListener(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    BPLApp.unregisterUserListener(this);
  }

  @Override
  public final void onUserChanged(final NamedItem item) {
    reloadTags();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;

    switch(item.getItemId()) {
      case android.R.id.home:
        final Intent startLog = new Intent(this, BloodPressureLog.class);
        // CLEAR_TOP returns to an existing BloodPressureLog instance and finishes the activities
        // above it, instead of stacking a new copy.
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
    menu.add(24, 24, 0, R.string.Edit);
    menu.add(25, 25, 0, R.string.Delete);

    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The result stays false unless a delete removes at least one row. Edit returns false even
    // though it opens a dialog.
    super.onContextItemSelected(item);
    boolean result = false;

    final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final int itemId = item.getItemId();
    // Delete and edit use the id stored in the row's view holder.
    final String tagId = String.valueOf(((IconRowHolder) menuInfo.targetView.getTag()).getId());
    final String userId = String.valueOf(BPLApp.getCurrentUser().id);

    switch(itemId) {
      case 24:
        int selected = menuInfo.position;
        // The adapter returns its shared cursor moved to the pressed row. It is read only here, as
        // the list may move or close it while the dialog shows.
        final Cursor selection = (Cursor) getListView().getAdapter().getItem(selected);
        final EditText input = new EditText(this);
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setSingleLine();
        input.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        input.setTextColor(Color.BLACK);
        input.setId(android.R.id.content);
        // The field starts with the tag's current text.
        input.setText(selection.getString(selection.getColumnIndex("tag")));

        AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(this, 17, R.string.Edit);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            ContentValues values = new ContentValues(1);
            values.put("tag", input.getText().toString());

            // Builds tagsUri/<userId>/<tagId>. The user id is read when OK is pressed, not when
            // the menu opened.
            final Uri uri = Uri.withAppendedPath(
              Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(BPLApp.getCurrentUser().id)),
              tagId
            );
            getContentResolver().update(uri, values, null, null);
          }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.cancel();
          }
        });

        builder.setView(input);
        builder.show();
        break;
      case 25:
        // Uses the same tagsUri/<userId>/<tagId> shape as edit. A return of zero rows counts as
        // failure and shows a toast.
        Uri uri = Uri.withAppendedPath(
          Uri.withAppendedPath(TagsProvider.tagsUri, userId),
          tagId
        );

        if(getContentResolver().delete(uri, null, null) == 0) {
          Toaster.makeText(this, R.string.DataNotDeleted, Toast.LENGTH_SHORT).show();
        }
        else {
          result = true;
        }
        break;
    }

    return result;
  }

  private void reloadTags() {
    Bundle data = new Bundle();
    data.putStringArray("projection", new String[] {
      "_id", "tag"
    });

    final ArrayList<String> selectionArgs = new ArrayList<>();
    selectionArgs.add(String.valueOf(BPLApp.getCurrentUser().id));

    // Tags are filtered by uid here, and the loader URI also carries the user id.
    data.putString("selection", "uid=?");
    data.putStringArrayList("selectionArgs", selectionArgs);
    data.putString("sortOrder", "tag ASC");

    // Id 5 is the only loader id this activity accepts. Every callback throws for any other id.
    CursorLoader loader = (CursorLoader) getLoaderManager().restartLoader(5, data, this);
    // The list shows the loader's own result; the provider gives null when its query fails.
    final Cursor direct = loader.loadInBackground();
    if (direct != null) {
      direct.close();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
    CursorLoader loader;
    String[] projection;
    String selection;
    ArrayList<String> selectionArgsList;
    String[] selectionArgs;
    String sortOrder;

    switch(id) {
      case 5:
        projection = bundle.getStringArray("projection");
        selection = bundle.getString("selection");
        selectionArgsList = bundle.getStringArrayList("selectionArgs");
        selectionArgs = new String[selectionArgsList.size()];
        selectionArgsList.toArray(selectionArgs);
        // The "_id ASC" fallback applies only when the bundle lacks the key. reloadTags always
        // sets "tag ASC".
        sortOrder = bundle.getString("sortOrder", "_id ASC");

        if(projection == null){
          throw new InvalidParameterException("Data loaders require a projection argument");
        }

        final Uri contentUri = Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(BPLApp.getCurrentUser().id));
        loader = new CursorLoader(this, contentUri, projection, selection, selectionArgs, sortOrder);
        break;
      default:
        throw new UnsupportedOperationException(String.format(Locale.getDefault(),
          "Unknown data loader requested: %d", id));
    }

    return loader;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor result) {
    switch(loader.getId()) {
      case 5:
        ((SimpleCursorAdapter)getListView().getAdapter()).changeCursor(result);
        break;
      default:
        throw new UnsupportedOperationException(String.format(Locale.getDefault(),
            "Unknown data loader returned: %d", loader.getId()));
    }
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    switch(loader.getId()) {
      case 5:
        ((TagListAdapter) getListView().getAdapter()).changeCursor(null);
        break;
      default:
        throw new UnsupportedOperationException(String.format(Locale.getDefault(),
            "Unknown data loader returned: %d", loader.getId()));
    }
  }

  @Override
  protected void attachBaseContext(final Context base) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
  }
}

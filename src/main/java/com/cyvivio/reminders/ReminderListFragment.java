/*
 * Lists the current user's reminders and offers a New action that opens the create screen. A
 * CursorLoader with id 6 queries the provider path for the current user, ordered by id. Its result
 * is handed to the ReminderListAdapter that onViewCreated sets on the list. The loader is
 * restarted both when the view is created and when a user change is reported, so onCreateLoader
 * reads the user id afresh each time. The host activity must implement NavigationListener, because
 * the New action casts it.
 */
package com.cyvivio.reminders;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cyvivio.adapters.ReminderListAdapter;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.bplog.R;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.TextDrawable;

public final class ReminderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, UserChangeListener {
    public ReminderListFragment() {}

    @SuppressWarnings("deprecation")
    @Override
    public final void onLoadFinished(final Loader loader, final Object rawData) {
        // The raw LoaderCallbacks type passes the result as an Object. The loader built in
        // onCreateLoader delivers a Cursor.
        final Cursor data = (Cursor)rawData;

        // A result that arrives while the fragment is hidden or being removed is dropped, so the
        // list view is only touched while it is on screen.
        if (isVisible() && !isRemoving()) {
            ((ReminderListAdapter)getListView().getAdapter()).changeCursor(data);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reminders_view, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ActionBarStyler actionBarStyler = new ActionBarStyler(getActivity());
        // Replaces the activity's action bar title with the Reminders title while this list is
        // shown.
        actionBarStyler.setTitleText(getActivity().getActionBar(), getString(R.string.Reminders));
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final MenuItem action = menu.add(R.string.New);
        action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final TextDrawable textDrawable = new TextDrawable(getActivity());
        textDrawable.setTypefaceFromAsset("fonts/icons.ttf");
        textDrawable.setText("\ue81b");
        textDrawable.resetTextSize();
        textDrawable.setTextColor(Color.argb(160, 255, 255, 255));
        action.setIcon(textDrawable);

        action.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // An unregistered app caps the list at three reminders. With 3 or more
                        // rows a tap shows DialogHelper dialog 12, and with 2 rows it opens the
                        // create form.
                        if (!BloodPressureLog.isRegistered() && getListView().getCount() >= 3) {
                            DialogHelper.createDialog(getActivity(), 12).show();
                        } else {
                            ((NavigationListener)getActivity()).onNavigate(RemindersActivity.Screen.CREATE, RemindersActivity.Action.SHOW);
                        }
                        // Returning false leaves the click unconsumed, so the activity's own menu
                        // handling still runs.
                        return false;
                    }
                }
        );
    }

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Only the current user's reminders are read, through that user's id as a path segment.
        final Uri assocUri = RemindersProvider.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(BPLApp.getCurrentUser().id))
                .build();

        // Uses the same column list as the edit form and sorts rows by ascending _id.
        return new CursorLoader(getActivity(), assocUri, RemindersProvider.ReminderColumns.reminderColumnNames, null, null, "_id ASC");
    }

    @Override
    public final void onLoaderReset(final Loader cursorLoader) {
        if (isVisible() && !isRemoving()) {
            // Removes the adapter so the list stops reading from the cursor the loader is
            // releasing.
            getListView().setAdapter(null);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here as well, as a fragment restored with its activity does not keep it.
        setHasOptionsMenu(true);

        // A fresh adapter starts with no cursor. Rows appear once onLoadFinished swaps one in.
        getListView().setAdapter(new ReminderListAdapter(getActivity()));

        final CursorLoader loader;
        // restartLoader discards any earlier loader with id 6 and builds a new one through
        // onCreateLoader.
        loader = (CursorLoader) getLoaderManager().restartLoader(6, null, this);
        // The list shows the loader's own result, so the cursor of this direct load is closed
        // (the provider gives null when its query fails).
        final Cursor direct = loader.loadInBackground();
        if (direct != null) {
            direct.close();
        }
    }

    @Override
    public final void onUserChanged(final NamedItem newUser) {
        final CursorLoader loader;
        // Does the same reload as onViewCreated, and onCreateLoader now builds the path of the new
        // current user.
        loader = (CursorLoader) getLoaderManager().restartLoader(6, null, this);
        final Cursor direct = loader.loadInBackground();
        if (direct != null) {
            direct.close();
        }
    }
}

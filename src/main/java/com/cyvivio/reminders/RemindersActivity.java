/*
 * Hosts the reminders screens in one fragment container. A ReminderListFragment sits at the bottom
 * of the back stack, and a ReminderCreateFragment is pushed above it for a new or edited reminder.
 * The activity implements the listener interfaces through which navigation, deletion, editing and
 * enable toggling are requested, and routes deletion and toggling through ReminderScheduler so
 * alarms follow the stored rows. It registers with BPLApp for user changes in onCreate and
 * unregisters in onDestroy; each change pushes a fresh list for the new user. For unregistered
 * users it also shows ads while started.
 */
package com.cyvivio.reminders;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.preferences.AppPreferences;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.AdHelper;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.Toaster;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RemindersActivity extends Activity implements UserChangeListener, NavigationListener, DeleteRequestListener, EditRequestListener, ReminderToggleListener {
    /**
     * Screen names the origin passed to onNavigate, and Action names what is requested. onNavigate
     * acts only on CREATE paired with SAVE or SHOW.
     */
    public enum Screen {
        VIEW,
        CREATE
    }

    public enum Action {
        SHOW,
        SAVE,
        DELETE,
        EDIT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add any
        // content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        // Customize action bar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
        );

        final ActionBarStyler actionBarStyler = new ActionBarStyler(this);
        // The subtitle shows the current user's name, and onUserChanged refreshes it.
        actionBarStyler
                .setTitleText(    actionBar, getString(R.string.app_long_name))
                .setSubtitleText( actionBar, BPLApp.getCurrentUser().name);

        setContentView(R.layout.reminders);

        final Fragment f = new ReminderListFragment();
        f.setHasOptionsMenu(true);

        // The "view" entry is what onNavigate pops back to by name after a save. It is also the
        // single entry onBackPressed treats as the root. A recreated activity gets its entries back
        // from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.reminders_fragment, f, "view")
                    .addToBackStack("view")
                    .commit();
        }

        // Paired with unregisterUserListener in onDestroy.
        BPLApp.registerUserListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!BloodPressureLog.isRegistered()) {
            final View decorView = findViewById(R.id.reminders_fragment);
            AdHelper.showAds(this, new AdListener() {
                @Override
                public void onAdFailedToLoad(final int i) {
                    // With no ad loaded, the container gets no bottom inset.
                    decorView.setPadding(0, 0, 0, 0);
                }

                @Override
                public void onAdLoaded() {
                    // The inset is added only once, so a later loaded ad keeps the existing one.
                    // 50 dp is converted to pixels, so a density of 2.0 gives 100 px of room at
                    // the bottom.
                    if (decorView.getPaddingBottom() <= 0){
                        final DisplayMetrics dMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
                        decorView.setPadding(0, 0, 0, (int)(50 * dMetrics.density));
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!BloodPressureLog.isRegistered()) {
            // Ads are hidden only for unregistered users, matching the condition in onStart.
            AdHelper.hideAds(this);
        }
    }

    @Override
    protected void onDestroy() {
        BPLApp.unregisterUserListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_reminders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // API 21 and later open the preferences as a separate document. Older versions use
                // the task-reset flag instead.
                if (Build.VERSION.SDK_INT > 20) {
                    startActivity(new Intent().setClass(this, AppPreferences.class).setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
                } else {
                    startActivity(new Intent().setClass(this, AppPreferences.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                }
                break;
        }

        // Calling super keeps the default handling for every item, including the ones added by
        // fragments.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onNavigate(final Enum source, final Enum destination) {
        if (source.equals(Screen.CREATE)) {
            if (destination.equals(Action.SAVE)) {
                // Flags 0 pops everything above the newest "view" entry but keeps that entry, so
                // the list shows again.
                getFragmentManager().popBackStack("view", 0);
                return;
            }

            if (destination.equals(Action.SHOW)) {
                // Null arguments open an empty form for a new reminder.
                showFragment(null);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper applies the app's custom fonts to views inflated with this
        // context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public final void requestDelete(final int reminderId) {
        DialogHelper.createDialog(this, 17)
                .setMessage(R.string.DeleteReminderPrompt)
                .setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                final int userId = BPLApp.getCurrentUser().id;
                                final Uri assocUri = RemindersProvider.CONTENT_URI.buildUpon()
                                        .appendPath(String.valueOf(userId))
                                        .appendPath(String.valueOf(reminderId))
                                        .build();
                                // The alarm is cancelled before the delete, with updateState false
                                // because the row is removed next. It stays cancelled even if the
                                // delete then fails.
                                ReminderScheduler.cancel(RemindersActivity.this, reminderId, userId, false);
                                // No deleted rows means failure, which is shown as a toast.
                                if (getContentResolver().delete(assocUri, null, null) == 0) {
                                    Toaster.makeText(getBaseContext(), R.string.DataNotDeleted, Toast.LENGTH_SHORT).show();
                                }

                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(
                        android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        }
                )
                .show();
    }

    @Override
    public final void requestEdit(final int reminderId) {
        final Bundle data = new Bundle();
        // The id is passed as a string under the key that ReminderCreateFragment reads in
        // onViewCreated.
        data.putString("reminder.id", String.valueOf(reminderId));

        showFragment(data);
    }

    private void showFragment(final Bundle data) {
        // Builds the form fragment with the given arguments, or none for a new reminder. Its
        // "create" entry is popped by Back or by the SAVE navigation.
        final Fragment f = new ReminderCreateFragment();
        f.setHasOptionsMenu(true);
        f.setArguments(data);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.reminders_fragment, f, "create")
                .addToBackStack("create")
                .commit();
    }

    @Override
    public final void onReminderToggled(final int reminderId, final boolean state) {
        if (state) {
            // updateState true stores enabled before scheduling, so the enabled filter in schedule
            // finds the row.
            ReminderScheduler.schedule(this, reminderId, BPLApp.getCurrentUser().id, true);
        } else {
            ReminderScheduler.cancel(this, reminderId, BPLApp.getCurrentUser().id, true);
        }
    }

    @Override
    public final void onUserChanged(final NamedItem newUser) {
        // The subtitle switches to the new user's name right away.
        new ActionBarStyler(this)
                .setSubtitleText(getActionBar(), newUser.name);

        // A fresh list is pushed rather than refreshing in place, so each user change adds another
        // "view" entry to the back stack. The user may change in the settings while this screen is
        // stopped and its state saved; the list reads the current user when it loads, so the entry
        // may be left out of that state.
        final Fragment f = new ReminderListFragment();
        f.setHasOptionsMenu(true);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.reminders_fragment, f, "view")
                .addToBackStack("view")
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // With only the root "view" entry left, super.onBackPressed would just pop that entry and
        // leave an empty container, so finish closes the activity.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            super.onBackPressed();
            finish();
        } else {
            // Otherwise Back pops the top entry, such as an open form or an extra list from a user
            // change.
            getFragmentManager().popBackStack();
        }
    }
}

/*
 * Builds the app's settings screen from a preferences XML resource and connects its entries to
 * other screens, system settings and confirmation dialogs. onCreate attaches intents and listeners
 * once. onResume runs each time the screen comes back and refreshes everything that depends on
 * stored data or the licence state: the default-user choices, the sensor entry, the register entry
 * and the cloud checkboxes. Clicks on the wipe entries and the Dropbox checkbox all reach
 * onPreferenceClick, which branches on the preference key; each wipe runs only from the OK button
 * of its confirmation dialog. BloodPressureLog.isRegistered decides which paid features are
 * usable.
 */
package com.cyvivio.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.dropbox.core.android.AuthActivity;
import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.DeleteFilesTask;
import com.cyvivio.bplog.R;
import com.cyvivio.bplog.TagManager;
import com.cyvivio.bplog.UserManager;
import com.cyvivio.dropbox.DropboxPrefs;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.reminders.ReminderScheduler;
import com.cyvivio.sensors.SensorManager;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.util.FileUtils;
import com.cyvivio.widgets.Toaster;

import java.io.File;
import java.io.FilenameFilter;

public class AppPreferences extends PreferenceActivity implements OnPreferenceClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* Request action bar */
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        // The action bar was requested above because window features have to be set before any
        // content view, and setContentView follows below.
        super.onCreate(savedInstanceState);

        // Replaces the whole set of display options with just the home icon and the title, so any
        // flag not listed here is cleared.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        new ActionBarStyler(this)
                .setTitle(getActionBar())
                .setTitleRes(getActionBar(), R.string.Settings);

        setContentView(R.layout.listview);

        // Every key looked up below must be defined in this XML, since findPreference returns null
        // for an unknown key and each result is used straight away.
        addPreferencesFromResource(R.xml.settings);

        /* Start User Manager Intent from preferences */
        findPreference("manageUsers").setIntent(new Intent().setClass(this, UserManager.class));

        /* Start Tag Manager Intent from preferences */
        findPreference("manageTags").setIntent(new Intent().setClass(this, TagManager.class));

        /* Wipe Data prompt dialog */
        findPreference("wipeData").setOnPreferenceClickListener(this);

        /* Wipe Backups prompt dialog */
        findPreference("wipeBackups").setOnPreferenceClickListener(this);

        /* Wipe Exports prompt dialog */
        findPreference("wipeExports").setOnPreferenceClickListener(this);

        // The cloud checkboxes share this activity's click handler with the wipe entries;
        // onPreferenceClick tells them apart by key.
        findPreference("connectGoogleDrive").setOnPreferenceClickListener(this);

        findPreference("connectDropbox").setOnPreferenceClickListener(this);

        /* OnPreferenceChange listener for max records input field */
        findPreference("maxRecords").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the edit and keeps the stored value; null, empty and
                // whitespace-only input such as "   " are refused, and anything else is accepted
                // as typed, without trimming.
                String maxLines = (String) newValue;
                return maxLines != null && maxLines.trim().length() != 0;
            }
        });

        // Opens the system details page for this app, where its permissions can be changed; the
        // data URI is "package:" followed by this app's package name.
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + this.getPackageName()));
        findPreference("appPermissions").setIntent(appSettingsIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read once so that every licence-dependent entry updated in this pass sees the same
        // state.
        boolean isRegistered = BloodPressureLog.isRegistered();
        String feature = getString(R.string.OnlyInPro);
        // Rows come back in ascending _id order, so the default-user list shows users in that
        // order; ids are kept as strings because list entry values are CharSequences.
        Cursor userRows = getContentResolver().query(LogProvider.userUri, new String[]{"_id", "name"}, null, null, "_id ASC");
        if (userRows != null && userRows.moveToFirst()) {

            // Each row's cursor position indexes both arrays, so a name and its id share an index;
            // with no rows or a null cursor, the list keeps whatever entries it already had.
            int rows = userRows.getCount();
            ListPreference selector = (ListPreference) findPreference("defaultUser");
            CharSequence[] displayedNames = new CharSequence[rows];
            CharSequence[] identifiers = new CharSequence[rows];
            while (!userRows.isAfterLast()) {
                int pos = userRows.getPosition();
                identifiers[pos] = userRows.getString(0);
                displayedNames[pos] = userRows.getString(1);
                userRows.moveToNext();
            }
            selector.setEntries(displayedNames);
            selector.setEntryValues(identifiers);
        }

        // Closed whenever the query returned a cursor, including an empty one.
        if (userRows != null) {
            userRows.close();
        }

        final Preference registerButton = findPreference("appRegister");
        Preference sensorManager = findPreference("sensorsManager");

        // Without a Bluetooth adapter the sensor entry is greyed out with a notice, whatever the
        // licence; with one, it opens SensorManager only when registered and otherwise shows the
        // pro-only note.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            sensorManager.setEnabled(false);
            sensorManager.setSelectable(false);
            sensorManager.setSummary(R.string.NoBT);
        } else {
            if (isRegistered) {
                sensorManager.setIntent(new Intent().setClass(this, SensorManager.class));
            } else {
                sensorManager.setSummary(feature);
            }
            sensorManager.setEnabled(isRegistered);
            sensorManager.setSelectable(isRegistered);
        }

        // A registered app gets the licence title and, further down, a disabled entry; an
        // unregistered one gets a click handler that sends the user to the registration page.
        if (isRegistered) {
            registerButton.setTitle(R.string.GotLicense);
        } else {
            registerButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    try {
                        /* Open the registration page */
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.RegisterURL))));
                        // The settings screen closes after launching the page; if no app can open
                        // the URL, the catch shows a toast instead and the screen stays open.
                        finish();
                    } catch (ActivityNotFoundException e) {
                        final Toast toast = Toaster.makeText(AppPreferences.this, getString(R.string.MarketMissing), Toast.LENGTH_LONG);
                        toast.show();
                    }

                    /* Our job is done here */
                    return false;
                }
            });
        }

        try {
            // The licence summary shows the installed version of com.cyvivio.bpllc. If that
            // package is absent, the exception is ignored and the summary is left as it was.
            String pkg = this.getPackageManager().getPackageInfo("com.cyvivio.bpllc", 0).versionName;
            registerButton.setSummary(getString(R.string.GotLicenseSummary) + ": " + pkg);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Disabled exactly when registered, so the click handler above can fire only in the
        // unregistered case.
        registerButton.setEnabled(!isRegistered);
        registerButton.setSelectable(!isRegistered);

        /* Defines preference screen that needs to be opened by default */
        Intent intent = this.getIntent();
        // Callers can open a nested screen directly by passing both extras; both keys must exist
        // here, and pref_screen must name a PreferenceScreen, because the lookups are cast and
        // used without checks.
        if (intent.hasExtra("pref_key") && intent.hasExtra("pref_screen")) {
            String screenKey = intent.getExtras().getString("pref_screen");
            String entryKey = intent.getExtras().getString("pref_key");
            PreferenceScreen ps = (PreferenceScreen) findPreference(screenKey);
            // The entry's order value is passed as the item position, acting as a tap that opens
            // the nested screen.
            ps.onItemClick(null, null, ps.findPreference(entryKey).getOrder(), 0);
        }

        // Dropbox is usable only with a licence; only in that case is the tick synced to the real
        // link state, otherwise the checkbox keeps its stored value.
        CheckBoxPreference dropbox = (CheckBoxPreference) this.findPreference("connectDropbox");
        dropbox.setEnabled(isRegistered);
        if (isRegistered) {
            dropbox.setChecked(DropboxPrefs.isLinked(this));
        }

        CheckBoxPreference googleDrive = (CheckBoxPreference) this.findPreference("connectGoogleDrive");
        // Only enabled or disabled here; unlike Dropbox, its checked state is not refreshed.
        googleDrive.setEnabled(isRegistered);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                // BloodPressureLog in this task, this screen included, instead of adding another
                // screen on top.
                Intent intent = new Intent(this, BloodPressureLog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Every path through this method returns false, leaving the click unconsumed.
        String key = preference.getKey();

        /* Wipe Data */
        if (key.equals("wipeData")) {

            /* Construct dialog */
            AlertDialog.Builder builder = DialogHelper.createDialog(this, DialogHelper.MSG_DEL_DATA);
            builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    /* Delete records from main table */
                    getContentResolver().delete(LogProvider.entryUri, "user=?", new String[]{String.valueOf(BPLApp.getCurrentUser().id)});
                    // Stats, tag mappings and tags of the same user are removed next; each delete
                    // reads the current user again, so all four target the user in effect when OK
                    // was pressed.
                    getContentResolver().delete(LogProvider.statsUri, "user=?", new String[]{String.valueOf(BPLApp.getCurrentUser().id)});
                    getContentResolver().delete(Uri.withAppendedPath(TagsProvider.tagMapBulkUri, String.valueOf(BPLApp.getCurrentUser().id)), null, null);
                    getContentResolver().delete(Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(BPLApp.getCurrentUser().id)), null, null);

                    Context ctx = getBaseContext();
                    int user = BPLApp.getCurrentUser().id;
                    /* Delete reminders from DB */
                    Uri meds = RemindersProvider.CONTENT_URI.buildUpon().appendPath(String.valueOf(user)).build();
                    // Only enabled reminders are fetched, and each one's alarm is cancelled before
                    // the rows are deleted, because the ids needed for cancelling come from those
                    // rows.
                    Cursor medsData = ctx.getContentResolver().query(meds, new String[]{"_id"}, "enabled=?", new String[]{"1"}, null);
                    if (medsData != null) {
                        if (medsData.moveToFirst()) {
                            do {
                                ReminderScheduler.cancel(ctx, medsData.getInt(0), user, false);
                                medsData.moveToNext();
                            } while (!medsData.isAfterLast());
                        }
                        medsData.close();
                        // All of this user's reminder rows, enabled or not, are deleted, but only
                        // when the query returned a cursor.
                        ctx.getContentResolver().delete(meds, null, null);
                    }

                    // Tells BPLApp that stored data changed, once all deletions are done.
                    BPLApp.dataChanged();

                    /* Notify the user */
                    Toaster.makeText(AppPreferences.this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
        } else if (key.equals("wipeBackups")) {
            AlertDialog.Builder builder = DialogHelper.createDialog(this, DialogHelper.MSG_DEL_BACKUPS);
            builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                // Runs only after OK; when external storage isn't mounted, nothing is deleted and
                // no message appears.
                public final void onClick(DialogInterface dialog, int which) {

                    /* Verify that external storage is available */
                    if (FileUtils.isExternalStorageMounted()) {

                        /* Does the directory exist? */
                        File backupDirectory = new File(AppPaths.PrefsTable.baseDir);
                        if (!backupDirectory.exists()) {
                            Toaster.makeText(AppPreferences.this, getString(R.string.NoBackupsFound), Toast.LENGTH_SHORT).show();
                        } else {

                            /* No backups? */
                            File[] backupFiles = backupDirectory.listFiles(new FilenameFilter() {
                                @Override
                                public final boolean accept(File dir, String filename) {
                                    // Only names like backup-<anything>.db are selected, so other
                                    // files in the directory stay; backup-1.db matches,
                                    // backup-1.db.tmp does not.
                                    return filename.startsWith("backup-") && filename.endsWith(".db");
                                }
                            });
                            if (backupFiles.length == 0) {
                                Toaster.makeText(AppPreferences.this, getString(R.string.NoBackupsFound), Toast.LENGTH_SHORT).show();
                            } else {
                                // All matching files go to one DeleteFilesTask as a single batch.
                                DeleteFilesTask task = new DeleteFilesTask(AppPreferences.this);
                                task.execute(backupFiles);
                            }
                        }
                    }
                }
            });
            builder.create().show();
        } else {

            // The click has already toggled the checkbox, so isChecked gives the new state: ticked
            // starts linking, unticked unlinks.
            if (key.equals("connectDropbox")) {
                CheckBoxPreference checkbox = (CheckBoxPreference) preference;
                if (checkbox.isChecked()) {
                    String myKey = DropboxPrefs.getAppSecret();

                    // The Dropbox auth screen starts only when AuthActivity.c returns true for
                    // this key; false is returned either way.
                    if (AuthActivity.c(this, myKey)) {
                        Intent i = AuthActivity.makeIntent(this, myKey, "www.dropbox.com", "1");
                        if (!(this instanceof Activity)) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        startActivity(i);
                    }
                    return false;
                } else {
                    // After unlinking, control falls through to the export check below, which does
                    // not match this key.
                    DropboxPrefs.unlinkAccount(this);
                }
            }

            if (key.equals("wipeExports")) {
                AlertDialog.Builder builder = DialogHelper.createDialog(this, DialogHelper.MSG_DEL_EXPORTS);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {

                        /* Verify that external storage is available */
                        if (FileUtils.isExternalStorageMounted()) {

                            /* Does the directory exist? */
                            File exportDirectory = new File(AppPaths.ExportLocation.baseDir);
                            if (!exportDirectory.exists()) {
                                Toaster.makeText(AppPreferences.this, getString(R.string.NoExportsFound), Toast.LENGTH_SHORT).show();
                            } else {

                                /* No exports? */
                                File[] exportFiles = exportDirectory.listFiles(new FilenameFilter() {
                                    @Override
                                    public final boolean accept(File dir, String filename) {
                                        // Any name starting with export- is selected, whatever its
                                        // extension, unlike the backup filter.
                                        return filename.startsWith("export-");
                                    }
                                });
                                if (exportFiles.length == 0) {
                                    Toaster.makeText(AppPreferences.this, getString(R.string.NoExportsFound), Toast.LENGTH_SHORT).show();
                                } else {
                                    DeleteFilesTask task = new DeleteFilesTask(AppPreferences.this);
                                    task.execute(exportFiles);
                                }
                            }
                        }
                    }
                });
                builder.create().show();
            }
        }
        return false;
    }
}

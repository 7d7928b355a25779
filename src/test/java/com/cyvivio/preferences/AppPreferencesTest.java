/*
 * Robolectric tests of the settings screen, opened from the home menu before each test. They check
 * that units and date format reach BPLApp, that the wipe entries clear the log, reminders and
 * alarms or only export or backup files, that an unregistered app keeps its pro entries off and
 * offers the buy link, and that maxRecords refuses a blank value. click finds an entry's row in
 * the root adapter and clicks it as a tap would, count reads a provider's row count, and files
 * makes the files the wipe tests expect to see removed or kept.
 */
package com.cyvivio.preferences;

import static com.cyvivio.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.reminders.ReminderScheduler;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private AppPreferences screen;
    private Context ctx;

    @Before
    public void openFromHome() throws Exception {
        screen = Screens.open(R.id.MenuSettings, AppPreferences.class);
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Clicks the entry as its row in the settings list is clicked. */
    private void click(String key) throws Exception {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compared by identity, since the root adapter's rows are the Preference objects
            // themselves.
            if (rows.getItem(i) == screen.findPreference(key)) {
                // Clicking through the PreferenceScreen runs the entry's click handling as a tap
                // would, then idle lets any dialog or started activity appear.
                root.onItemClick(screen.getListView(), null, i, 0);
                idle();
                return;
            }
        }
        // A key with no row in the list fails the test instead of passing silently.
        throw new IllegalArgumentException(key);
    }

    private int count(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static File[] files(String... names) throws Exception {
        // Marks external storage mounted, then makes empty files in AppPaths.appDir; createNewFile
        // leaves existing files alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(AppPaths.appDir);
        dir.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
            files[i].createNewFile();
        }
        return files;
    }

    @Test
    public void unitsAndDateFormatReachTheApp() throws Exception {
        // The click toggles the useMetric checkbox on; dateFormat is set on its ListPreference
        // directly.
        click("useMetric");
        ((ListPreference) screen.findPreference("dateFormat")).setValue("yyyy-MM-dd");
        assertTrue(BPLApp.isMetric());
        assertEquals("yyyy-MM-dd", BPLApp.getDateFormat());
    }

    @Test
    public void wipeDataEmptiesTheLogAndCancelsReminders() throws Exception {
        int user = BPLApp.getCurrentUser().id;
        Readings.add(user, System.currentTimeMillis(), 120, 80, null, null, 0, 0, null);
        Uri reminders = Readings.reminders();
        ReminderScheduler.schedule(ctx, Readings.reminder("Pills", 8, 0, 1, "DAY"), user, false);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // One alarm pending before the wipe, so the empty list afterwards shows the wipe cancelled
        // it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        click("wipeData");
        // Confirms the dialog the wipe entry opens.
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(LogProvider.entryUri));
        assertEquals(0, count(reminders));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void wipeExportsDeletesExportFilesOnly() throws Exception {
        File[] made = files("export-1_default.csv", "export-2_default.json", "backup-3_default.db");
        click("wipeExports");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        // Both export files, CSV and JSON, go; the backup database stays.
        assertEquals("[false, false, true]", Arrays.toString(new boolean[] {made[0].exists(), made[1].exists(), made[2].exists()}));
    }

    @Test
    public void wipeBackupsDeletesBackupDatabasesOnly() throws Exception {
        File[] made = files("backup-1_default.db", "backup-2_default.csv", "export-3_default.csv");
        click("wipeBackups");
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        // Only the backup .db goes: a backup-named CSV and an export stay, so both prefix and
        // extension count.
        assertEquals("[false, true, true]", Arrays.toString(new boolean[] {made[0].exists(), made[1].exists(), made[2].exists()}));
    }

    @Test
    public void unregisteredAppOffersTheBuyLinkAndKeepsProEntriesOff() throws Exception {
        // Dropbox, Google Drive and the sensors manager stay disabled without a licence.
        assertFalse(screen.findPreference("connectDropbox").isEnabled());
        assertFalse(screen.findPreference("connectGoogleDrive").isEnabled());
        assertFalse(screen.findPreference("sensorsManager").isEnabled());
        click("appRegister");
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(screen.getString(R.string.RegisterURL), buy.getDataString());
        // The settings screen finishes once the buy link is opened.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appPermissionsOpensTheAppsDetails() throws Exception {
        click("appPermissions");
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is addressed to this app through a package: URI.
        assertEquals("package:com.cyvivio.bplog", details.getDataString());
    }

    @Test
    public void maxRecordsRefusesABlankValue() {
        Preference maxRecords = screen.findPreference("maxRecords");
        // Calls the change listener directly: blank input is refused, so the stored value stays,
        // and a number is accepted.
        assertFalse(maxRecords.getOnPreferenceChangeListener().onPreferenceChange(maxRecords, "  "));
        assertTrue(maxRecords.getOnPreferenceChangeListener().onPreferenceChange(maxRecords, "50"));
    }
}

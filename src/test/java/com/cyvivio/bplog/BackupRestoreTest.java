/*
 * Tests backup and restore through the home screen's menu, running each test under Robolectric.
 * Each test seeds readings, tags and reminders with the shared helpers, writes a backup file and
 * changes or wipes the data. It then picks the file from the restore chooser and compares a text
 * snapshot of the log before and after. The snapshot from log() turns a user's entries and
 * reminders into one string, so a restore counts as right when the two strings match. Other tests
 * cover a backup setting of an unknown type and a file that is not a database.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.TagUtils;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Takes a backup through the menu and returns the file it wrote. The path is read back from
     * the success toast, which has the form "Done: <appDir>/backup-…".
     */
    private static File backup(BloodPressureLog home) throws Exception {
        File dir = new File(AppPaths.appDir);
        File[] before = dir.listFiles();
        Thread.sleep(1100); // file names carry the second
        Screens.menu(home, R.id.MenuBackup);
        assertTrue(Screens.toast(), Screens.toast().startsWith("Done: " + AppPaths.appDir + "/backup-"));
        // Cutting off the "Done: " prefix leaves the absolute path that the toast reported.
        return new File(Screens.toast().substring("Done: ".length()));
    }

    /** Deletes the current user's entries, tag mappings, tags and reminders, as the settings' wipe does. */
    private static void wipe(ContentResolver cr) {
        String uid = String.valueOf(BPLApp.getCurrentUser().id);
        cr.delete(LogProvider.entryUri, "user=?", new String[] {uid});
        // Tag mappings are deleted before the tags, so no mapping is left pointing at a removed
        // tag.
        cr.delete(Uri.withAppendedPath(TagsProvider.tagMapBulkUri, uid), "user=?", new String[] {uid});
        cr.delete(Uri.withAppendedPath(TagsProvider.tagsUri, uid), null, null);
        cr.delete(Uri.withAppendedPath(RemindersProvider.CONTENT_URI, uid), null, null);
    }

    /**
     * Builds a snapshot of one user's data. Entries come in ascending date order, each written as
     * its systolic value followed by its sorted tag set. Reminder texts follow in quotes, and the
     * result is trimmed. A user with nothing gives "", and two entries plus one reminder give e.g.
     * 120[walk] 125[] "Measure".
     */
    private static String log(ContentResolver cr, int user) {
        StringBuilder sb = new StringBuilder();
        Cursor c = cr.query(LogProvider.entryUri, new String[] {"_id", "systolic"}, "user=?", new String[] {String.valueOf(user)}, "date ASC");
        while (c.moveToNext()) {
            // The tags are copied into a TreeSet, which sorts them, so the snapshot does not
            // depend on the order the tag lookup returns.
            sb.append(c.getInt(1)).append(new java.util.TreeSet<>(TagUtils.getTags(org.robolectric.RuntimeEnvironment.getApplication(), c.getLong(0)))).append(' ');
        }
        c.close();
        Cursor r = cr.query(Uri.withAppendedPath(RemindersProvider.CONTENT_URI, String.valueOf(user)), new String[] {"text"}, null, null, null);
        while (r.moveToNext()) {
            sb.append('"').append(r.getString(0)).append("\" ");
        }
        r.close();
        return sb.toString().trim();
    }

    @Test
    public void backupThenWipeThenRestoreBringsBackTheUsersLogOnly() throws Exception {
        BloodPressureLog home = Screens.home();
        ContentResolver cr = home.getContentResolver();
        Readings.add(1700000000000L, 120, 80, 70, null, 0, 0, null, "walk");
        Readings.add(1700003600000L, 125, 82, 71, null, 0, 0, null);
        Readings.reminder("Measure", 8, 0, 1, "DAY");
        int bobId = Readings.user("Bob", null);
        BPLApp.loadUser(home, bobId);
        Readings.add(1700001000000L, 140, 90, 80, null, 0, 0, null, "coffee");
        Readings.reminder("Bob measure", 8, 0, 1, "DAY");
        // The backup is taken while user 0 is current. Bob's snapshot is taken under Bob so that a
        // later comparison can show his data was left alone.
        BPLApp.loadUser(home, 0);
        File file = backup(home);
        String mine = log(cr, 0);
        BPLApp.loadUser(home, bobId);
        String bobs = log(cr, bobId);
        BPLApp.loadUser(home, 0);
        assertEquals("120[walk] 125[] \"Measure\"", mine);

        // Only user 0's rows go, so after the restore Bob's log must still equal his earlier
        // snapshot and must not gain copies.
        wipe(cr);
        assertEquals("", log(cr, 0));
        Screens.menu(home, R.id.MenuRestore);
        Screens.choose(file.getName());

        assertEquals("Done", Screens.toast());
        assertEquals(mine, log(cr, 0));
        BPLApp.loadUser(home, bobId);
        assertEquals(bobs, log(cr, bobId));
        // The restored reminder must schedule an alarm again, not only come back as a row.
        assertNotNull(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void anotherUsersBackupIsRestoredIntoTheCurrentUserAfterConfirming() throws Exception {
        BloodPressureLog home = Screens.home();
        ContentResolver cr = home.getContentResolver();
        Readings.add(1700000000000L, 120, 80, 70, null, 0, 0, null, "walk");
        Readings.add(1700003600000L, 125, 82, 71, null, 0, 0, null, "tea");
        Readings.reminder("Measure", 8, 0, 1, "DAY");
        // The file holds only user 0's data, because Bob does not exist yet when it is written.
        File file = backup(home);
        String mine = log(cr, 0);
        int bobId = Readings.user("Bob", null);
        BPLApp.loadUser(home, bobId);
        Readings.add(1700001000000L, 140, 90, 80, null, 0, 0, null, "coffee");
        Readings.reminder("Bob measure", 8, 0, 1, "DAY");

        Screens.menu(home, R.id.MenuRestore);
        Screens.choose(file.getName());
        // The backup belongs to another user, so the restore asks for confirmation first and the
        // positive button accepts.
        Screens.button(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Done", Screens.toast());
        // The restored entries merge into Bob's log by date: 120 at 1700000000000, Bob's own 140
        // at 1700001000000, then 125 at 1700003600000. His reminder comes before the restored one.
        assertEquals("120[walk] 140[coffee] 125[tea] \"Bob measure\" \"Measure\"", log(cr, bobId));
        BPLApp.loadUser(home, 0);
        // User 0's own data stays exactly as it was backed up.
        assertEquals(mine, log(cr, 0));
    }

    /**
     * The test adds a row to the backup's prefs table with a type number the app does not write.
     * It then checks that the restore still succeeds and the reading comes back.
     */
    @Test(timeout = 120000)
    public void aBackupSettingOfAnotherTypeIsSkipped() throws Exception {
        BloodPressureLog home = Screens.home();
        Readings.add(1700000000000L, 120, 80, 70, null, 0, 0, null);
        File file = backup(home);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO prefs(type, key, value) VALUES (3, 'chartScale', '1.5')"); // a float, a type this version does not write
        db.close();
        wipe(home.getContentResolver());

        Screens.menu(home, R.id.MenuRestore);
        Screens.choose(file.getName());
        assertEquals("Done", Screens.toast());
        assertEquals("120[]", log(home.getContentResolver(), 0));
    }

    /**
     * The file name has the backup prefix, so the chooser offers it, but its content is plain
     * text. The restore must then report the generic failure toast instead of crashing.
     */
    @Test
    public void aFileThatIsNoBackupGivesTheReadErrorMessage() throws Exception {
        BloodPressureLog home = Screens.home();
        new File(AppPaths.appDir).mkdirs();
        try (FileWriter w = new FileWriter(new File(AppPaths.appDir, "backup-notes.db"))) {
            w.write("not a database\n");
        }
        Screens.menu(home, R.id.MenuRestore);
        Screens.choose("backup-notes.db");
        assertEquals("Operation failed", Screens.toast());
    }
}

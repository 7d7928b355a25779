package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.TagUtils;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @After
    public void reset() throws Exception {
        DataHost.reset();
    }

    private static void remind(Context c, String text) {
        ContentValues v = new ContentValues();
        String uid = String.valueOf(BPLApp.getCurrentUser().id);
        v.put("user", uid);
        v.put("text", text);
        v.put("hour", 8);
        v.put("minute", 0);
        v.put("interval", 1);
        v.put("interval_type", "DAY");
        c.getContentResolver().insert(Uri.withAppendedPath(RemindersProvider.CONTENT_URI, uid), v);
    }

    private static File backup(BloodPressureLog home) throws Exception {
        File dir = new File(AppPaths.appDir);
        File[] before = dir.listFiles();
        Thread.sleep(1100); // file names carry the second
        DataHost.menu(home, R.id.MenuBackup);
        assertTrue(DataHost.toast(), DataHost.toast().startsWith("Done: " + AppPaths.appDir + "/backup-"));
        return new File(DataHost.toast().substring("Done: ".length()));
    }

    private static int bob(BloodPressureLog home) {
        ContentValues bob = new ContentValues();
        bob.put("name", "Bob");
        return Integer.parseInt(home.getContentResolver().insert(LogProvider.userUri, bob).getLastPathSegment());
    }

    /** Deletes the current user's entries, tag mappings, tags and reminders, as the settings' wipe does. */
    private static void wipe(ContentResolver cr) {
        String uid = String.valueOf(BPLApp.getCurrentUser().id);
        cr.delete(LogProvider.entryUri, "user=?", new String[] {uid});
        cr.delete(Uri.withAppendedPath(TagsProvider.tagMapBulkUri, uid), "user=?", new String[] {uid});
        cr.delete(Uri.withAppendedPath(TagsProvider.tagsUri, uid), null, null);
        cr.delete(Uri.withAppendedPath(RemindersProvider.CONTENT_URI, uid), null, null);
    }

    private static String log(ContentResolver cr, int user) {
        StringBuilder sb = new StringBuilder();
        Cursor c = cr.query(LogProvider.entryUri, new String[] {"_id", "systolic"}, "user=?", new String[] {String.valueOf(user)}, "date ASC");
        while (c.moveToNext()) {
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
        BloodPressureLog home = DataHost.home();
        ContentResolver cr = home.getContentResolver();
        DataHost.add(1700000000000L, 120, 80, 70, null, 0, 0, null, "walk");
        DataHost.add(1700003600000L, 125, 82, 71, null, 0, 0, null);
        remind(home, "Measure");
        int bobId = bob(home);
        BPLApp.loadUser(home, bobId);
        DataHost.add(1700001000000L, 140, 90, 80, null, 0, 0, null, "coffee");
        remind(home, "Bob measure");
        BPLApp.loadUser(home, 0);
        File file = backup(home);
        String mine = log(cr, 0);
        BPLApp.loadUser(home, bobId);
        String bobs = log(cr, bobId);
        BPLApp.loadUser(home, 0);
        assertEquals("120[walk] 125[] \"Measure\"", mine);

        wipe(cr);
        assertEquals("", log(cr, 0));
        DataHost.menu(home, R.id.MenuRestore);
        DataHost.choose(file.getName());

        assertEquals("Done", DataHost.toast());
        assertEquals(mine, log(cr, 0));
        BPLApp.loadUser(home, bobId);
        assertEquals(bobs, log(cr, bobId));
        assertNotNull(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void anotherUsersBackupIsRestoredIntoTheCurrentUserAfterConfirming() throws Exception {
        BloodPressureLog home = DataHost.home();
        ContentResolver cr = home.getContentResolver();
        DataHost.add(1700000000000L, 120, 80, 70, null, 0, 0, null, "walk");
        DataHost.add(1700003600000L, 125, 82, 71, null, 0, 0, null, "tea");
        remind(home, "Measure");
        File file = backup(home);
        String mine = log(cr, 0);
        int bobId = bob(home);
        BPLApp.loadUser(home, bobId);
        DataHost.add(1700001000000L, 140, 90, 80, null, 0, 0, null, "coffee");
        remind(home, "Bob measure");

        DataHost.menu(home, R.id.MenuRestore);
        DataHost.choose(file.getName());
        DataHost.button(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Done", DataHost.toast());
        assertEquals("120[walk] 140[coffee] 125[tea] \"Bob measure\" \"Measure\"", log(cr, bobId));
        BPLApp.loadUser(home, 0);
        assertEquals(mine, log(cr, 0));
    }

    @Test
    public void aFileThatIsNoBackupGivesTheReadErrorMessage() throws Exception {
        BloodPressureLog home = DataHost.home();
        new File(AppPaths.appDir).mkdirs();
        try (FileWriter w = new FileWriter(new File(AppPaths.appDir, "backup-notes.db"))) {
            w.write("not a database\n");
        }
        DataHost.menu(home, R.id.MenuRestore);
        DataHost.choose("backup-notes.db");
        assertEquals("Operation failed", DataHost.toast());
    }
}

/*
 * Robolectric tests of the Google Drive activities that create the backup folder, upload a file,
 * upload through the creator screen and download through the picker. Each is checked by its result
 * code and by the files left in the local drive directory. run builds an activity and pumps the
 * main looper until it finishes; drivesScreen sends the request an activity last made and builds
 * the LocalDriveActivity it starts, whose result the test then hands back through
 * onActivityResult. Tests that start from the home screen pass each started activity's result back
 * with receiveResult, in the order home starts its steps.
 */
package com.cyvivio.googledrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.TestHost;
import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;
import com.google.android.gms.drive.LocalDriveActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * Result extra under which the folder activity returns the folder's id as a Parcelable.
     */
    private static final String FOLDER = "com.cyvivio.bplog.folderDriveId";
    /**
     * Local directory that holds the Drive content in these tests: files put here are what the
     * picker lists, uploads land here, and app folders sit under its .appdata.
     */
    private final File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive");

    /**
     * Writes text as UTF-8 to dir/name, creating any missing parents and overwriting an existing
     * file, and returns the file.
     */
    private static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Runs the activity until it finishes (its Drive callbacks come through the main looper). */
    private static <T extends Activity> T run(Class<T> cls, Intent intent) throws Exception {
        return finish(Robolectric.buildActivity(cls, intent).setup().get());
    }

    private static <T extends Activity> T finish(T activity) throws Exception {
        // Pumps the main looper at most 500 times with a 10 ms sleep between, about five seconds;
        // an activity that never finishes is returned unfinished.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** Opens the stand-in's picker or creator that the activity launched and returns its result. */
    private static Activity drivesScreen(Activity activity) {
        // Sending the last IntentSender request launches its intent, which the next line takes
        // from the application's queue of started activities.
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(LocalDriveActivity.class, intent).setup().get();
    }

    @Test
    public void backupFolderIsCreatedOnceAndFoundAgain() throws Exception {
        // Both runs use the same drive directory, so the second must find the folder the first
        // made.
        Activity first = run(CreateBackupFolderActivity.class, new Intent());
        Activity second = run(CreateBackupFolderActivity.class, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        Parcelable id = shadowOf(first).getResultIntent().getParcelableExtra(FOLDER);
        assertEquals(id, shadowOf(second).getResultIntent().getParcelableExtra(FOLDER));
        // Exactly one non-hidden folder under .appdata shows the second run made none.
        assertEquals(1, new File(drive, ".appdata").list((d, n) -> !n.startsWith(".")).length);
    }

    @Test
    public void homeUploadsADriveBackupIntoTheUsersFolder() throws Exception {
        BloodPressureLog home = Screens.home();
        File backup = file(new File(AppPaths.appDir), "backup-4.db", "backup of the log");
        // The bundle the home screen gets after a backup: origin Drive, result code -1, which is
        // Activity.RESULT_OK, and the backup's path.
        Bundle result = new Bundle();
        result.putSerializable("actionOrigin", AppPaths.CloudAction.GOOGLE_DRIVE_BACKUP);
        result.putInt("resultCode", -1);
        result.putString("filePath", backup.getPath());
        home.onResult(result);
        // The home screen starts the folder activity first and the upload on its result; each step
        // is checked by class, run to its end and its result passed back, which is what starts the
        // next.
        for (Class<? extends Activity> step : java.util.Arrays.asList(CreateBackupFolderActivity.class, FileUploadActivity.class)) {
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(step.getName(), started.intent.getComponent().getClassName());
            Activity done = run(step, started.intent);
            shadowOf(home).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        File[] folders = new File(drive, ".appdata").listFiles((d, n) -> !n.startsWith("."));
        assertEquals("backup of the log", new String(Files.readAllBytes(new File(folders[0], "backup-4.db").toPath()), "UTF-8"));
    }

    /** The connectGoogleDrive setting on, as only a licensed app can turn it on in the settings. */
    private static void driveOn(BloodPressureLog home) {
        // commit writes synchronously, so the setting holds before the next menu action.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("connectGoogleDrive", true).commit();
    }

    @Test
    public void homeExportsThroughTheCreatorUnderThePickedName() throws Exception {
        BloodPressureLog home = Screens.home();
        driveOn(home);
        Readings.add(1700000000000L, 120, 80, 70, null, 0, 0, null);
        Screens.menu(home, R.id.MenuExport);
        Screens.choose("CSV");
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FileUploadWithCreatorActivity.class.getName(), started.intent.getComponent().getClassName());
        FileUploadWithCreatorActivity upload = Robolectric.buildActivity(FileUploadWithCreatorActivity.class, started.intent).setup().get();
        Activity creator = drivesScreen(upload);
        // Hands the creator's result to the upload under request code 2093832, as the upload
        // receives it from the creator.
        upload.onActivityResult(2093832, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        shadowOf(home).receiveResult(started.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertEquals("Done", Screens.toast());
        File export = new File(started.intent.getStringExtra("filePath"));
        // The Drive copy, at the top of the drive directory under the export's own name, must
        // match the local export byte for byte.
        assertArrayEquals(Files.readAllBytes(export.toPath()), Files.readAllBytes(new File(drive, export.getName()).toPath()));
    }

    @Test
    public void homeRestoresTheBackupPickedOnDriveOpeningThePickerOnce() throws Exception {
        BloodPressureLog home = Screens.home();
        Readings.add(1700000000000L, 120, 80, 70, null, 0, 0, null);
        Screens.menu(home, R.id.MenuBackup);
        // The backup menu toasts "Done: " and the backup's path; dropping the prefix gives the
        // file.
        File backup = new File(Screens.toast().substring("Done: ".length()));
        Files.copy(backup.toPath(), file(drive, backup.getName(), "").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With the log emptied, the reading can come back only from the restored backup.
        home.getContentResolver().delete(LogProvider.entryUri, null, null);
        driveOn(home);
        Screens.menu(home, R.id.MenuRestore);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<FileDownloadWithSelectorActivity> download = Robolectric.buildActivity(FileDownloadWithSelectorActivity.class, started.intent).setup();
        // Kept so the check after restart can show that reconnecting did not open the picker
        // again.
        ShadowActivity.IntentSenderRequest opened = shadowOf(download.get()).getLastIntentSenderRequest();
        Activity picker = drivesScreen(download.get());
        shadowOf(((LocalDriveActivity) picker).getListView()).performItemClick(0);
        // back from the picker: onStart connects again before the picker's result arrives
        download.pause().stop().restart();
        // The picker's result arrives between restart and resume, the order Android uses when
        // returning to an activity.
        download.get().onActivityResult(2093833, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        download.resume();
        assertSame(opened, shadowOf(download.get()).getLastIntentSenderRequest());
        finish(download.get());
        shadowOf(home).receiveResult(started.intent, shadowOf(download.get()).getResultCode(), shadowOf(download.get()).getResultIntent());
        // Lets the home screen's restore finish before the log is read.
        TestHost.idle();
        Cursor c = home.getContentResolver().query(LogProvider.entryUri, new String[] {"systolic"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(120, c.getInt(0));
        c.close();
    }

    @Test
    public void uploadWithoutFilePathGivesMinus4() {
        // Only create() is run: with no filePath extra the result is -4 and the activity finishes
        // during creation.
        Activity upload = Robolectric.buildActivity(FileUploadActivity.class, new Intent()).create().get();
        assertEquals(-4, shadowOf(upload).getResultCode());
        assertTrue(upload.isFinishing());
    }

    @Test
    public void creatorUploadWithoutNewContentsGivesMinus3() throws Exception {
        // Drive's new contents go under .tmp, which a plain file there keeps from being made
        file(drive, ".tmp", "x");
        // The export itself is valid and in the app folder, so the -3 comes from the blocked new
        // contents.
        File export = file(new File(AppPaths.appDir), "export.csv", "a,b");
        Activity upload = run(FileUploadWithCreatorActivity.class, new Intent().putExtra("filePath", export.getPath()));
        assertEquals(-3, shadowOf(upload).getResultCode());
        assertTrue(upload.isFinishing());
    }

    @Test
    public void uploadOfAFileOutsideTheAppFolderGivesMinus3() throws Exception {
        // The app's files directory lies outside AppPaths.appDir, so the upload refuses this file
        // with -3.
        File outside = file(RuntimeEnvironment.getApplication().getFilesDir(), "secret.db", "x");
        Activity upload = run(FileUploadActivity.class, new Intent().putExtra("filePath", outside.getPath()));
        assertEquals(-3, shadowOf(upload).getResultCode());
    }

    @Test
    public void downloadToAPathOutsideTheAppFolderGivesMinus4() throws Exception {
        file(drive, "backup-3.db", "x");
        // The target path climbs out of /tmp to /etc, outside the app folder; the refusal with -4
        // comes after a file is picked.
        FileDownloadWithSelectorActivity download = Robolectric.buildActivity(FileDownloadWithSelectorActivity.class,
                new Intent().putExtra("filePath", "/tmp/../etc/restore.db")).setup().get();
        Activity picker = drivesScreen(download);
        shadowOf(((LocalDriveActivity) picker).getListView()).performItemClick(0);
        download.onActivityResult(2093833, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(-4, shadowOf(finish(download)).getResultCode());
    }

    @Test
    public void cancelledPickerIsPassedBack() throws Exception {
        FileDownloadWithSelectorActivity download = Robolectric.buildActivity(FileDownloadWithSelectorActivity.class,
                new Intent().putExtra("filePath", new File(AppPaths.appDir, "r.db").getPath())).setup().get();
        // A cancelled picker gives no data; the download passes the cancel on and finishes.
        download.onActivityResult(2093833, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
        assertTrue(download.isFinishing());
    }

    @Test
    public void unreachableDriveShowsTheErrorDialogAndCancelling() throws Exception {
        // A plain file, so no folder can be made beneath it.
        File blocker = file(RuntimeEnvironment.getApplication().getFilesDir(), "not-a-folder", "x");
        // Points the Drive root below that file, leaving Drive unreachable for this test.
        System.setProperty("gms.drive.root", new File(blocker, "drive").getPath());
        try {
            Activity upload = Robolectric.buildActivity(FileUploadActivity.class,
                    new Intent().putExtra("filePath", new File(AppPaths.appDir, "b.db").getPath())).setup().get();
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
            assertTrue(upload.isFinishing());
        } finally {
            // Cleared in finally so later tests use the default root even when an assertion fails.
            System.clearProperty("gms.drive.root");
        }
    }
}

package com.cyvivio.googledrive;

import android.content.Intent;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.b_2;
import com.google.android.gms.drive.d_2;
import com.google.android.gms.drive.f;
import com.google.android.gms.drive.l;
import com.cyvivio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies the local file into new Drive contents on its own thread, then creates the Drive file
 * from those contents.
 */
final class UploadThread extends Thread {

    final DriveContentsCallback callback;
    final d_2 driveContents;

    UploadThread(DriveContentsCallback callback, d_2 driveContents) {
        this.callback = callback;
        this.driveContents = driveContents;
    }

    @Override
    public final void run() {
        try {
            Intent intent = callback.activity.getIntent();
            f folder;
            // A folder id passed by the caller, such as the one returned by
            // CreateBackupFolderActivity, selects the target folder. Without it, the folder comes
            // from the client alone.
            if (intent.hasExtra("com.cyvivio.bplog.folderDriveId")) {
                DriveId folderId = (DriveId) intent.getExtras().getParcelable("com.cyvivio.bplog.folderDriveId");
                folder = b_2.bcV.b(callback.activity.apiClient, folderId);
            } else {
                folder = b_2.bcV.b(callback.activity.apiClient);
            }

            File fileFromIntent = FileUtils.fileFromIntent(callback.activity.getIntent());

            FileInputStream inputStream = new FileInputStream(fileFromIntent);
            FileOutputStream outputStream = (FileOutputStream) driveContents.getOutputStream();

            FileUtils.transferFile(inputStream, outputStream);

            outputStream.close();
            inputStream.close();

            l changeSet = new l.a_2().bg(fileFromIntent.getName())
                    .bf(FileUtils.getMimeType(fileFromIntent))
                    .be("Blood Pressure Log File")
                    .ww();
            // The completion goes to the activity's fileUploadedCallback, which sets the result
            // and finishes.
            folder.a(callback.activity.apiClient, changeSet, driveContents).setResultCallback(this.callback.activity.fileUploadedCallback);
        } catch (IOException | SecurityException e) {
            // Read or write failures end with -3, the same code used when Drive reports a failure.
            callback.activity.setResult(-3);
            callback.activity.finish();
        }
    }
}

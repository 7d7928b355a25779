/*
 * Does the blocking part of FileUploadActivity's upload off the callback thread. It picks the
 * target folder, copies the local file into the supplied new Drive contents, and asks Drive to
 * create the file with title, MIME type and a fixed description. The outcome arrives through the
 * activity's fileUploadedCallback. An IOException or SecurityException while copying finishes the
 * activity with -3 instead.
 */
package com.cyvivio.googledrive;

import android.content.Intent;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.cyvivio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class UploadThread extends Thread {

    final DriveContentsCallback callback;
    final DriveContents driveContents;

    UploadThread(DriveContentsCallback callback, DriveContents driveContents) {
        this.callback = callback;
        this.driveContents = driveContents;
    }

    @Override
    public final void run() {
        try {
            Intent intent = callback.activity.getIntent();
            DriveFolder folder;
            // A folder id under "com.cyvivio.bplog.folderDriveId", as returned by
            // CreateBackupFolderActivity, puts the file in that folder; without it the file goes
            // to the Drive root.
            if (intent.hasExtra("com.cyvivio.bplog.folderDriveId")) {
                DriveId folderId = (DriveId) intent.getExtras().getParcelable("com.cyvivio.bplog.folderDriveId");
                folder = Drive.DriveApi.getFolder(callback.activity.apiClient, folderId);
            } else {
                folder = Drive.DriveApi.getRootFolder(callback.activity.apiClient);
            }

            File fileFromIntent = FileUtils.fileFromIntent(callback.activity.getIntent());

            FileInputStream inputStream = new FileInputStream(fileFromIntent);
            FileOutputStream outputStream = (FileOutputStream) driveContents.getOutputStream();

            FileUtils.transferFile(inputStream, outputStream);

            outputStream.close();
            inputStream.close();

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(fileFromIntent.getName())
                    .setMimeType(FileUtils.getMimeType(fileFromIntent))
                    .setDescription("Blood Pressure Log File")
                    .build();
            // createFile takes the contents filled above; the thread ends once the callback is
            // registered, without waiting for the result.
            folder.createFile(callback.activity.apiClient, changeSet, driveContents).setResultCallback(this.callback.activity.fileUploadedCallback);
        } catch (IOException | SecurityException e) {
            callback.activity.setResult(-3);
            callback.activity.finish();
        }
    }
}

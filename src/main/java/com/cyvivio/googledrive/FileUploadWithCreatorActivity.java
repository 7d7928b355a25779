/*
 * Uploads the local file named in the intent's "filePath" extra through the Drive create-file
 * screen, where the user picks the destination and name. After the first connection it requests
 * new Drive contents and copies the file into them. It then builds the creator with title, MIME
 * type and description and starts it under request code 2093832. The creator's result maps to
 * RESULT_OK with its data, to RESULT_CANCELED, or to -2. Failures before the creator opens finish
 * with -3, and a missing path extra finishes with -4.
 */
package com.cyvivio.googledrive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.CreateFileActivityBuilder;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.internal.by;
import com.cyvivio.bplog.R;
import com.cyvivio.util.FileUtils;
import com.cyvivio.util.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUploadWithCreatorActivity extends GoogleDriveActivity {

    /**
     * Guards against starting a second upload when the client reconnects after the creator screen
     * returns.
     */
    private boolean uploadStarted = false;
    private final ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new ResultCallback() {

        @Override
        public final void onResult(Result result) {
            DriveApi.DriveContentsResult contentsResult = (DriveApi.DriveContentsResult) result;
            // Without new contents there is nothing to fill, so this also ends with -3.
            if (!contentsResult.getStatus().isSuccess()) {
                setResult(-3);
                finish();
                return;
            }
            // The file is copied into the contents before the creator opens, so the creator
            // receives data ready to save.
            File sourceFile = FileUtils.fileFromIntent(getIntent());
            final DriveContents contents = contentsResult.getDriveContents();
            try {
                FileInputStream inputStream = new FileInputStream(sourceFile);
                FileOutputStream fileOutputStream = (FileOutputStream) contents.getOutputStream();

                FileUtils.transferFile(inputStream, fileOutputStream);

                inputStream.close();
                fileOutputStream.close();

            } catch (IOException e) {
                // A read or write failure ends the activity before any creator is shown.
                setResult(-3);
                finish();
                return;
            }

            // Title and MIME type come from the local file, so the suggested name matches the file
            // on disk.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(sourceFile.getName())
                    .setMimeType(FileUtils.getMimeType(sourceFile))
                    .setDescription("Blood Pressure Log File")
                    .build();
            final IntentSender currentIntentSender;
            CreateFileActivityBuilder fileBuilder = Drive.DriveApi.newCreateFileActivityBuilder();
            fileBuilder.bcL.setInitialMetadata(changeSet);

            /* attach the initial contents to the file creator */
            if (contents != null) {
                // Each rejected case throws IllegalArgumentException from inside this callback
                // instead of setting a result code.
                if (!(contents instanceof by)) {
                    throw new IllegalArgumentException("Only DriveContents obtained from the Drive API are accepted.");
                }
                if (contents.getDriveId() != null) {
                    throw new IllegalArgumentException("Only DriveContents obtained through DriveApi.newDriveContents are accepted for file creation.");
                }
                if (contents.ws()) {
                    throw new IllegalArgumentException("DriveContents are already closed.");
                }
                fileBuilder.bcL.cB(contents.wq().bfk);
                fileBuilder.bcM = contents;
            } else {
                fileBuilder.bcL.cB(1);
            }
            fileBuilder.bcN = true;

            String title = getString(R.string.app_long_name);
            fileBuilder.bcL.bdv = Preconditions.checkNotEmpty(title);

            GoogleApiClient client = apiClient;
            Preconditions.checkNotNull(fileBuilder.bcN,
                    "Must call setInitialDriveContents to CreateFileActivityBuilder.");
            // The client must still be connected at this point, otherwise checkState throws.
            Preconditions.checkState(client.isConnected(), "Client must be connected");
            if (fileBuilder.bcM != null) {
                fileBuilder.bcM.wr();
            }

            currentIntentSender = fileBuilder.bcL.build(client);

            try {
                // The creator's answer comes back to onActivityResult under this same request
                // code.
                startIntentSenderForResult(currentIntentSender, 2093832, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Code -2 also marks an unexpected creator result, so the caller cannot tell the
                // two apart.
                setResult(-2);
                finish();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra("filePath")) {
            setResult(-4);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            /* result of the file creator */
            case 2093832:
                // Success also requires "response_drive_id" in the data; RESULT_OK without it is
                // reported as -2, like any other outcome that is not a cancel.
                if (responseCode == RESULT_OK && data.hasExtra("response_drive_id")) {
                    setResult(Activity.RESULT_OK, data);
                } else if (responseCode == Activity.RESULT_CANCELED) {
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    setResult(-2);
                }

                finish();
                break;
            default:
                // Other request codes, such as the connection-resolution code, are passed up to
                // GoogleDriveActivity.
                super.onActivityResult(requestCode, responseCode, data);
                break;
        }
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        if (!uploadStarted) {
            // Set before any work, so a later onConnected, for example after returning from the
            // creator, starts nothing.
            uploadStarted = true;

            new NotificationHelper(getBaseContext(), getString(R.string.Upload) + ": " + getString(R.string.PleaseWait),
                    android.R.drawable.stat_sys_upload).show();

            new Thread() {

                @Override
                public void run() {
                    Drive.DriveApi.newDriveContents(apiClient).setResultCallback(contentsCallback);
                }
            }.run();
        }

    }

}

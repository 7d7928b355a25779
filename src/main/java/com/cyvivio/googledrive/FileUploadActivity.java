/*
 * Uploads the local file named in the starting intent's "filePath" extra to Drive without user
 * interaction. Once connected it requests new Drive contents; DriveContentsCallback and
 * UploadThread fill them and create the file. fileUploadedCallback then finishes with RESULT_OK
 * and the original intent, or with -3 on failure. A missing "filePath" extra finishes the activity
 * with -4.
 */
package com.cyvivio.googledrive;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;

public class FileUploadActivity extends GoogleDriveActivity {

    /**
     * Package-private so that UploadThread can attach it to the createFile result.
     */
    final ResultCallback<DriveFolder.DriveFileResult> fileUploadedCallback = new ResultCallback() {

        @Override
        public final void onResult(Result result) {
            DriveFolder.DriveFileResult fileResult = (DriveFolder.DriveFileResult) result;
            new StringBuilder("[drive] Got file result. Success = ").append(String.valueOf(fileResult.getStatus().isSuccess()));
            if (!fileResult.getStatus().isSuccess()) {
                setResult(-3);
            } else {
                setResult(Activity.RESULT_OK, getIntent());
            }

            finish();
        }
    };

    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new DriveContentsCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().hasExtra("filePath")) {
            setResult(-4);
            finish();
        }

        new StringBuilder("[drive] onCreate in ").append(getLocalClassName());
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        Drive.DriveApi.newDriveContents(apiClient).setResultCallback(driveContentsCallback);
        new StringBuilder("[drive] onConnected in ").append(getLocalClassName());
    }

}

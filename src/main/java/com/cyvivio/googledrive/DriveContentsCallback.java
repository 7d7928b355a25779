/*
 * Receives the result of requesting new Drive contents for a FileUploadActivity. On success it
 * hands the contents to an UploadThread, which fills them and creates the file on Drive; on
 * failure the activity finishes with result code -3.
 */
package com.cyvivio.googledrive;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;

final class DriveContentsCallback implements ResultCallback {

    /**
     * Back-reference through which UploadThread reaches the activity's intent, client and upload
     * callback.
     */
    final FileUploadActivity activity;

    DriveContentsCallback(FileUploadActivity client) {
        activity = client;
    }

    @Override
    public final void onResult(Result result) {
        DriveApi.DriveContentsResult driveResult = (DriveApi.DriveContentsResult) result;
        new StringBuilder("[drive] Got drive result. Success = ").append(String.valueOf(driveResult.getStatus().isSuccess()));
        if (!driveResult.getStatus().isSuccess()) {
            activity.setResult(-3);
            activity.finish();
            return;
        }
        DriveContents driveContents = driveResult.getDriveContents();

        (new UploadThread(this, driveContents)).start();
    }
}

/*
 * Lets the user pick a Drive file in the Drive open-file picker and copies its contents to the
 * local file named by this activity's own intent. On connect the picker is launched under request
 * code 2093833. Its result either starts a DownloadTask with the chosen DriveId or goes straight
 * back to the caller. DownloadTask connects its own client in the background and shows progress in
 * a notification. It finishes the activity with RESULT_OK and the original intent, or with -4 on
 * any failure.
 */
package com.cyvivio.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.cyvivio.bplog.R;
import com.cyvivio.util.FileUtils;
import com.cyvivio.util.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadWithSelectorActivity extends GoogleDriveActivity {

    /**
     * Set when the picker's result arrives, so the onConnected that follows a reconnect does not
     * open the picker a second time.
     */
    private boolean selectorLaunched = false;

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        switch (request) {
            /* result of the file selector */
            case 2093833:
                selectorLaunched = true;
                if (response == RESULT_OK) {
                    // The picker returns the chosen file's id under "response_drive_id"; the
                    // serial executor runs this task after any others queued on it.
                    DriveId fileId = (DriveId) data.getParcelableExtra("response_drive_id");
                    (new DownloadTask(getBaseContext())).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fileId);
                } else {
                    // A cancel or error from the picker is forwarded unchanged, including its
                    // data.
                    setResult(response, data);
                    finish();
                }
                break;
        }
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        if (!selectorLaunched) {
            try {
                OpenFileActivityBuilder openFileBuilder = Drive.DriveApi.newOpenFileActivityBuilder();
                openFileBuilder.bdv = Preconditions.checkNotEmpty(getString(R.string.app_long_name));

                startIntentSenderForResult(openFileBuilder.build(apiClient), 2093833, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e1) {
                // If the picker cannot be started, the caller sees RESULT_CANCELED rather than an
                // error code.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Asynchronous task for downloading the selected file
     */
    private final class DownloadTask extends ConnectedAsyncTask<DriveId, Void, Boolean> {

        /**
         * Created in onPreExecute on the UI thread and updated in onPostExecute, so it exists for
         * both.
         */
        NotificationHelper progressNotification;

        public DownloadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            progressNotification = new NotificationHelper(getBaseContext(), getString(R.string.ReceivingData),
                    android.R.drawable.stat_sys_download);
            progressNotification.show();
        }

        /**
         * Uses only the first DriveId, and the destination comes from this activity's intent.
         * Returns false when the contents cannot be opened or an IOException or SecurityException
         * occurs. Returns true once the bytes are copied and the contents discarded.
         */
        private Boolean downloadFile(DriveId... fileId) {
            try {
                // Inside the task, apiClient is ConnectedAsyncTask's own client, not the
                // activity's; await blocks only this background thread, which runInBackground
                // reaches only while that client is connected.
                DriveApi.DriveContentsResult contentsResult = Drive.DriveApi.getFile(apiClient, fileId[0])
                        .e(apiClient).await();
                if (!contentsResult.getStatus().isSuccess()) {
                    return false;
                }

                DriveContents contents = contentsResult.getDriveContents();

                FileInputStream in = (FileInputStream) contents.getInputStream();
                File outFile = FileUtils.fileFromIntent(getIntent());
                FileOutputStream out = new FileOutputStream(outFile);

                FileUtils.transferFile(in, out);
                out.close();
                in.close();

                contents.discard(apiClient);

                return true;
            } catch (IOException | SecurityException e) {
                return false;
            }
        }

        @Override
        protected Boolean runInBackground(DriveId... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null result comes from ConnectedAsyncTask when it could not connect or was
            // interrupted, so it counts as a failure just like false.
            if (success == null || !success) {
                progressNotification.updateNotification(getString(R.string.OperationFailed), android.R.drawable.stat_sys_warning);
                setResult(-4);
            } else {
                progressNotification.updateNotification(getString(R.string.DownloadFinished),
                        android.R.drawable.stat_sys_download_done);
                // Returning the original intent lets the caller read back the same file reference
                // it passed in.
                setResult(Activity.RESULT_OK, getIntent());
            }

            finish();
        }
    }

}

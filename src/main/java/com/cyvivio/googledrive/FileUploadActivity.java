package com.cyvivio.googledrive;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.b_2;
import com.google.android.gms.drive.c_2;
import com.google.android.gms.drive.f;

/**
 * Uploads the file named by the "filePath" extra. The result is RESULT_OK with the original
 * intent, or -3 if Drive reports a failure.
 */
public class FileUploadActivity extends GoogleDriveActivity {

    final ResultCallback<f.a_2> fileUploadedCallback = new ResultCallback() {

        @Override
        public final void onResult(Result result) {
            f.a_2 fileResult = (f.a_2) result;
            new StringBuilder("[drive] Got file result. Success = ").append(String.valueOf(fileResult.getStatus().isSuccess()));
            if (!fileResult.getStatus().isSuccess()) {
                setResult(-3);
            } else {
                setResult(Activity.RESULT_OK, getIntent());
            }

            finish();
        }
    };

    private final ResultCallback<c_2.a_2> driveContentsCallback = new DriveContentsCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without "filePath" there is nothing to upload, so the result is set to -4.
        if (!getIntent().hasExtra("filePath")) {
            setResult(-4);
            finish();
        }

        new StringBuilder("[drive] onCreate in ").append(getLocalClassName());
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        // The contents callback hands the copy to UploadThread, which reports back through
        // fileUploadedCallback.
        b_2.bcV.a(apiClient).setResultCallback(driveContentsCallback);
        new StringBuilder("[drive] onConnected in ").append(getLocalClassName());
    }

}

package com.cyvivio.googledrive;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.h;
import com.google.android.gms.drive.b_2;
import com.google.android.gms.drive.c_2;
import com.google.android.gms.drive.f;

/**
 * Uploads the file named by the "filePath" extra. The result is RESULT_OK with the original
 * intent, or -3 if Drive reports a failure.
 */
public class FileUploadActivity extends GoogleDriveActivity {

    final h<f.a_2> fileUploadedCallback = new h() {

        @Override
        public final void a(g result) {
            f.a_2 fileResult = (f.a_2) result;
            new StringBuilder("[drive] Got file result. Success = ").append(String.valueOf(fileResult.vv().vh()));
            if (!fileResult.vv().vh()) {
                setResult(-3);
            } else {
                setResult(Activity.RESULT_OK, getIntent());
            }

            finish();
        }
    };

    private final h<c_2.a_2> driveContentsCallback = new DriveContentsCallback(this);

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
    public final void t(Bundle connectionHint) {
        // The contents callback hands the copy to UploadThread, which reports back through
        // fileUploadedCallback.
        b_2.bcV.a(apiClient).a(driveContentsCallback);
        new StringBuilder("[drive] onConnected in ").append(getLocalClassName());
    }

}

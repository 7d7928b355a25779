// Stand-in for Google Drive's DriveFile: a file in the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.by;

import java.io.File;

public final class DriveFile {
    private final File file;
    private final DriveId id;

    DriveFile(File file, DriveId id) {
        this.file = file;
        this.id = id;
    }

    /** open for reading */
    public PendingResult<DriveApi.DriveContentsResult> e(GoogleApiClient client) {
        // Unlike Play Services, which opens the file through the client, this ignores the client.
        if (!file.isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(1502, "No such file: " + id), null));
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(Status.SUCCESS, new by(file, Contents.MODE_READ_ONLY, id)));
    }
}

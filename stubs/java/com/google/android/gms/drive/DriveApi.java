// Stand-in for Google Drive's DriveApi, over the local Drive folder of DriveStore.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.internal.by;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class DriveApi {

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final List<Metadata> items;

        MetadataBufferResult(Status status, List<Metadata> items) {
            this.status = status;
            this.items = items;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<Metadata> getMetadataBuffer() {
            return items;
        }
    }

    DriveApi() {
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            // The temporary file is made on the calling thread rather than in a Drive service, and
            // a failure to make it gives status 8 with null contents.
            File temp = DriveStore.newTempFile(client.getContext());
            return new PendingResult<>(new DriveContentsResult(Status.SUCCESS, new by(temp, Contents.MODE_WRITE_ONLY, null)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(8, e.getMessage()), null));
        }
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(client.getContext(), DriveStore.fileOf(client.getContext(), id));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(client.getContext(), DriveStore.root(client.getContext()));
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        File dir = new File(DriveStore.root(client.getContext()), ".appdata");
        dir.mkdirs();
        return new DriveFolder(client.getContext(), dir);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(DriveStore.fileOf(client.getContext(), id), id);
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}

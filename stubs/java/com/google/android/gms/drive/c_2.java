// Stand-in for Google Drive's DriveApi (obfuscated as drive.c_2), over the local Drive folder of
// DriveStore. Nested: c_2.a_2 = DriveContentsResult, c_2.b_2 = MetadataBufferResult.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.internal.by;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class c_2 {

    public static final class a_2 implements Result {
        private final Status status;
        private final d_2 contents;

        a_2(Status status, d_2 contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** getDriveContents */
        public d_2 wn() {
            return contents;
        }
    }

    public static final class b_2 implements Result {
        private final Status status;
        private final List<j> items;

        b_2(Status status, List<j> items) {
            this.status = status;
            this.items = items;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** getMetadataBuffer */
        public List<j> wo() {
            return items;
        }
    }

    c_2() {
    }

    /** newDriveContents */
    public PendingResult<a_2> a(GoogleApiClient client) {
        try {
            File temp = DriveStore.newTempFile(client.getContext());
            return new PendingResult<>(new a_2(Status.SUCCESS, new by(temp, Contents.MODE_WRITE_ONLY, null)));
        } catch (IOException e) {
            return new PendingResult<>(new a_2(new Status(8, e.getMessage()), null));
        }
    }

    /** getFolder */
    public f b(GoogleApiClient client, DriveId id) {
        return new f(client.getContext(), DriveStore.fileOf(client.getContext(), id));
    }

    /** getRootFolder */
    public f b(GoogleApiClient client) {
        return new f(client.getContext(), DriveStore.root(client.getContext()));
    }

    /** getAppFolder */
    public f c(GoogleApiClient client) {
        File dir = new File(DriveStore.root(client.getContext()), ".appdata");
        dir.mkdirs();
        return new f(client.getContext(), dir);
    }

    /** getFile */
    public DriveFile a(GoogleApiClient client, DriveId id) {
        return new DriveFile(DriveStore.fileOf(client.getContext(), id), id);
    }

    /** newCreateFileActivityBuilder */
    public com.google.android.gms.drive.a_2 wm() {
        return new com.google.android.gms.drive.a_2();
    }

    /** newOpenFileActivityBuilder */
    public m wl() {
        return new m();
    }
}

// Stand-in for Google Drive's DriveFolder (obfuscated as drive.f): a directory in the local Drive
// folder. Nested: f.a_2 = DriveFileResult, f.b_2 = DriveFolderResult.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;
import com.google.android.gms.internal.by;
import com.google.android.gms.internal.ee;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class f {

    public static final class a_2 implements Result {
        private final Status status;

        a_2(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static final class b_2 implements Result {
        private final Status status;
        private final f folder;

        b_2(Status status, f folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** getDriveFolder */
        public f wt() {
            return folder;
        }
    }

    private final Context context;
    private final File dir;

    f(Context context, File dir) {
        this.context = context;
        this.dir = dir;
    }

    /** getDriveId */
    public DriveId wp() {
        return DriveStore.idOf(context, dir);
    }

    /** createFolder */
    public PendingResult<b_2> a(GoogleApiClient client, l changeSet) {
        File folder = new File(dir, changeSet.title);
        try {
            if (!dir.isDirectory() || !folder.mkdir()) {
                throw new IOException("Cannot create folder " + folder);
            }
            DriveStore.writeMeta(folder, changeSet);
            return new PendingResult<>(new b_2(Status.SUCCESS, new f(context, folder)));
        } catch (IOException e) {
            return new PendingResult<>(new b_2(new Status(8, e.getMessage()), null));
        }
    }

    /** createFile: the new contents become the file named by the change set's title */
    public PendingResult<a_2> a(GoogleApiClient client, l changeSet, d_2 contents) {
        return new PendingResult<>(new a_2(createFile(dir, changeSet, (by) contents)));
    }

    static Status createFile(File dir, l changeSet, by contents) {
        try {
            if (contents.ws() || contents.wp() != null || !dir.isDirectory()) {
                throw new IOException("Cannot create file in " + dir);
            }
            File file = new File(dir, changeSet.title);
            Files.move(contents.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            contents.wr();
            DriveStore.writeMeta(file, changeSet);
            return Status.SUCCESS;
        } catch (IOException e) {
            return new Status(8, e.getMessage());
        }
    }

    /** listChildren */
    public PendingResult<c_2.b_2> f(GoogleApiClient client) {
        List<j> items = new ArrayList<>();
        File[] children = dir.listFiles();
        try {
            if (children == null) {
                throw new IOException("Not a folder: " + dir);
            }
            Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                Map<CustomPropertyKey, String> props = DriveStore.readProperties(child);
                items.add(new j().with(ee.bnD, DriveStore.idOf(context, child))
                        .with(ee.bnF, props == null ? null : new AppVisibleCustomProperties(props)));
            }
            return new PendingResult<>(new c_2.b_2(Status.SUCCESS, items));
        } catch (IOException e) {
            return new PendingResult<>(new c_2.b_2(new Status(8, e.getMessage()), items));
        }
    }
}

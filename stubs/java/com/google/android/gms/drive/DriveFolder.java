// Stand-in for Google Drive's DriveFolder: a directory in the local Drive folder.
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

public final class DriveFolder {

    public static final class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static final class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }

    private final Context context;
    private final File dir;

    DriveFolder(Context context, File dir) {
        this.context = context;
        this.dir = dir;
    }

    public DriveId getDriveId() {
        return DriveStore.idOf(context, dir);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        // The title becomes the directory name, so an existing item with that title makes creation
        // fail with status 8, whereas Drive allows several items with one title.
        File folder = new File(dir, changeSet.title);
        try {
            if (!dir.isDirectory() || !folder.mkdir()) {
                throw new IOException("Cannot create folder " + folder);
            }
            DriveStore.writeMeta(folder, changeSet);
            return new PendingResult<>(new DriveFolderResult(Status.SUCCESS, new DriveFolder(context, folder)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFolderResult(new Status(8, e.getMessage()), null));
        }
    }

    /** The new contents become the file named by the change set's title. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        return new PendingResult<>(new DriveFileResult(createFile(dir, changeSet, (by) contents)));
    }

    static Status createFile(File dir, MetadataChangeSet changeSet, by contents) {
        try {
            if (contents.ws() || contents.getDriveId() != null || !dir.isDirectory()) {
                throw new IOException("Cannot create file in " + dir);
            }
            File file = new File(dir, changeSet.title);
            // A file with the same title is replaced here, where Drive would add a second file
            // beside it.
            Files.move(contents.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            contents.wr();
            DriveStore.writeMeta(file, changeSet);
            return Status.SUCCESS;
        } catch (IOException e) {
            return new Status(8, e.getMessage());
        }
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        List<Metadata> items = new ArrayList<>();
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
                // Each child's Metadata holds only its DriveId and custom properties, so its other
                // fields read as null, and names starting with a dot are left out.
                items.add(new Metadata().with(ee.bnD, DriveStore.idOf(context, child))
                        .with(ee.bnF, props == null ? null : new AppVisibleCustomProperties(props)));
            }
            return new PendingResult<>(new DriveApi.MetadataBufferResult(Status.SUCCESS, items));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(8, e.getMessage()), items));
        }
    }
}

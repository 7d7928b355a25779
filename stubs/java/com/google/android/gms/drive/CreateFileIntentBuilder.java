// Stand-in for the inner builder of Google Drive's CreateFileActivityBuilder (its field bcL): the
// creator screen is LocalDriveActivity, which files the contents into the local Drive folder.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.by;

/**
 * Unlike Drive's builder, build never checks that the client is connected, the mode stored by cB
 * is never read, and only contents of the local by type are put into the intent.
 */
public final class CreateFileIntentBuilder {
    private final CreateFileActivityBuilder owner;
    private MetadataChangeSet metadata;
    private int mode;
    /** title of the creator screen */
    public String bdv;

    CreateFileIntentBuilder(CreateFileActivityBuilder owner) {
        this.owner = owner;
    }

    public void setInitialMetadata(MetadataChangeSet changeSet) {
        metadata = changeSet;
    }

    /** setInitialContents mode */
    public void cB(int mode) {
        this.mode = mode;
    }

    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent intent = new Intent(context, LocalDriveActivity.class)
                .setAction(LocalDriveActivity.ACTION_CREATE)
                .putExtra(LocalDriveActivity.EXTRA_TITLE, bdv);
        if (metadata != null) {
            intent.putExtra(LocalDriveActivity.EXTRA_FILE_TITLE, metadata.title)
                    .putExtra(LocalDriveActivity.EXTRA_MIME, metadata.mimeType)
                    .putExtra(LocalDriveActivity.EXTRA_DESCRIPTION, metadata.description);
        }
        if (owner.bcM instanceof by) {
            intent.putExtra(LocalDriveActivity.EXTRA_CONTENTS, ((by) owner.bcM).getFile().getAbsolutePath());
        }
        return PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}

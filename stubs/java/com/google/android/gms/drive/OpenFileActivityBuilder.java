// Stand-in for Google Drive's OpenFileActivityBuilder: the picker is
// LocalDriveActivity, which lists the files of the local Drive folder.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public final class OpenFileActivityBuilder {
    /** title of the picker */
    public String bdv;

    OpenFileActivityBuilder() {
    }

    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent intent = new Intent(context, LocalDriveActivity.class)
                .setAction(LocalDriveActivity.ACTION_OPEN)
                .putExtra(LocalDriveActivity.EXTRA_TITLE, bdv);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}

// Stand-in for Google Drive's internal metadata field table (obfuscated as internal.ee).
package com.google.android.gms.internal;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.MetadataField;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;

public final class ee {
    private ee() {
    }

    public static final MetadataField<DriveId> bnD = new MetadataField<>("driveId");
    public static final MetadataField<AppVisibleCustomProperties> bnF = new MetadataField<>("customProperties");
}

// Stand-in for Google Drive's Contents (what DriveContents.wq() returns): the open mode.
package com.google.android.gms.drive;

public final class Contents {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public final int bfk;

    public Contents(int mode) {
        bfk = mode;
    }
}

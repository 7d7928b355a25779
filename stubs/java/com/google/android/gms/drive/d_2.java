// Stand-in for Google Drive's DriveContents (obfuscated as drive.d_2).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface d_2 {
    /** A FileOutputStream on the contents' file. */
    OutputStream getOutputStream() throws FileNotFoundException;

    /** A FileInputStream on the contents' file. */
    InputStream getInputStream() throws FileNotFoundException;

    /** getDriveId: null for new contents */
    DriveId wp();

    /** isClosed */
    boolean ws();

    /** the underlying Contents */
    Contents wq();

    /** mark closed */
    void wr();

    /** discard */
    void d(GoogleApiClient client);
}

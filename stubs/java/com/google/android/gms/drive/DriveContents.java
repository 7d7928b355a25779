// Stand-in for Google Drive's DriveContents (its internal members under the obfuscated names the app calls).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    /** A FileOutputStream on the contents' file. */
    OutputStream getOutputStream() throws FileNotFoundException;

    /** A FileInputStream on the contents' file. */
    InputStream getInputStream() throws FileNotFoundException;

    /** null for new contents */
    DriveId getDriveId();

    /** isClosed */
    boolean ws();

    /** the underlying Contents */
    Contents wq();

    /** mark closed */
    void wr();

    void discard(GoogleApiClient client);
}

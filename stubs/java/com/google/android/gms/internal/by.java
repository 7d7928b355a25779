// Stand-in for Google Drive's DriveContents implementation (obfuscated as internal.by): a local
// file opened for reading (an existing Drive file) or writing (new contents under .tmp).
package com.google.android.gms.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveContents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class by implements DriveContents {
    private final File file;
    private final Contents contents;
    private final DriveId driveId;
    private boolean closed;

    public by(File file, int mode, DriveId driveId) {
        this.file = file;
        this.contents = new Contents(mode);
        this.driveId = driveId;
    }

    public File getFile() {
        return file;
    }

    @Override
    public OutputStream getOutputStream() throws FileNotFoundException {
        if (closed || contents.bfk != Contents.MODE_WRITE_ONLY) {
            throw new IllegalStateException("Contents are closed or not open for writing");
        }
        return new FileOutputStream(file);
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        if (closed || contents.bfk != Contents.MODE_READ_ONLY) {
            throw new IllegalStateException("Contents are closed or not open for reading");
        }
        return new FileInputStream(file);
    }

    @Override
    public DriveId getDriveId() {
        return driveId;
    }

    @Override
    public boolean ws() {
        return closed;
    }

    @Override
    public Contents wq() {
        return contents;
    }

    @Override
    public void wr() {
        closed = true;
    }

    @Override
    public void discard(GoogleApiClient client) {
        // Unlike Play Services, which discards through the client, this ignores the client. It
        // only marks the contents closed and, for new contents under .tmp, deletes their file.
        closed = true;
        if (driveId == null) {
            file.delete();
        }
    }
}

package com.cyvivio.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;

import com.cyvivio.bplog.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Locale;

public final class FileUtils {
    /**
     * @param intent the {@link Intent} in question
     *
     * @return the {@link File} contained in the Intent's "filePath" extra
     */
    public static File fileFromIntent(final Intent intent) {
        // Returns null only when the extra is missing. A path outside the app directory throws
        // SecurityException from safeFile. An extra that is present but null makes new File throw
        // NullPointerException.
        return intent.hasExtra("filePath") ? safeFile(intent.getStringExtra("filePath")) : null;
    }

    /**
     * @param path absolute path to file
     * @return File instance wrapping the path, if consistent with app paths
     */
    public static File safeFile(final String path) {
        // Canonical paths resolve ".." and symbolic links, so "appDir/../x" is rejected. The app
        // root itself is accepted. Any IOException is treated as outside the root. The caller gets
        // f, not the canonical path.
        final File f = new File(path);
        try {
            String root = new File(AppPaths.appDir).getCanonicalPath();
            final String canonical = f.getCanonicalPath();
            if(!canonical.equals(root)) {
                // The trailing separator keeps a sibling from passing the prefix test. With root
                // "/a/app", "/a/app2/f" fails against "/a/app/".
                if(!root.endsWith(File.separator)) {
                    root = root + File.separator;
                }
                if(!canonical.startsWith(root)) {
                    throw new SecurityException("File outside of app root");
                }
            }
        } catch(final IOException e) {
            throw new SecurityException("File outside of app root");
        }
        return f;
    }

    /**
     * @return whether external storage is available
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static final class MimeConstants {
        /**
         * A null constant, so the == comparisons in getMimeType are null checks.
         */
        public static final String UNKNOWN = null;
    }

    /**
     * Sort-of clumsily attempts to determine a file's MIME type
     *
     * @param file the file of interest
     *
     * @return guessed MIME type
     */
    public static String getMimeType(final File file) {
        // Lookups run in order: extension map, name guess, stream sniffing, then a fixed suffix
        // list. The first non-null result wins. On IOException the null found so far is returned.
        String type = MimeConstants.UNKNOWN;
        try {
            final String url = file.toURI().toURL().toString();
            final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if(type == MimeConstants.UNKNOWN) {
                type = URLConnection.guessContentTypeFromName(url);

                if(type == MimeConstants.UNKNOWN) {
                    final FileInputStream fis = new FileInputStream(file);
                    type = URLConnection.guessContentTypeFromStream(fis);

                    fis.close();

                    if(type == MimeConstants.UNKNOWN) {
                        // Lower-casing makes the suffix match case-insensitive, so "DATA.CSV"
                        // matches.
                        final String name = file.getName().toLowerCase(Locale.getDefault());
                        if(name.endsWith(".csv")) {
                            type = "text/comma-separated-values";
                        } else if(name.endsWith(".db")) {
                            type = "application/x-sqlite3";
                        } else if(name.endsWith(".html")) {
                            type = "text/html";
                        } else if(name.endsWith(".json")) {
                            type = "application/json";
                        } else if(name.endsWith(".xml")) {
                            type = "application/xml";
                        } else if(name.endsWith(".xls")) {
                            type = "application/vnd.ms-excel";
                        }
                    }
                }
            }
        } catch(IOException e) {
            // Keep whatever type has been determined so far
        }

        return type;
    }

    /**
     * Utility function to copy a file
     *
     * @param fis source file input stream
     * @param fos destination file output stream
     *
     * @return number of bytes copied, or -1 if something goes wrong
     */
    public static long transferFile(final FileInputStream fis, final FileOutputStream fos) {
        // Copies from position 0 up to the source size read at the call. The result is the count
        // transferTo reports, which can be less than the size. Closing a channel from getChannel
        // also closes its stream.
        final FileChannel inChannel = fis.getChannel();
        final FileChannel outChannel = fos.getChannel();
        long bytesTransferred = -1;

        try {
            try {
                bytesTransferred = inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if(inChannel.isOpen()) {
                    inChannel.close();
                }

                if(outChannel.isOpen()) {
                    outChannel.close();
                }
            }
        } catch(final Exception e) {
            // Failure is reported through the return value
        }

        return bytesTransferred;
    }

    /**
     * Checks for external storage access
     *
     * @param callingContext the usual
     *
     * @return true if storage can be accessed, false otherwise
     */
    public static boolean hasStoragePermission(final Context callingContext) {
        return ContextCompat.checkSelfPermission(callingContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Idiomatic storage access request
     *
     * @param callingActivity activity to front the permission request
     * @param permissionCode verification code to receive in request results
     */
    public static void requestStoragePermission(final Activity callingActivity, final int permissionCode) {
        // Does nothing when already granted. The result arrives with permissionCode in the
        // activity's onRequestPermissionsResult.
        if(!hasStoragePermission(callingActivity)) {
            // When the platform asks for a rationale, the info dialog is shown first. The request
            // is made only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(callingActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final Activity activity = callingActivity;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.createDialog(activity, DialogHelper.MSG_STORAGE_PERMISSION_INFO)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(activity,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionCode);
                                    }
                                }).show();
                    }
                }).run();

            } else {
                ActivityCompat.requestPermissions(callingActivity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionCode);
            }
        }
    }
}

// Part of the Google Drive stand-in (no Play Services counterpart): keeps the "Drive" in a local
// folder, the system property gms.drive.root or else <files dir>/drive. Items are files and
// directories; their metadata lives in .meta/<name>.properties beside them. The app folder is
// .appdata, new contents are written under .tmp until a file is created from them.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class DriveStore {
    private DriveStore() {
    }

    static File root(Context context) {
        String path = System.getProperty("gms.drive.root");
        return path != null ? new File(path) : new File(context.getFilesDir(), "drive");
    }

    /** @return 0 when the Drive folder is usable, else ConnectionResult.NETWORK_ERROR (7) */
    public static int open(Context context) {
        File root = root(context);
        return (root.isDirectory() || root.mkdirs()) && root.canWrite() ? 0 : 7;
    }

    static DriveId idOf(Context context, File file) {
        String rootPath = root(context).getAbsolutePath();
        String path = file.getAbsolutePath();
        return new DriveId(path.equals(rootPath) ? "" : path.substring(rootPath.length() + 1));
    }

    static File fileOf(Context context, DriveId id) {
        return id.path.isEmpty() ? root(context) : new File(root(context), id.path);
    }

    static File newTempFile(Context context) throws IOException {
        File dir = new File(root(context), ".tmp");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("contents", null, dir);
    }

    private static File metaFile(File item) {
        return new File(new File(item.getParentFile(), ".meta"), item.getName() + ".properties");
    }

    static void writeMeta(File item, MetadataChangeSet changeSet) throws IOException {
        Properties p = new Properties();
        if (changeSet.mimeType != null) {
            p.setProperty("mimeType", changeSet.mimeType);
        }
        if (changeSet.description != null) {
            p.setProperty("description", changeSet.description);
        }
        for (Map.Entry<CustomPropertyKey, String> e : changeSet.properties.entrySet()) {
            p.setProperty("property." + e.getKey().getVisibility() + "." + e.getKey().getKey(), e.getValue());
        }
        File meta = metaFile(item);
        if (!meta.getParentFile().isDirectory() && !meta.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + meta.getParentFile());
        }
        OutputStream out = new FileOutputStream(meta);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    /** @return the custom properties of an item, or null if it has none */
    static Map<CustomPropertyKey, String> readProperties(File item) throws IOException {
        File meta = metaFile(item);
        if (!meta.isFile()) {
            return null;
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(meta);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        Map<CustomPropertyKey, String> props = new LinkedHashMap<>();
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith("property.")) {
                String[] parts = name.split("\\.", 3);
                props.put(new CustomPropertyKey(parts[2], Integer.parseInt(parts[1])), p.getProperty(name));
            }
        }
        return props.isEmpty() ? null : props;
    }
}

// Stand-in for Google Drive's picker and creator screens, over the local Drive folder of
// DriveStore. ACTION_OPEN lists its files; a tap returns the file's DriveId as "response_drive_id".
// ACTION_CREATE files the given contents under their title in the Drive root and returns the new
// DriveId the same way.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.by;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalDriveActivity extends ListActivity {
    static final String ACTION_OPEN = "com.google.android.gms.drive.OPEN";
    static final String ACTION_CREATE = "com.google.android.gms.drive.CREATE";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_FILE_TITLE = "fileTitle";
    static final String EXTRA_MIME = "mimeType";
    static final String EXTRA_DESCRIPTION = "description";
    static final String EXTRA_CONTENTS = "contents";

    private final List<DriveId> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getStringExtra(EXTRA_TITLE) != null) {
            setTitle(intent.getStringExtra(EXTRA_TITLE));
        }
        if (ACTION_CREATE.equals(intent.getAction())) {
            create(intent);
            return;
        }
        List<String> names = new ArrayList<>();
        collect(DriveStore.root(this), names);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void collect(File dir, List<String> names) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            // Only .meta and .tmp are skipped, so files in .appdata appear in this list, though
            // Drive keeps the app folder out of its picker.
            if (child.getName().equals(".meta") || child.getName().equals(".tmp")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, names);
            } else {
                DriveId id = DriveStore.idOf(this, child);
                ids.add(id);
                names.add(id.path);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("response_drive_id", ids.get(position)));
        finish();
    }

    private void create(Intent intent) {
        String contents = intent.getStringExtra(EXTRA_CONTENTS);
        String title = intent.getStringExtra(EXTRA_FILE_TITLE);
        File root = DriveStore.root(this);
        // The contents are filed at once in the root under the given title, with no screen for
        // choosing a folder or title as Drive's has.
        Status status = contents == null || title == null ? new Status(8, "No contents")
                : DriveFolder.createFile(root, new MetadataChangeSet.Builder().setTitle(title)
                        .setMimeType(intent.getStringExtra(EXTRA_MIME)).setDescription(intent.getStringExtra(EXTRA_DESCRIPTION)).build(),
                        new by(new File(contents), Contents.MODE_WRITE_ONLY, null));
        if (status.isSuccess()) {
            setResult(Activity.RESULT_OK,
                    new Intent().putExtra("response_drive_id", DriveStore.idOf(this, new File(root, title))));
        } else {
            setResult(Activity.RESULT_FIRST_USER);
        }
        finish();
    }
}

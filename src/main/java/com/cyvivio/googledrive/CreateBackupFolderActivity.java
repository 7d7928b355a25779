/*
 * Once the inherited Drive client connects, lists the children of the app folder and scans their
 * metadata for an item that carries the backup-folder key and a user key equal to the current
 * user's id. A matching item's DriveId goes back to the caller with RESULT_OK. Otherwise a folder
 * titled with the user id and carrying both properties is created under the app folder. The
 * creation callback returns the new folder's id on success or result code -3 on failure, and both
 * outcomes finish the activity.
 */
package com.cyvivio.googledrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;
import com.google.android.gms.internal.ee;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.bplog.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds or creates the backup folder for the current user and returns its DriveId under the extra
 * "com.cyvivio.bplog.folderDriveId".
 */
@SuppressLint("Registered")
public class CreateBackupFolderActivity extends GoogleDriveActivity {
    
    /**
     * Final step of the create path: a successful status puts the new folder's DriveId under the
     * same extra key the lookup path uses, so callers read one key either way; a failure reports
     * -3 without data.
     */
    private final ResultCallback<DriveFolder.DriveFolderResult> folderCreatedCallback = new ResultCallback() {
        
        @Override
        public final void onResult(Result result) {
            DriveFolder.DriveFolderResult folderResult = (DriveFolder.DriveFolderResult) result;
            if(folderResult.getStatus().isSuccess()) {
                Intent intent = new Intent().putExtra("com.cyvivio.bplog.folderDriveId", folderResult.getDriveFolder().getDriveId());
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(-3);
            }
            
            finish();
        }
    };
    
    /**
     * Each returned item is checked for a property holding the current user's id. A match returns
     * that item's DriveId; when no item matches, the user's folder is created.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> folderQueryCallback = new ResultCallback() {
        
        @Override
        public final void onResult(Result result) {
            DriveApi.MetadataBufferResult folders = (DriveApi.MetadataBufferResult) result;
            Iterator<Metadata> folderIterator = folders.getMetadataBuffer().iterator();
            NamedItem currentUser = BPLApp.getCurrentUser();
            // The backup-folder flag and the user id go under two keys, so the id is not
            // overwritten by the flag.
            CustomPropertyKey backupFolderKey = new CustomPropertyKey(DriveProperty.BACKUP_FOLDER.name(), 1);
            CustomPropertyKey uidKey = new CustomPropertyKey(DriveProperty.USERNAME.name(), 1);
            
            // Iteration stops at the first matching item; with an empty listing the loop is
            // skipped and a new folder is created.
            while (folderIterator.hasNext()) {
                Metadata item = folderIterator.next();
                AppVisibleCustomProperties props = item.a(ee.bnF);
                Map<CustomPropertyKey, String> propMap;
                
                // Items with no custom properties get an empty map, so the containsKey checks
                // below fail instead of dereferencing null.
                if (props == null) {
                    propMap = Collections.emptyMap();
                } else {
                    propMap = props.wx();
                }
                
                // The stored id is compared as a string, so a user with id 42 matches only a value
                // of exactly "42"; an item with the flag but another user's id is passed over.
                if (propMap.containsKey(backupFolderKey) && propMap.containsKey(uidKey) && propMap.get(uidKey).equals(String.valueOf(currentUser.id))) {
                    Intent intent = new Intent().putExtra("com.cyvivio.bplog.folderDriveId", item.a(ee.bnD));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    // Returning here keeps the create step below from running after a match.
                    return;
                }
            }
            
            DriveFolder appFolder = Drive.DriveApi.getAppFolder(apiClient);
            // The new folder is tagged with both keys so a later lookup by the same user finds it
            // instead of creating another; on lookup only the flag key's presence is checked, not
            // its value "1".
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(String.valueOf(BPLApp.getCurrentUser().id))
                .setDescription("2131231020: " + getString(R.string.Backup))
                .setCustomProperty(uidKey, String.valueOf(currentUser.id))
                .setCustomProperty(backupFolderKey, "1").build();
            
            appFolder.createFolder(apiClient, changeSet).setResultCallback(folderCreatedCallback);
        }
    };
    
    /**
     * Runs on each successful connect and starts the asynchronous listing whose result goes to
     * folderQueryCallback.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        DriveFolder appFolder = Drive.DriveApi.getAppFolder(apiClient);
        appFolder.listChildren(apiClient).setResultCallback(folderQueryCallback);
    }
    
}

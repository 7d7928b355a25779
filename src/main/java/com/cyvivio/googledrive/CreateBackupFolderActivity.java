package com.cyvivio.googledrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.b_2;
import com.google.android.gms.drive.c_2;
import com.google.android.gms.drive.f;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.l;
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
     * Runs after a folder is created. On success the id is sent back under the same extra key as
     * the lookup path, otherwise the result is -3. The activity finishes in both cases.
     */
    private final ResultCallback<f.b_2> folderCreatedCallback = new ResultCallback() {
        
        @Override
        public final void onResult(Result result) {
            f.b_2 folderResult = (f.b_2) result;
            if(folderResult.getStatus().isSuccess()) {
                Intent intent = new Intent().putExtra("com.cyvivio.bplog.folderDriveId", folderResult.wt().wp());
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
    private final ResultCallback<c_2.b_2> folderQueryCallback = new ResultCallback() {
        
        @Override
        public final void onResult(Result result) {
            c_2.b_2 folders = (c_2.b_2) result;
            Iterator<j> folderIterator = folders.wo().iterator();
            NamedItem currentUser = BPLApp.getCurrentUser();
            // The backup-folder flag and the user id go under two keys, so the id is not
            // overwritten by the flag.
            CustomPropertyKey backupFolderKey = new CustomPropertyKey(DriveProperty.BACKUP_FOLDER.name(), 1);
            CustomPropertyKey uidKey = new CustomPropertyKey(DriveProperty.USERNAME.name(), 1);
            
            while (folderIterator.hasNext()) {
                j item = folderIterator.next();
                AppVisibleCustomProperties props = item.a(ee.bnF);
                Map<CustomPropertyKey, String> propMap;
                
                // Items without app-visible properties count as an empty map, so the containsKey
                // checks below never see null.
                if (props == null) {
                    propMap = Collections.emptyMap();
                } else {
                    propMap = props.wx();
                }
                
                // The stored value is compared as the decimal string of the user id, the same form
                // the creation branch writes under uidKey.
                if (propMap.containsKey(backupFolderKey) && propMap.containsKey(uidKey) && propMap.get(uidKey).equals(String.valueOf(currentUser.id))) {
                    Intent intent = new Intent().putExtra("com.cyvivio.bplog.folderDriveId", (DriveId) item.a(ee.bnD));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }
            }
            
            f folderApi = b_2.bcV.c(apiClient);
            l changeSet = new l.a_2()
                .bg(String.valueOf(BPLApp.getCurrentUser().id))
                .be("2131231020: " + getString(R.string.Backup))
                .a(uidKey, String.valueOf(currentUser.id))
                .a(backupFolderKey, "1").ww();
            
            folderApi.a(apiClient, changeSet).setResultCallback(folderCreatedCallback);
        }
    };
    
    @Override
    public final void onConnected(Bundle bundle) {
        f userFolderApi = b_2.bcV.c(apiClient);
        userFolderApi.f(apiClient).setResultCallback(folderQueryCallback);
    }
    
}

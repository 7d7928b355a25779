/*
 * Deletes one log entry once the user confirms it from the details dialog. The click closes the
 * dialog and removes the entry row that matches both the entry id and the current user. Only when
 * at least one row was removed does it also delete that entry's tag links for the current user and
 * signal a data change. Otherwise it shows a short failure toast.
 */
package com.cyvivio.adapters;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.widgets.Toaster;

final class DeleteClickListener implements View.OnClickListener {
    private HistoryAdapter adapter;
    final AlertDialog dialog;
    /**
     * Holds the entry id, then the user id, in the order of the two placeholders in the delete
     * selection.
     */
    final String[] queryParams;
    final long eid;

    DeleteClickListener(HistoryAdapter _adapter, AlertDialog _dialog, String[] _queryParams, long _eid) {
        adapter = _adapter;
        dialog = _dialog;
        queryParams = _queryParams;
        eid = _eid;
    }

    @Override public void onClick(View view) {
        dialog.dismiss();
        final int rowsDeleted = adapter.mContext.getContentResolver()
                .delete(LogProvider.entryUri, "_id=? AND user=?", queryParams);
        if (rowsDeleted == 0) {
            Toaster.makeText(adapter.mContext, R.string.DataNotDeleted, Toast.LENGTH_SHORT).show();
        } else {
            final Uri tagMapsUri = Uri.withAppendedPath(TagsProvider.tagMapBulkUri, String.valueOf(BPLApp.getCurrentUser().id));
            adapter.mContext.getContentResolver().delete(tagMapsUri, "eid=?", new String[]{String.valueOf(eid)});
            BPLApp.dataChanged();
        }
    }
}

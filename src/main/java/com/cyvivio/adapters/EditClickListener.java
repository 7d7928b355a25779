/*
 * Opens the entry editor for one reading. The click first dismisses the details dialog, then
 * starts the NewEntry activity from the adapter's context, passing the entry id as the "_id"
 * extra.
 */
package com.cyvivio.adapters;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.cyvivio.bplog.NewEntry;

final class EditClickListener implements View.OnClickListener {
    private HistoryAdapter adapter;
    final AlertDialog dialog;
    final long eid;

    EditClickListener(HistoryAdapter _adapter, AlertDialog _dialog, long _eid) {
        adapter = _adapter;
        dialog = _dialog;
        eid = _eid;
    }

    @Override public void onClick(View view) {
        dialog.dismiss();
        final Intent entry = new Intent(adapter.mContext, NewEntry.class);
        entry.putExtra("_id", eid);
        adapter.mContext.startActivity(entry);
    }
}

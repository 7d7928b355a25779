/*
 * Shares a text summary of one reading. It moves the history adapter's cursor to the stored row,
 * reads the entry id from column 0 and builds a summary. The summary goes to a chooser as a
 * plain-text ACTION_SEND, with the app's long name as subject. A null summary shows a failure
 * toast instead.
 */
package com.cyvivio.adapters;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import com.cyvivio.bplog.R;
import com.cyvivio.util.ReadingSummary;
import com.cyvivio.widgets.Toaster;

final class ShareClickListener implements View.OnClickListener {
    private HistoryAdapter adapter;
    final Integer rowPosition;

    ShareClickListener(HistoryAdapter _adapter, Integer _rowPosition) {
        adapter = _adapter;
        rowPosition = _rowPosition;
    }

    @Override public void onClick(View view) {
        final Cursor cursor = adapter.getCursor();
        // Restored after the share attempt whether or not the move succeeded. If the move fails,
        // nothing is shared and no toast appears.
        final int position = cursor.getPosition();

        if (cursor.moveToPosition(rowPosition)) {
            final long eid = cursor.getLong(0);
            final String summary = ReadingSummary.getReadingSummary(adapter.mContext, eid);

            if (summary != null) {
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, adapter.mContext.getResources().getString(R.string.app_long_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
                adapter.mContext.startActivity(Intent.createChooser(sendIntent, ""));
            } else {
                Toaster.makeText(adapter.mContext, R.string.OperationFailed, Toast.LENGTH_SHORT).show();
            }
        }

        cursor.moveToPosition(position);
    }
}

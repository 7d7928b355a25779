/*
 * Handler for a dialog button whose click only dismisses the dialog it belongs to; the history
 * details dialog uses it for its Close button.
 */
package com.cyvivio.adapters;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private HistoryAdapter adapter;

    DismissClickListener(HistoryAdapter _adapter) {
        adapter = _adapter;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

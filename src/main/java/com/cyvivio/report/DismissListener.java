/*
 * Handles the negative button of the send-report prompt by dismissing the dialog; the written
 * report stays on disk and is not sent.
 */
package com.cyvivio.report;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final ReportExporter exporter;

    DismissListener(ReportExporter exporter) {
        this.exporter = exporter;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}

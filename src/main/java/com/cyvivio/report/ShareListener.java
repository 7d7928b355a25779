/*
 * Handles the positive button of the send-report prompt by sharing the written file through the
 * system chooser, typed as HTML, with a subject of the uppercased report word in brackets followed
 * by the app name.
 */
package com.cyvivio.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyvivio.bplog.R;

import java.io.File;

final class ShareListener implements DialogInterface.OnClickListener {
    final ReportExporter exporter;
    final File file;

    ShareListener(ReportExporter exporter, File file) {
        this.exporter = exporter;
        this.file = file;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/html")
                .putExtra(Intent.EXTRA_SUBJECT,
                    "[" + exporter.mContext.getString(R.string.Report).toUpperCase(ReportExporter.defaultLocale) + "] "
                            + exporter.mContext.getString(R.string.app_long_name))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The chooser is started from the exporter's context.
        exporter.mContext.startActivity(Intent.createChooser(share, exporter.mContext.getString(R.string.Send)));
    }
}

/*
 * Formats one log entry of the current user as multi-line text: date and time first, then
 * systolic/diastolic pressure, pulse and weight lines, each only when present. The entry is
 * fetched through LogProvider and read by column position, and null is returned when no row
 * matches or the query gives no cursor.
 */
package com.cyvivio.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;

public final class ReadingSummary {
    /**
     * Extracts a formatted string from the log
     *
     * @param callingContext context used for the query and the labels
     * @param entryId        Database ID of the entry to summarize
     *
     * @return formatted summary of the entry
     */
    public static String getReadingSummary(final Context callingContext, final long entryId) {
        String result = null;

        // Matches both the given _id and the current user's id, so another user's entry yields
        // null; the column indexes used below follow LogProvider.EntryColumns.columns.
        final Cursor cursor = callingContext.getContentResolver().query(
            Uri.withAppendedPath(LogProvider.entryUri, "/v/limit/1"),
            LogProvider.EntryColumns.columns,
            "_id=? AND user=?",
            new String[] {
                Long.toString(entryId),
                String.valueOf(BPLApp.getCurrentUser().id)
            },
            null
        );

        // No data
        if(cursor == null || !cursor.moveToFirst()) {
            if(cursor != null) {
                cursor.close();
            }
            return result;
        }

        // Data available
        Long timestamp = cursor.getLong(2);
        // The pattern joins the app's date and time formats with a space, and the Long timestamp
        // from column 2 is formatted as milliseconds.
        final SimpleDateFormat sdFormat =
            new SimpleDateFormat(BPLApp.getDateFormat()
                + " "
                + BPLApp.getTimeFormat());

        String sys = cursor.getString(3);
        String dia = cursor.getString(4);
        String pul = cursor.getString(5);
        String weight = null;
        double wt = cursor.getDouble(7);

        // Weight appears only when positive; it is multiplied by the app's factor and rounded
        // half-even to two places, e.g. 70 × 2.2 gives "154.00".
        if(wt > 0) {
            wt *= BPLApp.getWeightFactor();

            weight = new BigDecimal(wt).setScale(2, RoundingMode.HALF_EVEN).toString();
        }

        final StringBuilder sb = new StringBuilder(sdFormat.format(timestamp));
        sb.append("\n");

        // The pressure line needs both values, so a null in either drops it.
        if(sys != null && dia != null) {
            sb.append(callingContext.getString(R.string.SysDiaPrompt))
                .append(":")
                .append(" ")
                .append(sys)
                .append("/")
                .append(dia)
                .append(" ")
                .append("mmHg")
                .append("\n");
        }

        if(pul != null) {
            int approx = cursor.getInt(6);
            sb.append(callingContext.getString(R.string.Pulse))
                .append(":")
                .append(" ");

            // A value of 1 in column 6 marks the pulse as approximate with a leading "~".
            if(approx == 1) {
                sb.append("~");
            }

            sb.append(pul)
                .append(callingContext.getString(R.string.PulseUnit))
                .append("\n");
        }

        if(weight != null) {
            sb.append(callingContext.getString(R.string.Weight))
                .append(":")
                .append(" ")
                .append(weight)
                .append(BPLApp.getWeightUnit());
        }

        if(!cursor.isClosed()) {
            cursor.close();
        }

        result = sb.toString();

        return result;
    }
}

/*
 * Imports a CSV file as blood-pressure log entries on a background thread. Rows become inserts
 * into the log provider, and any tags go to the tags and tag-map providers. A fixed,
 * non-cancelable progress dialog shows a running count. The caller builds the task, may call
 * withCallback, then executes it. onPreExecute raises the app-wide restore flag and onPostExecute
 * clears it. The numeric result of importCsv reaches the user either as a toast or, when a
 * listener is set, in a Bundle.
 */
package com.cyvivio.bplog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;
import com.google.common.base.Splitter;
import com.cyvivio.bplog.AppPaths.CloudAction;
import com.cyvivio.callback.StateListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Generic result is one of the negative codes documented on importCsv, with -1 meaning success;
 * progress carries two Integers, rows processed and rows that failed.
 */
public final class CsvImportTask extends AsyncTask<Void, Integer, Integer> {

    private File file;
    private Context mContext;
    private StateListener callback;
    private ProgressDialog2 progressDialog;
    private CloudAction actionOrigin;

    @Override
    protected final Integer doInBackground(Void... params) {
        return importCsv();
    }

    @Override
    protected final void onProgressUpdate(Integer... values) {
        // values[0] counts every data row processed and values[1] the failed ones, so 10 processed
        // with 2 failures reads "Imported 8 of 10 found".
        String msg = String.format(Locale.getDefault(), "Imported %d of %d found", values[0] - values[1], values[0]);
        progressDialog.setProgressMessage(msg);
    }

    @Override
    protected final void onPostExecute(Integer result) {
        // The dialog may already have been dismissed in onPreExecute for a zero-length file, hence
        // the check.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        BPLApp.setRestoreInProgress(false);

        // Without a listener the result is shown directly; only -1 triggers BPLApp.dataChanged,
        // and every code other than -1 and -5 shows the generic failure text.
        if (callback == null) {
            switch (result) {
                case -1:
                    BPLApp.dataChanged();
                    Toaster.makeText(mContext, mContext.getString(R.string.Done), Toast.LENGTH_SHORT).show();
                    break;
                case -5:
                    Toaster.makeText(mContext, mContext.getString(R.string.EmptyCursor), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toaster.makeText(mContext, mContext.getString(R.string.OperationFailed), Toast.LENGTH_SHORT).show();
            }
        } else {
            // The listener gets the raw code under "resultCode" along with the origin and absolute
            // file path, and it decides what to show.
            final Bundle args = new Bundle();
            args.putSerializable("actionOrigin", actionOrigin);
            args.putInt("resultCode", result);
            args.putString("filePath", file.getAbsolutePath());
            callback.onResult(args);
        }
    }

    /**
     * Only stores the path; the file is not opened until doInBackground runs.
     */
    public CsvImportTask(final Context context, String importFile) {
        super();
        file = new File(importFile);
        mContext = context;
    }

    /**
     * Returns this for chaining; it has to be called before execute so onPostExecute sees the
     * listener, and origin is passed back untouched in the result Bundle.
     */
    public final CsvImportTask withCallback(StateListener listener, CloudAction origin) {
        callback = listener;
        actionOrigin = origin;
        return this;
    }

    @Override
    protected final void onPreExecute() {
        BPLApp.setRestoreInProgress(true);
        progressDialog = new DialogHelper(mContext).makeTitledDialog(R.string.Importing);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final long fileSize = file.length();

        // A zero-length file only dismisses the dialog and warns here; the background import still
        // runs afterwards.
        if (fileSize == 0) {
            progressDialog.dismiss();
            Toaster.makeText(mContext, mContext.getString(R.string.FileReadError), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * -1 - success
     * -2 - failure
     * -4 - cannot open or read the file.
     * -5 - empty log file
     * -8 - field mismatch
     */
    private Integer importCsv() {
        // Result codes come from the steps below: -4 when the file cannot be opened or a read
        // fails, -5 when there is no header row, -8 when the header width is wrong, and -2 when
        // closing the reader fails.
        BufferedReader br;
        int importCount = 0, errorCount = 0;

        try {
            br = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException fe) {
            return -4;
        }

        CSVReader csvReader = new CSVReader(br);
        String[] headers;

        try {
            // The first row is the header, and its cell texts are used as the ContentValues keys,
            // so they must match the provider's column names.
            if ((headers = csvReader.readNext()) == null) {
                csvReader.close();
                return -5;
            }

            String csvDateFormat = "dd-MM-yyyy HH:mm";
            // Each row ends with five extra columns: from the end, tags, the raw-date flag, the
            // weight unit, the position index and the site index.
            final int headerCount = headers.length - 5; // the trailing five columns are not entry columns
            // The header must have exactly five more cells than the provider's entry columns; with
            // 10 entry columns it needs 15 cells.
            if (headerCount != LogProvider.EntryColumns.columns.length) {
                csvReader.close();
                return -8;
            }

            String[] lineEntries;
            // The formatter uses the default locale and time zone, so non-raw dates are read as
            // local time and stored as epoch milliseconds.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat(csvDateFormat);
            // A single ContentValues is reused for every row and cleared after each insert or
            // failed field.
            final ContentValues values = new ContentValues(headerCount);
            final ContentResolver contentResolver = mContext.getContentResolver();
            // Entries, tags and tag-map rows are stored under the current user.
            final String currentUserId = String.valueOf(BPLApp.getCurrentUser().id);

            while ((lineEntries = csvReader.readNext()) != null) {
                // A blank line or a row with fewer cells than the header is skipped.
                if (lineEntries.length < headers.length) {
                    continue;
                }

                // Boolean.parseBoolean accepts only "true", ignoring case; any other text means
                // the date cell is parsed with the formatter.
                boolean rawDate = Boolean.parseBoolean(lineEntries[lineEntries.length - 2].trim().replaceAll("\\s+", ""));
                final String weightUnit = lineEntries[lineEntries.length - 3].trim().replaceAll("\\s+", "");
                // An empty tag cell splits into one empty string, which the trim check below
                // drops, so no tag insert is made.
                final List<String> tags = Splitter.on(",").splitToList(lineEntries[lineEntries.length - 1].trim().replaceAll("\\s+", " "));

                String indexValue;
                for (int i = 0; i < headerCount; i++) {
                    lineEntries[i] = lineEntries[i].trim().replaceAll("\\s+", " ");

                    // Positions 1, 2, 7, 8 and 9 get special handling, so reordering the
                    // provider's columns changes which fields these branches affect.
                    if (i == 2) {
                        if (rawDate) {
                            values.put(headers[i], lineEntries[i]);
                        } else {
                            try {
                                final Date date = dateFormatter.parse(lineEntries[i]);
                                values.put(headers[i], date.getTime());
                            } catch (ParseException e) {
                                // On a bad field the row is counted as failed, its values are
                                // cleared and the column loop stops.
                                errorCount++;
                                values.clear();
                                break;
                            }
                        }
                    } else if (i == 7) {
                        try {
                            if (lineEntries[i].length() > 0) {
                                if (weightUnit.equals("lb")) {
                                    // pounds to kilograms
                                    values.put(headers[i], Double.parseDouble(lineEntries[i]) * 0.45359237);
                                } else {
                                    values.put(headers[i], Double.parseDouble(lineEntries[i]));
                                }
                            } else {
                                values.putNull(headers[i]);
                            }
                        } catch (NumberFormatException e) {
                            errorCount++;
                            values.clear();
                            break;
                        }
                    } else if (i == 8) {
                        // Column 8 takes its value from the fifth cell from the end instead of
                        // from its own position; an empty value fails the row.
                        indexValue = lineEntries[lineEntries.length - 5].trim().replaceAll("\\s+", "");
                        if (indexValue.length() > 0) {
                            values.put(headers[i], indexValue);
                        } else {
                            errorCount++;
                            values.clear();
                            break;
                        }
                    } else if (i == 9) {
                        // Column 9 likewise reads the fourth cell from the end.
                        indexValue = lineEntries[lineEntries.length - 4].trim().replaceAll("\\s+", "");
                        if (indexValue.length() > 0) {
                            values.put(headers[i], indexValue);
                        } else {
                            errorCount++;
                            values.clear();
                            break;
                        }
                    } else if (i == 1) {
                        // The file's user column is ignored and the current user's id is written
                        // in its place.
                        values.put(headers[i], currentUserId);
                    } else if (lineEntries[i].length() > 0) {
                        values.put(headers[i], lineEntries[i]);
                    } else {
                        values.putNull(headers[i]);
                    }
                }

                // here we add the entry ...
                Uri newEntry = contentResolver.insert(LogProvider.entryUri, values);
                // A null Uri means the provider did not insert the row, so its tags are skipped.
                if (newEntry != null && tags.size() > 0) {
                    // The new entry's id is taken from the last path segment of the Uri returned
                    // by the insert, and tag-map rows link to it.
                    final String newEntryId = newEntry.getLastPathSegment();
                    final ArrayList<ContentValues> tagValues = new ArrayList<>();
                    final ArrayList<ContentValues> tagMapValues = new ArrayList<>();

                    for (int i = 0; i < tags.size(); i++) {
                        if (tags.get(i).trim().length() != 0) {
                            ContentValues contentValues = new ContentValues(2);
                            contentValues.put("uid", currentUserId);
                            contentValues.put("tag", tags.get(i));
                            tagValues.add(contentValues);

                            contentValues = new ContentValues(3);
                            contentValues.put("user", currentUserId);
                            contentValues.put("eid", newEntryId);
                            contentValues.put("tag", tags.get(i));
                            tagMapValues.add(contentValues);
                        }
                    }

                    if (tagValues.size() > 0) {
                        ContentValues[] temp = new ContentValues[tagValues.size()];
                        temp = tagValues.toArray(temp);

                        // Both bulk inserts append the user id to the provider Uri.
                        final Uri tagsUri = Uri.withAppendedPath(TagsProvider.tagsUri, currentUserId);
                        contentResolver.bulkInsert(tagsUri, temp);
                    }

                    if (tagMapValues.size() > 0) {
                        ContentValues[] temp = new ContentValues[tagMapValues.size()];
                        temp = tagMapValues.toArray(temp);

                        final Uri tagMapUri = Uri.withAppendedPath(TagsProvider.tagMapBulkUri, currentUserId);
                        contentResolver.bulkInsert(tagMapUri, temp);
                    }
                }

                // update progress and clean up values
                publishProgress(++importCount, errorCount);
                values.clear();
            } // end while

        } catch (IOException e) {
            // After a read error the reader is still closed; a failed close reports -2 instead of
            // -4.
            try {
                csvReader.close();
            } catch (IOException ex) {
                return -2;
            }
            return -4;
        }

        try {
            csvReader.close();
        } catch (IOException e) {
            return -2;
        }

        // Reached only after every row was read and the reader closed; failed rows do not change
        // this code.
        return -1;
    }
}

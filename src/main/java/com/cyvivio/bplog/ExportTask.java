package com.cyvivio.bplog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.Toast;

import com.google.common.base.Joiner;
import au.com.bytecode.opencsv.CSVWriter;
import com.cyvivio.bplog.AppPaths.CloudAction;
import com.cyvivio.bplog.AppPaths.ExportLocation;
import com.cyvivio.callback.StateListener;
import com.cyvivio.callback.UserIdListener;
import com.cyvivio.export.SpreadsheetExporter;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.util.TagUtils;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;

import d.a.b.b.ab;
import d.a.b.b.i;
import d.a.b.c.c.m;
import d.a.b.d.b.j;
import d.a.b.d.b.n;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public final class ExportTask extends AsyncTask implements UserIdListener
{
    private static enum Operation
    {
        INVALID(-3),
        SUCCESS(-1),
        FAIL_PARTIAL(-2),
        FAIL_GENERAL(0),
        FAIL_EMPTY_DATA_SET(-5),
        ;

        public final int code;

        private Operation(final int result)
        {
            this.code = result;
        }
    }

    Context mContext;
    private Cursor cursor = null;
    private ProgressDialog2 progressDialog;

    // The output file
    File outputFile;

    // File name and timestamp modifiers
    private String fileStamp;

    // Date format for export, if chosen by user
    private SimpleDateFormat dateFormat;

    // Lists of common entry data
    private String positionNames[];
    private String siteNames[];

    // Weight factor
    private double weightFactor;

    // Pretty dates flag
    private boolean prettyDates;

    // StateListener callback (optional)
    private StateListener callback;

    // Cloud action request origin.
    private CloudAction actionOrigin;

    // Current user
    private NamedItem user;

    public ExportTask(Context context)
    {
        mContext = context;
        weightFactor = BPLApp.getWeightFactor();
        siteNames = mContext.getResources().getStringArray(R.array.SitesList);
        positionNames = mContext.getResources().getStringArray(R.array.PositionList);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        prettyDates = sp.getBoolean("prettyDates", true);

        user = BPLApp.getCurrentUser();
    }

    @Override
    public void onProgress(final Integer progress)
    {
        publishProgress(new Integer[]{ progress });
    }

    public ExportTask withCallback(final StateListener resultListener, final CloudAction action)
    {
        callback = resultListener;
        actionOrigin = action;

        return this;
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new DialogHelper(mContext).makeTitledDialog(R.string.Exporting);
        progressDialog.setCancelable(false);
        progressDialog.indeterminate = false;
        progressDialog.show();

        fileStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()).toUpperCase(Locale.getDefault());

        if (prettyDates)
        {
            dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        }

        final String sortOrder = PreferenceManager.getDefaultSharedPreferences(mContext).getString("sortOrder", "DESC");
        cursor = mContext.getContentResolver().query(
            LogProvider.entryUri,
            LogProvider.EntryColumns.columns,
            "user=?",
            new String[]{ String.valueOf(user.id) },
            "date " + sortOrder
        );

        if (cursor == null)
        {
            progressDialog.cancel();
            Toaster.makeText(mContext, mContext.getString(R.string.OperationFailed), Toast.LENGTH_LONG).show();
            cancel(true);
            return;
        }

        if (!cursor.moveToFirst())
        {
            progressDialog.cancel();
            cursor.close();
            Toaster.makeText(mContext, mContext.getString(R.string.NoDataAvailable), Toast.LENGTH_LONG).show();
            cancel(true);
            return;
        }

        // Initialise the progress dialog
        progressDialog.max = cursor.getCount();

        // Create export directory, if necessary
        try
        {
            new File(ExportLocation.baseDir).mkdirs();
        }
        catch (SecurityException ignored)
        {
            Toaster.makeText(mContext, mContext.getString(R.string.OperationFailed), Toast.LENGTH_LONG).show();
        }
    }

    // Export user data to XML format
    private Operation exportXml()
    {
        Operation operation = Operation.INVALID;

        try
        {
            if (!outputFile.createNewFile())
            {
                return operation;
            }

            if (dateFormat == null)
            {
                dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            }

            final String[] columnNames = cursor.getColumnNames();
            final int columnCount = cursor.getColumnCount();

            // Tells the amount of milliseconds that needs to be added to UTC time to get local time
            final String timeZoneOffsetMillis = BigDecimal.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis())).toPlainString();

            final String weightUnit = BPLApp.getWeightUnit();
            final FileOutputStream fos = new FileOutputStream(outputFile);

            // Start writing the XML document
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, "entries");
            serializer.attribute(null, "count", String.valueOf(cursor.getCount()));
            serializer.attribute(null, "version", "31");

            String columnName;
            while (!cursor.isAfterLast())
            {
                final HashSet<String> tagSet = TagUtils.getTags(mContext, cursor.getInt(0));

                serializer.startTag(null, "entry");

                for (int i = 0; i < columnCount; ++i)
                {
                    columnName = columnNames[i];
                    serializer.startTag(null, columnName);

                    switch (columnName)
                    {
                        // Save date in a user-friendly format, but also include a timestamp
                        case "date":
                        {
                            // Raw timestamp
                            final long rawTimeMillis = cursor.getLong(i);
                            final String rawTime = BigDecimal.valueOf(rawTimeMillis).toPlainString();

                            serializer
                                .attribute(null, "utc", timeZoneOffsetMillis)
                                .attribute(null, "raw", rawTime)
                                .text(dateFormat.format(new java.sql.Date(rawTimeMillis)));

                            break;
                        }

                        // For sites and positions, include index and name
                        case "site":
                        {
                            final int sitePosition = cursor.getInt(i);
                            final String siteName = siteNames[sitePosition];

                            serializer
                                .attribute(null, "idx", String.valueOf(sitePosition))
                                .text(siteName);

                            break;
                        }
                        case "position":
                        {
                            final int posPosition = cursor.getInt(i);
                            final String posName = positionNames[posPosition];

                            serializer
                                .attribute(null, "idx", String.valueOf(posPosition))
                                .text(posName);

                            break;
                        }

                        // For weight include unit identifier
                        case "weight":
                        {
                            final String weight = cursor.isNull(i) ? "" : BigDecimal.valueOf(cursor.getDouble(i) * weightFactor).toPlainString();

                            serializer
                                .attribute(null, "unit", weightUnit)
                                .text(weight);

                            break;
                        }

                        // Just do regular text dump
                        default:
                        {
                            final String value = cursor.getString(i);
                            serializer.text(value == null ? "" : value);
                        }
                    }

                    serializer.endTag(null, columnName);
                }

                // Write out associated tags, if any
                serializer.startTag(null, "tags");
                serializer.attribute(null, "count", String.valueOf(tagSet.size()));

                for (final String tag : tagSet)
                {
                    serializer.startTag(null, "tag");
                    serializer.text(tag);
                    serializer.endTag(null, "tag");
                }

                serializer.endTag(null, "tags");

                // End of the <entry> block
                serializer.endTag(null, "entry");
                serializer.flush();

                publishProgress(new Integer[]{ cursor.getPosition() + 1 });
                cursor.moveToNext();
            }

            // End of the <entries> block
            serializer.endTag(null, "entries");
            serializer.endDocument();
            cursor.close();

            operation = Operation.SUCCESS;
        }
        catch (SecurityException | IOException ignored) {}

        return operation;
    }

    private Operation exportJson()
    {
        Operation operation = Operation.INVALID;

        try
        {
            if (!outputFile.createNewFile())
            {
                return operation;
            }

            final int entryColumnCount = LogProvider.EntryColumns.columns.length;
            final BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile), 8192);

            writer.write("{\"entries\":[");

            while (!cursor.isAfterLast())
            {
                final HashSet<String> tagList = TagUtils.getTags(mContext, cursor.getInt(0));
                final JSONObject entry = new JSONObject();

                for (int i = 0; i < entryColumnCount; ++i)
                {
                    switch (LogProvider.EntryColumns.columns[i])
                    {
                        // Store timestamp in user's chosen format
                        case "date":
                        {
                            final long rawTime = cursor.getLong(i);

                            if (prettyDates)
                            {
                                entry.put("date", dateFormat.format(new java.sql.Date(rawTime)));
                            }
                            else
                            {
                                entry.put("date", BigDecimal.valueOf(rawTime * 0.001).longValue());
                            }

                            break;
                        }

                        // Site ID as site name
                        case "site":
                        {
                            entry.put("site", siteNames[cursor.getInt(i)]);

                            break;
                        }

                        // Do the same for position
                        case "position":
                        {
                            entry.put("position", positionNames[cursor.getInt(i)]);

                            break;
                        }

                        // Multiply weight by currently active multiplier; a reading without one has none
                        case "weight":
                        {
                            entry.put("weight", cursor.isNull(i) ? null : (cursor.getDouble(i) * weightFactor));

                            break;
                        }

                        // Other columns are stored as text
                        default:
                        {
                            entry.put(LogProvider.EntryColumns.columns[i], cursor.getString(i));
                        }
                    }
                }

                final String[] tags = new String[tagList.size()];
                tagList.toArray(tags);
                entry.put("tag", new JSONArray(tags));

                if (cursor.isLast())
                {
                    writer.write(entry.toString());
                }
                else
                {
                    writer.write(entry.toString().concat(","));
                }

                writer.flush();

                publishProgress(new Integer[]{ cursor.getPosition() + 1 });
                cursor.moveToNext();
            }

            writer.write("]}");
            writer.close();
            cursor.close();

            operation = Operation.SUCCESS;
        }
        catch (SecurityException | IOException ignored) {}
        catch (JSONException e) { operation = Operation.FAIL_GENERAL; }

        return operation;
    }

    private Operation exportCsv()
    {
        Operation operation = Operation.INVALID;

        try
        {
            if (!outputFile.createNewFile())
            {
                return operation;
            }

            final FileWriter fileWriter = new FileWriter(outputFile);
            final CSVWriter csv = new CSVWriter(fileWriter);

            final int columnCount = cursor.getColumnCount();
            final String[] columns = cursor.getColumnNames();
            final String[] row = new String[columnCount + 5];
            System.arraycopy(columns, 0, row, 0, columnCount);

            row[row.length - 5] = "snum";
            row[row.length - 4] = "pnum";
            row[row.length - 3] = "wunit";
            row[row.length - 2] = "dfmt";
            row[row.length - 1] = "tags";

            final String weightUnit = BPLApp.getWeightUnit();
            final String prettyFlag = Boolean.toString(!prettyDates);

            csv.writeNext(row);
            while (!cursor.isAfterLast())
            {
                final HashSet<String> tagSet = TagUtils.getTags(mContext, cursor.getInt(0));

                for (int i = 0; i < columnCount; ++i)
                {
                    switch (LogProvider.EntryColumns.columns[i])
                    {
                        // Save date as formatted text or raw timestamp, plus tags and date format flag
                        case "date":
                        {
                            final long rawTime = cursor.getLong(i);
                            row[row.length - 1] = Joiner.on(",").join(tagSet);
                            row[row.length - 2] = prettyFlag;

                            if (prettyDates)
                            {
                                row[i] = dateFormat.format(new java.sql.Date(rawTime));
                            }
                            else
                            {
                                row[i] = String.valueOf(rawTime);
                            }

                            break;
                        }

                        case "site":
                        {
                            row[row.length - 5] = cursor.getString(i);
                            row[i] = siteNames[cursor.getInt(i)];

                            break;
                        }

                        case "position":
                        {
                            row[row.length - 4] = cursor.getString(i);
                            row[i] = positionNames[cursor.getInt(i)];

                            break;
                        }

                        case "weight":
                        {
                            row[row.length - 3] = weightUnit;
                            row[i] = cursor.isNull(i) ? "" : Double.toString(cursor.getDouble(i) * weightFactor);

                            break;
                        }

                        default:
                        {
                            row[i] = cursor.getString(i);
                        }
                    }
                }

                csv.writeNext(row);
                publishProgress(new Integer[]{ cursor.getPosition() + 1 });
                cursor.moveToNext();
            }

            csv.flush();
            csv.close();
            cursor.close();

            return (csv.checkError() ? Operation.FAIL_PARTIAL : Operation.SUCCESS);
        }
        catch (SecurityException | IOException ignored) {}

        return operation;
    }

    private Operation exportExcel()
    {
        Operation operation = Operation.INVALID;

        try
        {
            if (!outputFile.createNewFile())
            {
                return operation;
            }

            final LinkedHashMap<String, String> exportedColumns = new LinkedHashMap<>();
            final Resources resources = mContext.getResources();

            exportedColumns.put("systolic", resources.getString(R.string.Systolic));
            exportedColumns.put("diastolic", resources.getString(R.string.Diastolic));
            exportedColumns.put("pulse", resources.getString(R.string.Pulse));
            exportedColumns.put("ireg_pulse", resources.getString(R.string.IrregularPulse));
            exportedColumns.put("site", resources.getString(R.string.SitePrompt));
            exportedColumns.put("position", resources.getString(R.string.PositionPrompt));
            exportedColumns.put("weight", resources.getString(R.string.Weight));
            exportedColumns.put("comment", resources.getString(R.string.Comment));
            exportedColumns.put("_id", "");

            final SpreadsheetExporter exporter = new SpreadsheetExporter(mContext, cursor, exportedColumns);
            exporter.rowListener = this;
            exporter.dateColumnName = "date";
            final SpreadsheetExporter builtExporter = exporter.buildWorkbook();

            if (builtExporter.workbook == null)
            {
                throw new UnsupportedOperationException("No workbook to work with");
            }

            final OutputStream stream = new FileOutputStream(outputFile);
            final m workbook = builtExporter.workbook;
            final n fileSystem = new n((byte) 0);

            // Write the workbook and its property streams into the file system, then out to the file
            try
            {
                final List excludedEntries = new ArrayList<>(1);
                fileSystem.b(new ByteArrayInputStream(workbook.getBytes()), "Workbook");

                if (!workbook.awi)
                {
                    workbook.Jt();
                }

                final ab summaryInformation = workbook.cJf;
                if (summaryInformation != null)
                {
                    d.a.b.b_2.a("\u0005SummaryInformation", summaryInformation, fileSystem);
                    excludedEntries.add("\u0005SummaryInformation");
                }

                if (!workbook.awi)
                {
                    workbook.Jt();
                }

                final i documentSummaryInformation = workbook.cJg;
                if (documentSummaryInformation != null)
                {
                    d.a.b.b_2.a("\u0005DocumentSummaryInformation", documentSummaryInformation, fileSystem);
                    excludedEntries.add("\u0005DocumentSummaryInformation");
                }

                if (workbook.dbJ)
                {
                    excludedEntries.addAll(Arrays.asList(d.a.b.c.a.b_2.cKS));
                    j.a(new d.a.b.d.b.k(workbook.cJh, excludedEntries), new d.a.b.d.b.k(fileSystem.Mq(), excludedEntries));
                    fileSystem.Mq().b(workbook.cJh.dch.ddv);
                }

                fileSystem.Mp();
                fileSystem.dcI.e(stream);
            }
            finally
            {
                fileSystem.close();
            }

            stream.flush();
            stream.close();

            operation = Operation.SUCCESS;
        }
        catch (IOException ignored) {}

        return operation;
    }

    @Override
    protected Object doInBackground(Object... values)
    {
        final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()).toUpperCase(Locale.getDefault());
        final String userSuffix = String.format("_%s", user.safeName);
        final String fileName = String.format("export-%s", timestamp) + userSuffix;
        final Integer op = (Integer) values[0];

        Operation operation;

        switch (op)
        {
            case 11:
            {
                outputFile = new File(ExportLocation.baseDir, fileName + ".csv");
                operation = exportCsv();

                break;
            }
            case 12:
            {
                outputFile = new File(ExportLocation.baseDir, fileName + ".xml");
                operation = exportXml();

                break;
            }
            case 13:
            {
                outputFile = new File(ExportLocation.baseDir, fileName + ".json");
                operation = exportJson();

                break;
            }
            case 14:
            {
                outputFile = new File(ExportLocation.baseDir, fileName + ".xls");
                operation = exportExcel();

                break;
            }
            default:
            {
                operation = Operation.FAIL_GENERAL;
            }
        }

        return operation.code;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        Integer[] progress = (Integer[]) values;
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Object parameter)
    {
        Integer result = (Integer) parameter;

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (callback == null)
        {
            // Pop up a custom dialogue to allow user to choose to send the file
            if (result == Operation.SUCCESS.code)
            {
                // Prompt user to send the file
                AlertDialog.Builder alert = DialogHelper.createDialogWithMessage(mContext, 17, R.string.Send);

                alert.setCancelable(true);
                alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/*")
                            .putExtra(Intent.EXTRA_SUBJECT, "[" + mContext.getString(R.string.Export).toUpperCase(Locale.getDefault()) + "] " + mContext.getString(R.string.app_long_name))
                            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));

                        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.Send)));
                    }
                });

                alert.setMessage(mContext.getString(R.string.SendExportFile) + "\n\n" + outputFile.getPath());
                alert.show();

                return;
            }
            else if (result == Operation.FAIL_EMPTY_DATA_SET.code)
            {
                Toaster.makeText(mContext, mContext.getString(R.string.EmptyCursor), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toaster.makeText(mContext, mContext.getString(R.string.OperationFailed), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putSerializable("actionOrigin", actionOrigin);
            bundle.putInt("resultCode", result);
            bundle.putString("filePath", outputFile.getAbsolutePath());
            callback.onResult(bundle);
        }
    }
}

package com.cyvivio.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.callback.StateListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.BloodPressureClassifier;
import com.cyvivio.util.ChartDataProvider;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.util.TagUtils;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.SimpleDataAdapter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report builder
 *
 * Responsible for building report page and its individual components in the form of a JSON object
 * that is later passed on to its template to be processed.
 */
public class ReportExporter extends AsyncTask<Void, Void, String[]> {
    /**
     * Package-private because ShareListener reads it to build the share intent and start the
     * chooser.
     */
    final Context mContext;
    private int reportDays;
    private boolean useAverages = true;
    private ProgressDialog2 progressDialog;
    private ChartDataProvider mDataCache;
    private StateListener resultCallback;
    private AppPaths.CloudAction actionOrigin;

    private final BloodPressureClassifier.ClassificationStandard classification;

    /**
     * Read once when the class loads and shared with ShareListener. All number and plural
     * formatting in the report uses this locale, so a locale change while the process runs is not
     * picked up.
     */
    static final Locale defaultLocale = Locale.getDefault();

    /**
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String[] doInBackground(Void... params) {
        // Runs off the UI thread. Every database and content resolver query for the report happens
        // here. The UI only sees the returned array in onPostExecute.
        return buildReport();
    }

    /**
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(final String[] result) {
        // The progress dialog from onPreExecute is closed first, whatever the outcome.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The result layout is fixed: [0] report JSON, [1] table rows HTML, [2] error code. A null
        // code means success.
        final String json = result[0];
        final String tableRows = result[1];

        // Check passed value for error code
        final String errorCode = result[2];

        // A code other than "-5" or "-2" ends here without any message.
        if (errorCode != null) {
            // Handle errors, if any, for unsuccessful report completion
            if (errorCode.equals("-5")) {
                Toaster.makeToast(
                    mContext,
                    mContext.getString(R.string.NoDataAvailable),
                    0
                ).show();
            }
            else if (errorCode.equals("-2")) {
                Toaster.makeToast(
                    mContext,
                    mContext.getString(R.string.OperationFailed),
                    0
                ).show();
            }
        }
        else {
            // If no error code has been passed in the result, assume report was completed
            // successfully, so write the report file from its template
            if (json != null) {
                // The file name is fixed, so each export replaces the previous report in the app
                // directory.
                final File out = new File(AppPaths.appDir + "/report.html");

                try {
                    if (out.exists()) {
                        out.delete();
                        out.createNewFile();
                    }

                    // Report template
                    final InputStream is = mContext.getResources().openRawResource(R.raw.report);
                    final BufferedInputStream bufferedStream = new BufferedInputStream(new DataInputStream(is));
                    final FileOutputStream fos = new FileOutputStream(out);
                    // The template is read completely into memory because the placeholders are
                    // replaced in the whole text at once.
                    final byte[] buffer = new byte[8192];
                    final StringBuilder sb = new StringBuilder(8192);
                    int read;
                    while ((read = bufferedStream.read(buffer)) != -1) {
                        sb.append(new String(buffer, 0, read));
                    }
                    bufferedStream.close();
                    is.close();

                    String report = sb.toString();

                    // Fill the template placeholders with translated titles, report data and table rows
                    if (report.contains("%REPORT_TITLE%")) {
                        report = report.replace(
                            "%REPORT_TITLE%",
                            mContext.getString(R.string.app_long_name)
                        );
                    }

                    if (report.contains("%REPORT_SUBTITLE%")) {
                        report = report.replace(
                            "%REPORT_SUBTITLE%",
                            mContext.getString(R.string.RepSubtitle)
                        );
                    }

                    if (report.contains("%REPORT_DATA%")) {
                        // The JSON goes into the page unescaped. The template must put this
                        // placeholder where a JavaScript object literal is valid.
                        report = report.replace("%REPORT_DATA%", json);
                    }

                    if (report.contains("%REPORT_TBODY%")) {
                        // Each cell in tableRows is already HTML-encoded, so the rows are inserted
                        // as they are.
                        report = report.replace("%REPORT_TBODY%", tableRows);
                    }

                    fos.write(report.getBytes());
                    fos.flush();
                    fos.close();
                }
                catch (final IOException e) {
                    Toaster.makeToast(mContext, R.string.OperationFailed, 0)
                            .show();
                    e.getMessage();
                    return;
                }

                // Whether a callback is set decides the outcome. Without one, the user is asked
                // whether to send the file. With one, the file path is handed back instead.
                if (resultCallback == null) {
                    // Display alert with "send report" option
                    DialogHelper.createDialogWithMessage(mContext, 17,
                            R.string.Send)
                            .setNegativeButton(android.R.string.no, new DismissListener(this))
                            .setPositiveButton(android.R.string.yes, new ShareListener(this, out))
                            .setMessage(R.string.SendReportFile).show();
                } else {
                    // Delegate action to callback
                    final Bundle b = new Bundle();
                    // The callback reads these keys: actionOrigin (as given to withCallback),
                    // resultCode and filePath.
                    b.putSerializable("actionOrigin", actionOrigin);
                    b.putInt("resultCode", Activity.RESULT_OK);
                    b.putString("filePath", out.getAbsolutePath());
                    resultCallback.onSaveState(b);
                }
            }
            else {
                Toaster.makeToast(mContext, R.string.OperationFailed, 0).show();
            }
        }
    }

    /**
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is already showing while the
        // queries run.
        progressDialog = DialogHelper.createTitledDialog(mContext, R.string.Exporting);
        progressDialog.show();

        // Make sure the app data directory exists
        try {
            // mkdirs returns false without an exception when the directory already exists. Only a
            // SecurityException is reported.
            final File f = new File(AppPaths.PrefsTable.baseDir);
            f.mkdirs();
        }
        catch (final SecurityException e) {
            Toaster.makeToast(
                mContext,
                mContext.getString(R.string.OperationFailed),
                1
            ).show();
        }
    }

    /**
     * The averaging and classification preferences are read once here. Changes made after
     * construction do not affect this instance.
     */
    public ReportExporter(final Context context) {
        mContext  = context;

        // Read bp averaging/classification settings from preferences
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        useAverages = myPrefs.getBoolean("chartsUseAverages", true);

        final String classValue = myPrefs.getString(
            "bpClassification",
            AppPaths.SettingKeys.defaultClassification
        );

        assert classValue != null;
        // The stored preference must exactly match a ClassificationStandard constant name. Any
        // other value makes valueOf throw IllegalArgumentException from the constructor.
        classification = Enum.valueOf(BloodPressureClassifier.ClassificationStandard.class, classValue);
    }

    /**
     * Optional callback to receive the path to report file.
     *
     * Default behavior is to offer the report to be sent.
     *
     * @param resultCallback receiver of the report file path
     * @param actionOrigin action passed back to the callback
     *
     * @return this report exporter
     */
    public final ReportExporter withCallback(
        final StateListener resultCallback, final AppPaths.CloudAction actionOrigin
    ) {
        // Must be called before execute(), because onPostExecute reads both fields. It returns
        // this so calls can be chained.
        this.resultCallback = resultCallback;
        this.actionOrigin = actionOrigin;
        return this;
    }

    /**
     * The provider is created on first use by a chart builder. All instances lock on the same
     * class object.
     */
    private ChartDataProvider getDataCache() {
        if (mDataCache == null) {
            synchronized (ChartDataProvider.class) {
                if (mDataCache == null) {
                    mDataCache = new ChartDataProvider(mContext);
                }
            }
        }
        return mDataCache;
    }

    /**
     * Builds a json string consisting of parameters, statistics and chart data
     * used to generate the report page. The string is later passed on to a .js
     * bundled with the report template.
     *
     * @return {@link String} array<br>
     *          json report data, table rows and an error code (null on success)
     */
    private String[] buildReport() {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A value of 0 means no date limit: all of the user's entries and no timeframe suffix on
        // chart titles.
        reportDays = myPrefs.getInt("reportDays", 30);

        final JSONObject json = new JSONObject();
        final JSONObject js2 = new JSONObject();
        final JSONArray js3 = new JSONArray();

        // Timeframes reserved for averaged values
        final int[] displayTimeframes = { 90, 30, 14 };

        String timeframe;
        if (reportDays == 0) {
            timeframe = "";
        }
        else {
            // use plurals to display appropriate translations
            timeframe = String.format(defaultLocale, ": %s %s", mContext.getString(R.string.Last), String.format(
                defaultLocale,
                mContext.getResources().getQuantityString(R.plurals.Days, reportDays), reportDays
            ));
        }

        try {
            /**
             * General report headers & strings
             */
            json.put("title", mContext.getString(R.string.app_long_name));
            json.put("subtitle", mContext.getString(R.string.RepSubtitle));

            /**
             * User details
             */
            json.put("userd", mContext.getString(R.string.RepUDetails));

            // User name
            json.accumulate("uname", mContext.getString(R.string.RepUNameL));
            final Cursor cur1 = mContext.getContentResolver().query(
                LogProvider.userUri,
                new String[] { "name" },
                "_id=?",
                new String[] { String.valueOf(BPLApp.getCurrentUser().id) },
                null
            );

            // Used when the user row cannot be read.
            String out = "default";

            if (cur1 != null) {
                if (cur1.moveToFirst()) {
                    out = cur1.getString(0);
                }
                cur1.close();
            }
            json.accumulate("uname", out);

            // User age
            json.accumulate("uage", mContext.getString(R.string.RepUAgeL));

            // The dob>0 condition leaves out an unset birth value. In that case the age stays -1.
            final Cursor cur6 = mContext.getContentResolver().query(
                LogProvider.userUri,
                new String[] { "dob" },
                "_id=? AND dob>?",
                new String[] { String.valueOf(BPLApp.getCurrentUser().id), "0" },
                null
            );

            int out2 = -1;

            if (cur6 != null) {
                if (cur6.moveToFirst()) {
                    // The age is the current year minus the stored value, so the dob column is
                    // treated as a year. A result of 0 or less is shown as NA.
                    out2 = Calendar.getInstance().get(Calendar.YEAR) - cur6.getInt(0);
                }
                cur6.close();
            }
            json.accumulate("uage", out2 > 0 ? out2 : mContext.getString(R.string.NA));

            // User gender
            json.accumulate("ugender", mContext.getString(R.string.RepGenderL));

            final Cursor cur3 = mContext.getContentResolver().query(
                LogProvider.userUri,
                new String[] { "ismale" },
                "_id=?",
                new String[] { String.valueOf(BPLApp.getCurrentUser().id) },
                null
            );

            int out3 = -1;

            if (cur3 != null) {
                if (cur3.moveToFirst()) {
                    out3 = cur3.getInt(0);
                }
                cur3.close();
            }

            final String gender;
            // The default label falls through to -1, so any value other than 0 or 1 shows as NA.
            switch (out3) {
                default:
                case -1:
                    gender = mContext.getString(R.string.NA);
                    break;
                case 0:
                    gender = mContext.getString(R.string.RepGenderF);
                    break;
                case 1:
                    gender = mContext.getString(R.string.RepGenderM);
                    break;
            }
            json.accumulate("ugender", gender);

            // User height
            json.accumulate("uheight", mContext.getString(R.string.RepUHeightL));
            final boolean metric = BPLApp.isMetric();

            final Cursor cur5 = mContext.getContentResolver().query(
                LogProvider.userUri,
                new String[] { "height" },
                "_id=?",
                new String[] { String.valueOf(BPLApp.getCurrentUser().id) },
                null
            );

            String heightString;
            int feet = 0, inches = 0;

            if (cur5 != null) {
                if (cur5.moveToFirst()) {
                    // The stored height is in centimetres. In the metric branch, feet and inches
                    // actually hold metres and centimetres. For example, 175 gives 1 and 75, shown
                    // as "1m 75cm".
                    final double height = cur5.getDouble(0);

                    if (metric) {
                        feet = (int) Math.floor(height * 0.01);
                        inches = (int) (height - feet * 100);
                    }
                    else {
                        // centimetres to inches, then whole feet
                        final double inch = height * 0.3937007874015748;
                        // For example, 175 cm is 68.9 in. floor(68.9 / 12) gives 5 ft, and
                        // (int)(68.9 - 60) gives 8 in.
                        feet = (int) Math.floor(inch * 0.08333333333333333);
                        inches = (int) (inch - feet * 12);
                    }
                }
                cur5.close();
            }

            // Zero parts, whether from a missing row or a zero height, display as NA.
            if (feet == 0 && inches == 0) {
                heightString = mContext.getString(R.string.NA);
            }
            else {
                heightString = metric ? feet + "m " + inches + "cm" : feet + " " + mContext.getString(R.string.Feet) + " " + inches + " " + mContext.getString(R.string.Inches);
            }

            json.accumulate("uheight", heightString);

            /**
             * Average statistics
             */

            // Stats labels
            js2.put("labels", js3);
            // Label slots 0 to 2 name the three averaged values. Slots 3 to 5 name the timeframes
            // in displayTimeframes order.
            js3.put(0, mContext.getString(R.string.BP));
            js3.put(1, mContext.getString(R.string.Pulse));
            js3.put(2, mContext.getString(R.string.Weight));

            js3.put(3, String.format(
                defaultLocale,
                "%s %s",
                mContext.getString(R.string.Last),
                String.format(
                    defaultLocale,
                    mContext.getResources().getQuantityString(R.plurals.Days, displayTimeframes[0]), displayTimeframes[0]
                )
            ));
            js3.put(4, String.format(
                defaultLocale,
                "%s %s",
                mContext.getString(R.string.Last),
                String.format(
                    defaultLocale,
                    mContext.getResources().getQuantityString(R.plurals.Days, displayTimeframes[1]), displayTimeframes[1]
                )
            ));
            js3.put(5, String.format(
                defaultLocale,
                "%s %s",
                mContext.getString(R.string.Last),
                String.format(
                    defaultLocale,
                    mContext.getResources().getQuantityString(R.plurals.Days, displayTimeframes[2]), displayTimeframes[2]
                )
            ));

            js2.put("title", mContext.getString(R.string.Average));

            /**
             * Report Statistics
             */
            final JSONArray js4 = new JSONArray();
            // Dates are stored in milliseconds, hence /1000 for unixepoch. The comparison is per
            // calendar day. Without a 'localtime' modifier both sides use UTC days. A value of 30
            // covers the last 30 days plus today.
            final String logCondition = reportDays != 0
                    ? "user=? AND date(date/1000,'unixepoch','start of day') >= date('now','start of day','-" + reportDays
                    + " days')" : "user=?";

            // An aggregate with no GROUP BY always returns exactly one row. With no matching
            // entries, COUNT is 0 and MIN and MAX are null.
            final String query = "SELECT COUNT(_id), MIN(date), MAX(date) FROM entries WHERE "
                    + logCondition + " LIMIT 1;";

            final SQLiteDatabase db = LogProvider.LogDbHelper.getInstance(mContext).getReadableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(BPLApp.getCurrentUser().id)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // rstats is [count, first entry ms, last entry ms], matching the first three
                    // header labels.
                    js4.put(cursor.getInt(0));
                    js4.put(cursor.getLong(1));
                    js4.put(cursor.getLong(2));
                }
                cursor.close();
            }
            // The cursor is already closed, so only the database is closed here. Later
            // getReadableDatabase calls open it again.
            closeQuietly(cursor, db);
            json.put("rstats", js4);

            /**
             * Chart averages & records
             */
            json.put("sc", mContext.getString(R.string.RepSC));
            json.put("hc", mContext.getString(R.string.RepHC));
            json.put("sr", mContext.getString(R.string.RepSR));
            json.put("hr", mContext.getString(R.string.RepHR));

            /**
             * Report entries data
             */
            json.accumulate("header", mContext.getString(R.string.RepRecords));
            json.accumulate("header", mContext.getString(R.string.RepFirstR));
            json.accumulate("header", mContext.getString(R.string.RepLastR));
            json.accumulate("header", mContext.getString(R.string.RepDateL));
            json.accumulate("header", mContext.getString(R.string.Systolic) + " (mmHg)");
            json.accumulate("header", mContext.getString(R.string.Diastolic) + " (mmHg)");
            json.accumulate("header", mContext.getString(R.string.Pulse) + " (" + mContext.getString(R.string.PulseUnit) + ")");
            json.accumulate("header", mContext.getString(R.string.Weight) + " (" + BPLApp.getWeightUnit() + ")");
            json.accumulate("header", mContext.getString(R.string.Comment));
            json.accumulate("header", mContext.getString(R.string.Tags));

            // Get blood pressure, pulse & weight averages for our timeframes
            for (int timeFrame=0; timeFrame<3; timeFrame++) {
                final JSONArray averageData = new JSONArray();

                final String timeCondition2 = " date(date/1000,'unixepoch','start of day') >= " +
                        "date('now','start of day','-" + displayTimeframes[timeFrame] + " days')" +
                        " AND user=?";

                // Placeholders bind in text order: user first, then for_stats. Only entries marked
                // for_stats=1 with both values present are averaged.
                final String bpQuery = "SELECT AVG(systolic), AVG(diastolic) FROM entries WHERE " + timeCondition2 +
                        " AND systolic NOT NULL" +
                        " AND diastolic NOT NULL" +
                        " AND for_stats=?";

                final SQLiteDatabase db7 = LogProvider.LogDbHelper
                        .getInstance(mContext).getReadableDatabase();

                final Cursor cur7 = db7.rawQuery(bpQuery, new String[]{
                        String.valueOf(BPLApp.getCurrentUser().id), "1"
                });

                final String na = mContext.getString(R.string.NA);
                // Each slot keeps NA unless its query returns an average (AVG gives NULL when no
                // entry qualifies): [0] blood pressure, [1] pulse, [2] weight.
                final String[] out7 = { na, na, na };
                
                if (cur7 != null && cur7.moveToFirst() && !cur7.isNull(0)) {
                    // getInt truncates the average. For example, 121.7/78.4 is shown as "121/78".
                    final int sys = cur7.getInt(0);
                    final int dia = cur7.getInt(1);
                    out7[0] = String.valueOf(sys) + "/" + String.valueOf(dia);
                }

                if (cur7 != null) {
                    cur7.close();
                }

                final String pulseQuery = "SELECT AVG(pulse) FROM entries WHERE " +
                        timeCondition2 + " AND pulse NOT NULL" +
                        " AND pulse>0" +
                        " AND for_stats=1";

                final Cursor cursor13 = db7.rawQuery(pulseQuery, new String[] {
                        String.valueOf(BPLApp.getCurrentUser().id)
                });

                if (cursor13 != null && cursor13.moveToFirst() && !cursor13.isNull(0)) {
                    final int pulse = cursor13.getInt(0);
                    // The pulse>0 condition leaves zero pulses out of the average.
                    out7[1] = String.valueOf(pulse).concat(mContext.getString(R.string.PulseUnit));
                }

                if (cursor13 != null) {
                    cursor13.close();
                }

                final String weightQuery = "SELECT AVG(weight) FROM entries WHERE " +
                        timeCondition2 + " AND weight NOT NULL" +
                        " AND weight>0" +
                        " AND for_stats=1";

                final Cursor weightCursor = db7.rawQuery(weightQuery, new String[] {
                        String.valueOf(BPLApp.getCurrentUser().id)
                });

                if (weightCursor != null && weightCursor.moveToFirst() && !weightCursor.isNull(0)) {
                    double weight = weightCursor.getDouble(0);
                    // The stored weight is multiplied by the factor for the display unit that
                    // getWeightUnit names.
                    weight *= BPLApp.getWeightFactor();
                    // The result is rounded half-even to two places. For example, 72.456 becomes
                    // "72.46", followed by the unit.
                    out7[2] = new BigDecimal(weight)
                            .setScale(2, RoundingMode.HALF_EVEN)
                            .toPlainString()
                            .concat(BPLApp.getWeightUnit());
                }

                if (weightCursor != null) {
                    weightCursor.close();
                }

                // The database is closed on every pass. The next pass opens it again through
                // getReadableDatabase.
                closeQuietly(weightCursor, db7);

                for (int i1=0; i1<3; i1++) {
                    averageData.put(i1, out7[i1]);
                }
                js2.put("avg" + timeFrame, averageData);
            }

            json.put("averages", js2);

            /**
             * Build graph data sets
             * Includes all possible charts
             */
            json.put("chart0", buildBpOverviewJson());
            json.put("chart0h", mContext.getString(R.string.BPOverview) + timeframe);
            // The report script receives 1 or 0 for whether chart0 uses averaged series, taken
            // from chartsUseAverages.
            json.put("chart0a", useAverages ? 1 : 0);

            json.put("chart1", buildBpDistributionJson());
            json.put("chart1h", mContext.getString(R.string.BPDistribution) +
                    timeframe);

            json.put("chart2", buildPercentilesJson());
            json.put("chart2h",
                    mContext.getString(R.string.BPPercentiles) + timeframe);
            // This string is parsed as lenient JSON with single-quoted values. A translated label
            // containing a single quote makes the parse throw. The whole report then returns "-2".
            String template = "{x: '" + mContext.getString(R.string.Percentile) + "', y: ''}";
            json.put("chart2l", new JSONObject(template));

            json.put("chart3", buildScatterJson());
            json.put("chart3h",
                    mContext.getString(R.string.Systolic) + " / " +
                            mContext.getString(R.string.Diastolic) + timeframe);
            template = "{x: '" + mContext.getString(R.string.Systolic) + "', y: '"
                    + mContext.getString(R.string.Diastolic) +"'}";
            json.put("chart3l", new JSONObject(template));

            json.put("chart4", buildMapToWeightJson());
            json.put("chart4h", mContext.getString(R.string.MAPToWeight) +
                    timeframe);
            template = "{x: '" + mContext.getString(R.string.Weight) + " [" + BPLApp.getWeightUnit()
                    + "]"+ "', y: '" + mContext.getString(R.string.MAP) +"'}";
            json.put("chart4l", new JSONObject(template));

            json.put("chart5", buildPulseDistributionJson());
            json.put("chart5h", mContext.getString(R.string.PLSDistribution) +
                    timeframe);

            json.put("chart6", buildWeightOverviewJson());
            json.put("chart6h", mContext.getString(R.string.WGHOverview) +
                    timeframe);

            json.put("chart7", buildDistributionJson());
            json.put("chart7h", mContext.getString(R.string.WGHDistribution) +
                    timeframe);

            json.put("noDataMsg", mContext.getString(R.string.NoDataAvailable));

            json.accumulate("rdate", mContext.getString(R.string.RepDateL));
            // rdate is [label, generation time in epoch ms].
            json.accumulate("rdate", Calendar.getInstance().getTimeInMillis());
        }
        catch (final JSONException e) {
            // Any JSONException discards the whole report. onPostExecute then shows
            // OperationFailed.
            return new String[] { null, null, "-2" };
        }

        // The table rows are built last, still on the background thread, and reuse the reportDays
        // value read above.
        return new String[] { json.toString(), buildTableRows(), null };
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildScatterJson() {
        // Series keep their map insertion order. Series i takes colors[i], and this list has one
        // entry.
        final LinkedHashMap<String, SimpleDataAdapter<Double, Double>> seriesMap =
                getDataCache().buildSystolicDiastolicSeries(reportDays);

        final JSONArray jSeriesArray = new JSONArray();
        JSONArray jDataArray;

        if (seriesMap != null) {
            final String[] keys = new String[seriesMap.keySet().size()];
            seriesMap.keySet().toArray(keys);
            final String[] colors = {
                "#C22803"
            };

            int i, k, sCountS;
            for (i = 0, sCountS = keys.length; i < sCountS; i++) {
                final DataAdapter<Double, Double> v = seriesMap.get(keys[i]);
                jDataArray = new JSONArray();
                final int mSize = v.size();
                for (k = 0; k < mSize; k++) {
                    final Data<Double, Double> d = v.get(k);
                    final JSONArray d2 = new JSONArray();
                    // Each point is a two-element array, [x, y].
                    d2.put(d.getX());
                    d2.put(d.getY());
                    jDataArray.put(d2);
                }

                final JSONObject serieObject = new JSONObject();
                try {
                    serieObject.put("label", keys[i]);
                    serieObject.put("data", jDataArray);
                    serieObject.put("color", colors[i]);

                    jSeriesArray.put(i, serieObject);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildDistributionJson() {
        // There is one slice per weight bucket. Bucket j takes colors[j], so the seven colours
        // follow bucket order.
        final SimpleDataAdapter<String, Double> sda = getDataCache().buildWeightDistribution(reportDays);
        final JSONArray jSeriesArray = new JSONArray();

        if (sda != null) {
            int mSize = sda.size();
            final String[] colors = {
                "#A9E2F3", "#00BEFF", "#00CC00", "#FFD928",
                "#FF9000", "#E84C0C", "#C22803"
            };

            for (int j=0; j<mSize; j++) {
                try {
                    final JSONObject xObj = new JSONObject();
                    xObj.put("label", sda.get(j).getX());
                    xObj.put("data", sda.get(j).getY());
                    xObj.put("color", colors[j]);
                    jSeriesArray.put(j, xObj);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildWeightOverviewJson() {
        final LinkedHashMap<String, SimpleDataAdapter<Date, Double>> wDA =
                getDataCache().buildWeightSeries(useAverages, reportDays);

        final JSONArray jSeriesArray = new JSONArray();
        JSONArray jDataArray;

        if (wDA != null) {
            final String[] keys = new String[wDA.keySet().size()];
            wDA.keySet().toArray(keys);
            final String[] colors = {
                "#FF7612",
                "#FFD928",
                "#00BEFF"
            };
            int i, k, sCountS;
            for (i = 0, sCountS = keys.length; i < sCountS; i++) {
                final DataAdapter<Date, Double> v = wDA.get(keys[i]);
                jDataArray = new JSONArray();
                final int mSize = v.size();
                for (k = 0; k < mSize; k++) {
                    final Data<Date, Double> d = v.get(k);
                    final JSONArray d2 = new JSONArray();
                    // The x value is sent as epoch milliseconds for the date axis.
                    d2.put(d.getX().getTime());
                    d2.put(d.getY());
                    jDataArray.put(d2);
                }

                final JSONObject serieObject = new JSONObject();
                try {
                    serieObject.put("label", keys[i]);
                    serieObject.put("data", jDataArray);
                    serieObject.put("color", colors[i]);

                    jSeriesArray.put(i, serieObject);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildPulseDistributionJson() {
        // Category j takes colors[j]. The two colours follow the order of the provider's
        // categories.
        final SimpleDataAdapter<String, Double> pcDA =
                getDataCache().buildPulseDistribution(reportDays);
        final JSONArray jSeriesArray = new JSONArray();

        if (pcDA != null) {
            final String[] colors = {
                "#00CC00", "#7C1700"
            };
            final int mSize = pcDA.size();
            for (int j=0; j<mSize; j++) {
                try {
                    final JSONObject d = new JSONObject();
                    d.put("label", pcDA.get(j).getX());
                    d.put("data", pcDA.get(j).getY());
                    d.put("color", colors[j]);
                    jSeriesArray.put(j, d);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildMapToWeightJson() {
        // There is one series. Its points are [weight, MAP] pairs.
        final LinkedHashMap<String, SimpleDataAdapter<Double, Double>> mapWeightDA =
                getDataCache().buildMapWeightSeries(reportDays);
        final JSONArray jSeriesArray = new JSONArray();
        JSONArray jDataArray;

        if (mapWeightDA != null) {
            final String[] keys = new String[mapWeightDA.keySet().size()];
            mapWeightDA.keySet().toArray(keys);
            final String[] colors = {
                "#3366CC"
            };
            int i, k, sCountS;
            for (i = 0, sCountS = keys.length; i < sCountS; i++) {
                final DataAdapter<Double, Double> v = mapWeightDA.get(keys[i]);
                jDataArray = new JSONArray();
                final int mSize = v.size();
                for (k = 0; k < mSize; k++) {
                    final Data<Double, Double> d = v.get(k);
                    final JSONArray d2 = new JSONArray();
                    d2.put(d.getX());
                    d2.put(d.getY());
                    jDataArray.put(d2);
                }

                final JSONObject serieObject = new JSONObject();
                try {
                    serieObject.put("label", keys[i]);
                    serieObject.put("data", jDataArray);
                    serieObject.put("color", colors[i]);

                    jSeriesArray.put(i, serieObject);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildBpDistributionJson() {
        final SimpleDataAdapter<String, Double> bcDA =
                getDataCache().buildClassificationDistribution(reportDays, classification);
        final JSONArray jSeriesArray = new JSONArray();

        if (bcDA != null) {
            String[] colors = null;
            final int mSize = bcDA.size();
            for (int j = 0; j < mSize; j++) {
                try {
                    final JSONObject xObj = new JSONObject();
                    xObj.put("label", bcDA.get(j).getX());
                    xObj.put("data", bcDA.get(j).getY());

                    // The palette depends on the classification standard: 5 colours for JNC7, 6
                    // for AHA, 8 for ESC. Category j takes colors[j]. The catch covers only
                    // JSONException, so the IllegalStateException for an unknown standard leaves
                    // doInBackground.
                    switch(classification) {
                        case JNC7: {
                            colors = new String[] {
                                "#00BEFF", "#00CC00", "#FFD928", "#FF7612", "#C22803"
                            };
                            break;
                        }
                        case AHA: {
                            colors = new String[] {
                                "#00BEFF", "#00CC00", "#D1E808", "#FFD928", "#FF7612", "#C22803"
                            };
                            break;
                        }
                        case ESC: {
                            colors = new String[] {
                                "#00BEFF", "#00FF90", "#00CC00", "#D1E808", "#FFD928",
                                "#FF7612", "#C22803", "#FFE684"
                            };
                            break;
                        }
                        default: { throw new IllegalStateException("Unsupported classification standard"); }
                    }

                    xObj.put("color", colors[j]);
                    jSeriesArray.put(j, xObj);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildPercentilesJson() {
        final LinkedHashMap<String, double[]> bDA = getDataCache().buildBpArrays(reportDays);

        final JSONArray jSeriesArray = new JSONArray();
        JSONArray jDataArray;

        if (bDA != null) {
            final String[] keys = new String[bDA.keySet().size()];
            bDA.keySet().toArray(keys);
            final String[] colors = {
                "#C22803", "#00CC00"
            };
            int i, k, sCountS;
            for (i = 0, sCountS = keys.length; i < sCountS; i++) {
                final double[] percentileValues = bDA.get(keys[i]);
                // The percentile adapter receives the values in ascending order. The array from
                // the map is sorted in place.
                Arrays.sort(percentileValues);
                final DataAdapter<Double, Double> v = getDataCache().buildPercentileAdapter(percentileValues);

                jDataArray = new JSONArray();
                final int mSize = v.size();
                for (k = 0; k < mSize; k++) {
                    final Data<Double, Double> d = v.get(k);
                    final JSONArray d2 = new JSONArray();
                    d2.put(d.getX());
                    d2.put(d.getY());
                    jDataArray.put(d2);
                }

                final JSONObject serieObject = new JSONObject();
                try {
                    serieObject.put("label", keys[i]);
                    serieObject.put("data", jDataArray);
                    serieObject.put("color", colors[i]);

                    jSeriesArray.put(i, serieObject);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jSeriesArray;
    }

    /**
     * @return {@link JSONArray}
     */
    private JSONArray buildBpOverviewJson() {
        // Series i takes colors[i] in map order. Up to four series have a colour.
        final LinkedHashMap<String, SimpleDataAdapter<Date, Double>> bDA =
                getDataCache().buildBpSeries(useAverages, reportDays);
        final JSONArray jSeriesArray = new JSONArray();
        JSONArray jDataArray;

        if (bDA != null) {
            final String[] keys = new String[bDA.keySet().size()];
            bDA.keySet().toArray(keys);
            final String[] colors = {
                "#C22803", "#00CC00", "#3366CC", "#FF7612"
            };
            int i, k, sCountS;
            for (i = 0, sCountS = keys.length; i < sCountS; i++) {
                final DataAdapter<Date, Double> v = bDA.get(keys[i]);
                jDataArray = new JSONArray();
                final int mSize = v.size();
                for (k = 0; k < mSize; k++) {
                    final Data<Date, Double> d = v.get(k);
                    final JSONArray d2 = new JSONArray();
                    d2.put(d.getX().getTime());
                    d2.put(d.getY());
                    jDataArray.put(d2);
                }

                final JSONObject serieObject = new JSONObject();
                try {
                    serieObject.put("label", keys[i]);
                    serieObject.put("data", jDataArray);
                    serieObject.put("color", colors[i]);

                    jSeriesArray.put(i, serieObject);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jSeriesArray;
    }

    /**
     * Collect and return ready to use log rows HTML string
     *
     * @return String containing formatted <tr> elements
     */
    private String buildTableRows() {
        // Get sort order
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default "DESC" lists the newest entries first.
        final String sortOrder = myPrefs.getString("sortOrder", "DESC");

        final String logCondition = reportDays != 0
                ? "user=? AND date(date/1000,'unixepoch','start of day') >= date('now','start of day','-" + reportDays
                + " days')" : "user=?";

        final String query;
        // Column indexes are used below: 0 _id, 1 local date-time text, 2 systolic, 3 diastolic, 4
        // ireg_pulse, 5 pulse, 6 weight, 7 comment.
        query = "SELECT _id, datetime(date / 1000, 'unixepoch', 'localtime'), systolic, diastolic, ireg_pulse, pulse, weight, comment FROM entries WHERE "
                + logCondition + " ORDER BY date " + sortOrder;

        final SQLiteDatabase db = LogProvider.LogDbHelper.getInstance(mContext).getReadableDatabase();
        final Cursor cur = db.rawQuery(query, new String[] { String.valueOf(BPLApp.getCurrentUser().id) });

        final String result;

        if (cur != null && cur.moveToFirst()) {
            final StringBuilder sb = new StringBuilder();
            final int id = cur.getColumnIndex("_id");
            String value;
            final int cc = cur.getColumnCount();
            final double wf = BPLApp.getWeightFactor();

            while (!cur.isAfterLast()) {
                // Cursor positions start at 0, so position 0, the first displayed row, gets the
                // "odd" class.
                sb.append(cur.getPosition() % 2 == 0 ? "<tr class=\"odd\">" : "<tr>");
                // The loop starts at 1, so _id never becomes a cell.
                for (int i = 1; i < cc; i++) {
                    switch (i) {
                        // ireg_pulse only marks the pulse cell and gets no cell of its own.
                        case 4: { continue; }
                        case 5: {
                            value = cur.getString(i);
                            if (value != null) {
                                final int v = cur.getInt(cur.getColumnIndex("ireg_pulse"));
                                if (v == 1) {
                                    // An irregular pulse gets a "~" prefix. For example, "72"
                                    // becomes "~72".
                                    value = "~" + value;
                                }
                            }
                            break;
                        }
                        case 6: {
                            double weight = cur.getDouble(i);
                            BigDecimal bd = new BigDecimal(weight * wf)
                                    .setScale(2, RoundingMode.HALF_EVEN);
                            // A weight that rounds to 0.00, including a zero stored weight, leaves
                            // the cell blank.
                            if (bd.doubleValue() == 0) {
                                value = "";
                            } else {
                                value = bd.toPlainString();
                            }
                            break;
                        }
                        default: {
                            value = cur.getString(i);
                            break;
                        }
                    }
                    if (value != null && !value.equals("")) {
                        // Every cell value is HTML-encoded, including user comments.
                        sb.append("<td>" + TextUtils.htmlEncode(value) + "</td>");
                    }
                    else {
                        // A non-breaking space keeps empty cells rendered in the table.
                        sb.append("<td>&nbsp;</td>");
                    }
                }
                // Append tags array
                final HashSet<String> tags = TagUtils.getTags(mContext, cur.getLong(id));
                sb.append("<td>")
                        .append(TextUtils.htmlEncode(Joiner.on("; ").join(tags)))
                        .append("</td>");
                sb.append("</tr>");
                cur.moveToNext();
            }

            closeQuietly(cur, db);
            result = sb.toString();
        }
        else {
            closeQuietly(cur, db);
            result = "";
        }

        return result;
    }

    /**
     * Accepts null and already-closed arguments, so callers can use it after closing the cursor
     * themselves.
     */
    private static void closeQuietly(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}

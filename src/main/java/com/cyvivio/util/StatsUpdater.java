/*
 * Rebuilds the stored statistics of the current user on a background thread. It reads that user's
 * log entries marked for statistics, optionally only from recent days, and sorts each reading into
 * one of four configurable day periods by its local time of day. It then writes one summary row
 * per period plus an overall row. The context given at construction supplies both the preferences
 * and the content resolver, and the work runs in doInBackground after execute. Each run
 * bulk-inserts five rows: computed summaries, or zero-filled defaults when the query returns
 * nothing.
 */
package com.cyvivio.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.providers.LogProvider;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.stat.regression.SimpleRegression;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Background task that rebuilds the per-period statistics of the current user.
 */
public final class StatsUpdater extends AsyncTask<Void, Void, Void> {
    /**
     * Used from the worker thread for the preferences, the entry query and the stats insert.
     */
    private Context mContext;

    public StatsUpdater(Context context) {
        mContext = context;
    }

    @Override
    protected final Void doInBackground(Void... no_args) {
        return _buildStats();
    }

    /**
     * Always returns null, as the Void result type requires; the result of the work is the bulk
     * insert at the end.
     */
    private Void _buildStats() {
        int[] morning, afternoon, evening, night;
        boolean morningWraps, afternoonWraps, eveningWraps, nightWraps;
        ArrayList<ArrayList<Double>> systolicValues, diastolicValues, pulseValues, weightValues;

        // Retrieve statistics-related preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        int daysInStats;

        // If "statDays" was stored as another type, getInt throws ClassCastException. The default
        // of 30 is then used and written back as an int, so later reads succeed.
        try {
            daysInStats = prefs.getInt("statDays", 30);
        } catch(ClassCastException ex) {
            daysInStats = 30;
            prefs.edit().putInt("statDays", daysInStats).apply();
        }

        // Limit the entries to the last daysInStats days, unless it is 0
        String selection = (daysInStats != 0) ?
             "user=? AND for_stats=?" +
           " AND date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + daysInStats + " days')" :
             "user=? AND for_stats=?";

        // Binds the current user id and "1" for for_stats. The stored date is in milliseconds, so
        // the selection divides it by 1000 before SQLite turns it into a local day. With 30 days,
        // entries from the local day 30 days before today onward are included. Ascending date
        // order matters for the slope computed in summarize.
        Cursor cursor = mContext.getContentResolver().query(
                LogProvider.entryUri,
                new String[] { "systolic", "diastolic", "pulse", "weight", "date" },
                selection,
                new String[] { String.valueOf(BPLApp.getCurrentUser().id), "1"},
                "date ASC"
        );

        // Index 0 is the overall row and indexes 1 to 4 are morning, afternoon, evening and night.
        // Both branches below fill all five before the bulk insert.
        ContentValues[] rows = new ContentValues[5];

        // Row ids derive from this id as uid*100 plus the period, so user 7 gets rows 700 to 704.
        int uid = BPLApp.getCurrentUser().id;

        // A null cursor, or one with no rows, takes the zero-filled branch.
        if(cursor != null && cursor.moveToFirst()) {

            double syst, diast, pulse, weight;

            // One Calendar in the device's default time zone is reused for every entry, so periods
            // follow local wall-clock time.
            Calendar cal = Calendar.getInstance();

            // Each list is indexed like rows, and index 0 collects every accepted reading.
            systolicValues  = new ArrayList<>();
            diastolicValues = new ArrayList<>();
            pulseValues     = new ArrayList<>();
            weightValues    = new ArrayList<>();

            for (int i = 0; i <= 5; i++) {
                systolicValues.add(new ArrayList<Double>(1));
                diastolicValues.add(new ArrayList<Double>(1));
                pulseValues.add(new ArrayList<Double>(1));
                weightValues.add(new ArrayList<Double>(1));
            }

            // Quoting is needed because split takes a regex, and a bare "|" is an alternation of
            // empty patterns that would split between every character.
            String pattern = Pattern.quote("|");

            // Each period is stored as "start|end" in minutes since midnight
            String[] morning_prefs    = prefs.getString("statMorning",   "360|720").split(pattern, 2);
            String[] afternoon_prefs  = prefs.getString("statAfternoon", "720|1080").split(pattern, 2);
            String[] evening_prefs    = prefs.getString("statEvening",   "1080|0").split(pattern, 2);
            String[] night_prefs      = prefs.getString("statNight",     "0|360").split(pattern, 2);

            // Parsing expects both parts to be integer minutes. The default "360|720", for
            // example, makes morning run from 06:00 inclusive to 12:00 exclusive.
            morning = new int[] { Integer.parseInt(morning_prefs[0]),    Integer.parseInt(morning_prefs[1])    };
            afternoon = new int[] { Integer.parseInt(afternoon_prefs[0]),  Integer.parseInt(afternoon_prefs[1])  };
            evening = new int[] { Integer.parseInt(evening_prefs[0]),    Integer.parseInt(evening_prefs[1])    };
            night = new int[]   { Integer.parseInt(night_prefs[0]),      Integer.parseInt(night_prefs[1])      };

            int current = 0;

            new StringBuilder("Morning: ").append(morning[0]).append(":").append(morning[1]);
            new StringBuilder("Afternoon: ").append(afternoon[0]).append(":").append(afternoon[1]);
            new StringBuilder("Evening: ").append(evening[0]).append(":").append(evening[1]);
            new StringBuilder("Night: ").append(night[0]).append(":").append(night[1]);

            while(!cursor.isAfterLast()) {

                cal.setTimeInMillis(cursor.getLong(4));

                syst = cursor.getDouble(0);
                diast = cursor.getDouble(1);
                pulse = cursor.getDouble(2);
                weight = cursor.getDouble(3);

                long minuteOfDay = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE));

                // A period whose start is after its end wraps around midnight
                morningWraps = (morning[0] > morning[1]);
                afternoonWraps = (afternoon[0] > afternoon[1]);
                eveningWraps = (evening[0] > evening[1]);
                nightWraps = (night[0] > night[1]);

                // Periods are tried in the order morning, afternoon, evening, night, and the first
                // match wins, so overlapping ranges go to the earlier period. A wrapping period
                // matches minutes at or after its start or before its end. With the defaults,
                // 23:30 is minute 1410: it misses morning and afternoon, and evening "1080|0"
                // wraps with 1410 >= 1080, giving period 3. A period whose start equals its end
                // matches nothing.
                if ((minuteOfDay >= morning[0] && minuteOfDay < morning[1]) || (morningWraps && (minuteOfDay >= morning[0] || minuteOfDay < morning[1]))) {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as morning with mAB = ").append(morningWraps);

                    current = 1;
                } else if ((minuteOfDay >= afternoon[0] && minuteOfDay < afternoon[1]) || (afternoonWraps && (minuteOfDay >= afternoon[0] || minuteOfDay < afternoon[1]))) {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as afternoon with mAB = ").append(afternoonWraps);

                    current = 2;
                } else if ((minuteOfDay >= evening[0] && minuteOfDay < evening[1]) || (eveningWraps && (minuteOfDay >= evening[0] || minuteOfDay < evening[1]))) {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as evening with mAB = ").append(eveningWraps);

                    current = 3;
                } else if ((minuteOfDay >= night[0] && minuteOfDay < night[1]) || (nightWraps && (minuteOfDay >= night[0] || minuteOfDay < night[1]))){
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as night with mAB = ").append(nightWraps);

                    current = 4;
                } else {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as unknown");

                    // Readings that match no period go only into list 0, so they still count in
                    // the overall row.
                    current = 0;
                }

                // Zero or negative values count as not recorded and are skipped per measure;
                // systolic and diastolic are kept only as a pair. A reading in a named period goes
                // into its period list and into list 0, so list 0 holds each accepted value once.
                if (syst > 0 && diast > 0) {
                    systolicValues.get(current).add(syst);
                    diastolicValues.get(current).add(diast);

                    if (current != 0) {
                        systolicValues.get(0).add(syst);
                        diastolicValues.get(0).add(diast);
                    }
                }

                if (pulse > 0) {
                    pulseValues.get(current).add(pulse);

                    if (current != 0) {
                        pulseValues.get(0).add(pulse);
                    }
                }

                if (weight > 0) {
                    weightValues.get(current).add(weight);

                    if (current != 0) {
                        weightValues.get(0).add(weight);
                    }
                }

                cursor.moveToNext();
            }

            // count_all adds up the four measure counts, so it counts values, not entries. One
            // entry with blood pressure and pulse but no weight adds 3.
            for (int i = 0; i < 5; i++) {
                rows[i] = new ContentValues(23);

                long count_all = 0;

                // values holds { max, min, mean, slope, count }. An empty list yields NaN
                // statistics and a count of 0, and these are stored as they are.
                double[] values = summarize(systolicValues.get(i));

                count_all     += values[4];

                rows[i].put("max_systolic",  values[0]);
                rows[i].put("min_systolic",  values[1]);
                rows[i].put("avg_systolic",  values[2]);
                rows[i].put("t_systolic",    values[3]);
                rows[i].put("c_systolic",    values[4]);

                values = summarize(diastolicValues.get(i));

                count_all += values[4];

                rows[i].put("max_diastolic", values[0]);
                rows[i].put("min_diastolic", values[1]);
                rows[i].put("avg_diastolic", values[2]);
                rows[i].put("t_diastolic",   values[3]);
                rows[i].put("c_diastolic",   values[4]);

                values = summarize(pulseValues.get(i));

                count_all += values[4];

                rows[i].put("max_pulse", values[0]);
                rows[i].put("min_pulse", values[1]);
                rows[i].put("avg_pulse", values[2]);
                rows[i].put("t_pulse",   values[3]);
                rows[i].put("c_pulse",   values[4]);

                values = summarize(weightValues.get(i));

                count_all += values[4];

                rows[i].put("max_weight", values[0]);
                rows[i].put("min_weight", values[1]);
                rows[i].put("avg_weight", values[2]);
                rows[i].put("t_weight", values[3]);
                rows[i].put("c_weight", values[4]);

                // Since i stays below 100, ids built this way never repeat across users.
                rows[i].put("_id", ((uid * 100) + i));

                rows[i].put("period", i);
                rows[i].put("user", uid);
                rows[i].put("c_all", count_all);

                rows[i].toString();
            }
        } else {
            // Every measure field and c_all are 0; only _id and period differ among the five rows.
            ContentValues default_values = new ContentValues(21);

            default_values.put("max_systolic", 0);
            default_values.put("min_systolic", 0);
            default_values.put("avg_systolic", 0);
            default_values.put("t_systolic", 0);
            default_values.put("c_systolic", 0);

            default_values.put("max_diastolic", 0);
            default_values.put("min_diastolic", 0);
            default_values.put("avg_diastolic", 0);
            default_values.put("t_diastolic", 0);
            default_values.put("c_diastolic", 0);

            default_values.put("max_pulse", 0);
            default_values.put("min_pulse", 0);
            default_values.put("avg_pulse", 0);
            default_values.put("t_pulse", 0);
            default_values.put("c_pulse", 0);

            default_values.put("max_weight", 0);
            default_values.put("min_weight", 0);
            default_values.put("avg_weight", 0);
            default_values.put("t_weight", 0);
            default_values.put("c_weight", 0);

            default_values.put("user", uid);
            default_values.put("c_all", 0);

            for (int i = 0; i < 5; i++) {
                rows[i] = new ContentValues(23);

                rows[i].putAll(default_values);
                rows[i].put("_id", ((uid * 100) + i));
                rows[i].put("period", i);
            }
        }

        ContentResolver resolver = mContext.getContentResolver();
        // The cursor stays open through the insert and is closed afterwards, including one that
        // returned no rows.
        resolver.bulkInsert(LogProvider.statsUri, rows);

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns { max, min, mean, slope, count } of the given values.
     */
    private static double[] summarize(List<Double> avgList) {

        // SummaryStatistics tracks max, min and mean in one pass and reports NaN for all three
        // when no value was added.
        SummaryStatistics stats = new SummaryStatistics();
        SimpleRegression regression = new SimpleRegression();

        double d;

        for(int i = 0, len = avgList.size(); i < len; i++) {
            d = avgList.get(i);
            stats.addValue(d);

            // The regression's x is the value's position in the list, so with date-ascending input
            // the slope is the change per reading, not per unit of time. For example, 120, 124 and
            // 128 give a slope of 4. With fewer than two values, getSlope returns NaN.
            regression.addData(i, d);
        }

        new StringBuilder("[StatsUpdater] Max: ").append(stats.getMax());
        new StringBuilder("[StatsUpdater] Min: ").append(stats.getMin());
        new StringBuilder("[StatsUpdater] Mean: ").append(stats.getMean());
        new StringBuilder("[StatsUpdater] Slope: ").append(regression.getSlope());

        // getN returns a long, which widens to double to fit the array.
        return new double[] { stats.getMax(), stats.getMin(), stats.getMean(), regression.getSlope(), stats.getN() };
    }
}

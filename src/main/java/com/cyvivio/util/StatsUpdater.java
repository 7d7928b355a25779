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
    private Context mContext;

    public StatsUpdater(Context context) {
        mContext = context;
    }

    /**
     * Runs on a background thread and rebuilds all five period rows for the current user in one
     * pass.
     */
    @Override
    protected final Void doInBackground(Void... no_args) {
        return _buildStats();
    }

    private Void _buildStats() {
        int[] morning, afternoon, evening, night;
        boolean mAB, aAB, eAB, nAB;
        ArrayList<ArrayList<Double>> syst_avg, diast_avg, puls_avg, wght_avg;

        // Retrieve statistics-related preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        int daysInStats;

        try {
            // A stored value of another type throws ClassCastException. It is then replaced by the
            // default 30 and written back so later reads succeed. A value of 0 removes the date
            // limit.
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

        // The date filter compares local calendar days. With 30, a reading counts if its day is no
        // earlier than today minus 30, so today and the 30 days before it are included. Rows come
        // oldest first, which is the order summarize receives them in.
        Cursor db = mContext.getContentResolver().query(
                LogProvider.entryUri,
                new String[] { "systolic", "diastolic", "pulse", "weight", "date" },
                selection,
                new String[] { String.valueOf(BPLApp.getCurrentUser().id), "1"},
                "date ASC"
        );

        // Index is the period: 0 all readings, 1 morning, 2 afternoon, 3 evening, 4 night.
        ContentValues[] CVA = new ContentValues[5];

        int uid = BPLApp.getCurrentUser().id;

        // A null cursor or an empty result takes the else branch and writes zeroed rows.
        if(db != null && db.moveToFirst()) {

            double syst, diast, pulse, weight;

            Calendar cal = Calendar.getInstance();

            // Each list is indexed like CVA, and index 0 collects every accepted reading.
            syst_avg  = new ArrayList<>();
            diast_avg = new ArrayList<>();
            puls_avg  = new ArrayList<>();
            wght_avg  = new ArrayList<>();

            for (int i = 0; i <= 5; i++) {
                syst_avg.add (new ArrayList<Double>(1));
                diast_avg.add(new ArrayList<Double>(1));
                puls_avg.add (new ArrayList<Double>(1));
                wght_avg.add (new ArrayList<Double>(1));
            }

            // split takes a regex, and a bare "|" would match the empty string at every position.
            String pattern = Pattern.quote("|");

            // Each period is stored as "start|end" in minutes since midnight
            String[] morning_prefs    = prefs.getString("statMorning",   "360|720").split(pattern, 2);
            String[] afternoon_prefs  = prefs.getString("statAfternoon", "720|1080").split(pattern, 2);
            String[] evening_prefs    = prefs.getString("statEvening",   "1080|0").split(pattern, 2);
            String[] night_prefs      = prefs.getString("statNight",     "0|360").split(pattern, 2);

            // Values are minutes since midnight, so 360 is 06:00 and an end of 0 means midnight. A
            // value that is not two integers joined by "|" throws here, and the task ends without
            // writing stats.
            morning = new int[] { Integer.parseInt(morning_prefs[0]),    Integer.parseInt(morning_prefs[1])    };
            afternoon = new int[] { Integer.parseInt(afternoon_prefs[0]),  Integer.parseInt(afternoon_prefs[1])  };
            evening = new int[] { Integer.parseInt(evening_prefs[0]),    Integer.parseInt(evening_prefs[1])    };
            night = new int[]   { Integer.parseInt(night_prefs[0]),      Integer.parseInt(night_prefs[1])      };

            int current = 0;

            new StringBuilder("Morning: ").append(morning[0]).append(":").append(morning[1]);
            new StringBuilder("Afternoon: ").append(afternoon[0]).append(":").append(afternoon[1]);
            new StringBuilder("Evening: ").append(evening[0]).append(":").append(evening[1]);
            new StringBuilder("Night: ").append(night[0]).append(":").append(night[1]);

            while(!db.isAfterLast()) {

                // Calendar uses the default time zone, matching 'localtime' in the query filter.
                cal.setTimeInMillis(db.getLong(4));

                syst = db.getDouble(0);
                diast = db.getDouble(1);
                pulse = db.getDouble(2);
                weight = db.getDouble(3);

                // For example, 14:35 gives 14*60+35 = 875.
                long ts = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE));

                // A period whose start is after its end wraps around midnight
                mAB = (morning[0] > morning[1]);
                aAB = (afternoon[0] > afternoon[1]);
                eAB = (evening[0] > evening[1]);
                nAB = (night[0] > night[1]);

                // Ranges are half-open [start, end), so with the defaults 720 is afternoon, not
                // morning. Periods are tried in order, and a minute in two ranges goes to the
                // first. A minute in none gets 0, and start equal to end matches nothing. For
                // evening 1080|0 the plain range never holds, so only the wrap test applies: 23:00
                // (1380) matches, 00:00 does not.
                if ((ts >= morning[0] && ts < morning[1]) || (mAB && (ts >= morning[0] || ts < morning[1]))) {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as morning with mAB = ").append(mAB);

                    current = 1;
                } else if ((ts >= afternoon[0] && ts < afternoon[1]) || (aAB && (ts >= afternoon[0] || ts < afternoon[1]))) {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as afternoon with mAB = ").append(aAB);

                    current = 2;
                } else if ((ts >= evening[0] && ts < evening[1]) || (eAB && (ts >= evening[0] || ts < evening[1]))) {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as evening with mAB = ").append(eAB);

                    current = 3;
                } else if ((ts >= night[0] && ts < night[1]) || (nAB && (ts >= night[0] || ts < night[1]))){
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as night with mAB = ").append(nAB);

                    current = 4;
                } else {
                    new StringBuilder().append(cal.getTime().toString()).append(" classified as unknown");

                    current = 0;
                }

                // Zero or negative marks a missing value. Blood pressure is kept only when both
                // parts are present; pulse and weight are kept independently.
                if (syst > 0 && diast > 0) {
                    syst_avg.get(current).add(syst);
                    diast_avg.get(current).add(diast);

                    // A reading with current 0 has already gone into index 0 above, so adding it
                    // again would count it twice.
                    if (current != 0) {
                        syst_avg.get(0).add(syst);
                        diast_avg.get(0).add(diast);
                    }
                }

                if (pulse > 0) {
                    puls_avg.get(current).add(pulse);

                    if (current != 0) {
                        puls_avg.get(0).add(pulse);
                    }
                }

                if (weight > 0) {
                    wght_avg.get(current).add(weight);

                    if (current != 0) {
                        wght_avg.get(0).add(weight);
                    }
                }

                db.moveToNext();
            }

            for (int i = 0; i < 5; i++) {
                CVA[i] = new ContentValues(23);

                // c_all sums the counts of all four measures, so one entry with pressure, pulse
                // and weight adds 4. Each count arrives as a double, and += narrows it to long.
                long count_all = 0;

                double[] values = summarize(syst_avg.get(i));

                count_all     += values[4];

                CVA[i].put("max_systolic",  values[0]);
                CVA[i].put("min_systolic",  values[1]);
                CVA[i].put("avg_systolic",  values[2]);
                CVA[i].put("t_systolic",    values[3]);
                CVA[i].put("c_systolic",    values[4]);

                values = summarize(diast_avg.get(i));

                count_all += values[4];

                CVA[i].put("max_diastolic", values[0]);
                CVA[i].put("min_diastolic", values[1]);
                CVA[i].put("avg_diastolic", values[2]);
                CVA[i].put("t_diastolic",   values[3]);
                CVA[i].put("c_diastolic",   values[4]);

                values = summarize(puls_avg.get(i));

                count_all += values[4];

                CVA[i].put("max_pulse", values[0]);
                CVA[i].put("min_pulse", values[1]);
                CVA[i].put("avg_pulse", values[2]);
                CVA[i].put("t_pulse",   values[3]);
                CVA[i].put("c_pulse",   values[4]);

                values = summarize(wght_avg.get(i));

                count_all += values[4];

                CVA[i].put("max_weight", values[0]);
                CVA[i].put("min_weight", values[1]);
                CVA[i].put("avg_weight", values[2]);
                CVA[i].put("t_weight", values[3]);
                CVA[i].put("c_weight", values[4]);

                // For example, user 7 gets ids 700 to 704. Ids stay distinct between users while
                // the period stays below 100.
                CVA[i].put("_id", ((uid * 100) + i));

                CVA[i].put("period", i);
                CVA[i].put("user", uid);
                CVA[i].put("c_all", count_all);

                CVA[i].toString();
            }
        } else {
            // With no rows, five rows of zeros are still written so every period has values for
            // the user.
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
                CVA[i] = new ContentValues(23);

                CVA[i].putAll(default_values);
                CVA[i].put("_id", ((uid * 100) + i));
                CVA[i].put("period", i);
            }
        }

        ContentResolver resolver = mContext.getContentResolver();
        resolver.bulkInsert(LogProvider.statsUri, CVA);

        // The cursor stays open until after the insert and is closed on both paths.
        if(db != null && !db.isClosed()) {
            db.close();
        }

        return null;
    }

    /**
     * Returns { max, min, mean, slope, count } of the given values.
     */
    private static double[] summarize(List<Double> avgList) {

        SummaryStatistics stats = new SummaryStatistics();
        SimpleRegression regression = new SimpleRegression();

        double d;

        // Each value is passed with its list index i, which follows the cursor's date-ascending
        // order.
        for(int i = 0, len = avgList.size(); i < len; i++) {
            d = avgList.get(i);
            stats.addValue(d);

            regression.addData(i, d);
        }

        new StringBuilder("[StatsUpdater] Max: ").append(stats.getMax());
        new StringBuilder("[StatsUpdater] Min: ").append(stats.getMin());
        new StringBuilder("[StatsUpdater] Mean: ").append(stats.getMean());
        new StringBuilder("[StatsUpdater] Slope: ").append(regression.getSlope());

        return new double[] { stats.getMax(), stats.getMin(), stats.getMean(), regression.getSlope(), stats.getN() };
    }
}

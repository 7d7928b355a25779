/*
 * Robolectric tests for the Analysis tab and for the statistics rows that StatsUpdater writes
 * through LogProvider. Readings are added with the test helpers, and statistics are recomputed
 * either through BPLApp.dataChanged or by running StatsUpdater directly. The tests then read
 * either the tab's list rows or the stats URI. today() builds timestamps at a chosen clock time
 * some days back, and ReportTest uses it too.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.TestHost;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.StatsUpdater;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * Takes the current time, steps back daysBack days and sets the hour and minute, leaving
     * seconds and milliseconds as they are now; today(20, 0, 1) is yesterday at 20:00.
     */
    static long today(int hour, int minute, int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    /**
     * String.valueOf turns a null text into "null" rather than throwing.
     */
    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    @Test
    public void analysisTabShowsEachPeriodAfterDataChanges() throws Exception {
        // loads run when the test idles, so none is still under way when cursors are counted
        TestHost.deferBackgroundWork();
        Screens.home();
        // the Analysis tab follows NewEntry's and History's
        Analysis analysis = Screens.tab(R.string.Analysis, "analysis");
        // Two morning readings at 08:00 and 09:00, and one evening reading at 20:00 with no
        // weight.
        Readings.add(today(8, 0, 0), 120, 80, 60, 80.0, 0, 0, null);
        Readings.add(today(9, 0, 0), 130, 90, 70, 82.0, 0, 0, null);
        Readings.add(today(20, 0, 0), 140, 100, 80, null, 0, 0, null);
        BPLApp.dataChanged();
        TestHost.idle();

        ListView list = analysis.getListView();
        // Adapter positions 0, 1 and 3 are the overall, morning and evening rows; position 2 is
        // not checked here.
        View overall = list.getAdapter().getView(0, null, list), morning = list.getAdapter().getView(1, null, list), evening = list.getAdapter().getView(3, null, list);
        // The bracketed number matches how many readings back each value: three systolic overall,
        // two weights in the morning, one pulse in the evening.
        assertEquals("[0003] Systolic", text(overall, R.id.sLabel));
        // (120+130+140)/3 = 130.
        assertEquals("130", text(overall, R.id.sAverageValue));
        assertEquals("Morning", text(morning, R.id.PeriodTitle));
        assertEquals("120", text(morning, R.id.sLowValue));
        assertEquals("130", text(morning, R.id.sHighValue));
        // Morning systolic is (120+130)/2 = 125, and diastolic is (80+90)/2 = 85.
        assertEquals("125", text(morning, R.id.sAverageValue));
        assertEquals("85", text(morning, R.id.dAverageValue));
        // 81 kg shown in pounds
        assertEquals("[0002] Weight, lb", text(morning, R.id.wLabel));
        // (80+82)/2 = 81 kg, and 81 × 2.20462 ≈ 178.57, rounded to one decimal as 178.6.
        assertEquals("178.6", text(morning, R.id.wAverageValue));
        assertEquals("[0001] Pulse", text(evening, R.id.pLabel));
        // Only the 20:00 reading falls in the evening, so its pulse is the average.
        assertEquals("80", text(evening, R.id.pAverageValue));
        // a row view bound again to another period opens that period's settings
        assertEquals(4, list.getAdapter().getView(4, overall, list).findViewById(R.id.ViewConfig).getTag());
        // each load leaves open only the list's cursor on the statistics
        assertEquals(1, TestHost.openCursors(analysis.getLoaderManager().getLoader(4)));
    }

    @Test
    public void aReadingSavedOnNewAfterAnalysisWasShownReachesTheAnalysisList() throws Exception {
        Screens.home();
        ListView list = Screens.<Analysis>tab(R.string.Analysis, "analysis").getListView();
        NewEntry entry = Screens.tab(R.string.New, "newentry");
        ((EditText) entry.findViewById(R.id.SystolicValue)).setText("160");
        ((EditText) entry.findViewById(R.id.DiastolicValue)).setText("100");
        // Saving runs through the NewEntry form; the idle below lets the statistics and the list's
        // reload finish.
        entry.findViewById(R.id.SaveEntryButton).performClick();
        TestHost.idle();
        Screens.tab(R.string.Analysis, "analysis");
        // the list as the window lays it out, not as its adapter would build it
        assertEquals("[0001] Systolic", text(list.getChildAt(0), R.id.sLabel));
        // With a single reading, the highest value is that reading's 160.
        assertEquals("160", text(list.getChildAt(0), R.id.sHighValue));
    }

    @Test
    public void aPeriodsSettingsStopAtTheLicenceGate() throws Exception {
        BloodPressureLog home = Screens.home();
        ListView list = Screens.<Analysis>tab(R.string.Analysis, "analysis").getListView();
        // Clicks the settings button of the second laid-out row. The expected result is the
        // OnlyInPro dialog, not a settings screen.
        list.getChildAt(1).findViewById(R.id.ViewConfig).performClick();
        TestHost.idle();
        assertEquals(home.getString(R.string.OnlyInProMessage), ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void periodsWrapMidnightAndTheStatDaysWindowAndTrendsHold() throws Exception {
        Screens.home();
        Readings.add(today(7, 0, 2), 150, 70, null, null, 0, 0, null);
        Readings.add(today(7, 0, 1), 140, 80, null, null, 0, 0, null);
        Readings.add(today(12, 0, 0), 110, 70, null, null, 0, 0, null);   // afternoon starts at 720
        // 23:30 is counted in the evening period, whose range 1080|0 runs from 18:00 up to
        // midnight.
        Readings.add(today(23, 30, 0), 100, 60, null, null, 0, 0, null);  // evening 1080|0 wraps
        Readings.add(today(0, 30, 0), 90, 50, null, null, 0, 0, null);    // night
        Readings.add(today(8, 0, 40), 200, 120, null, null, 0, 0, null);  // older than statDays 30
        // Excluded from the stats, so it counts in no period even though it is recent.
        Readings.notForStats(Readings.add(today(8, 0, 0), 210, 130, null, null, 0, 0, null));

        // Runs the updater directly, then idles so its rows are stored before the query.
        new StatsUpdater(RuntimeEnvironment.getApplication()).execute();
        TestHost.idle();

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LogProvider.statsUri, LogProvider.StatsColumns.columns, "user=?", new String[] {"0"}, "period ASC");
        // The arrays are indexed by period 0–4, read from column 1, with column 4 as the count and
        // column 10 as the systolic average.
        int[] counts = new int[5];
        double[] averages = new double[5];
        while (c.moveToNext()) {
            counts[c.getInt(1)] = c.getInt(4);
            averages[c.getInt(1)] = c.getDouble(10);
        }
        // Rows are sorted by period and cover periods 0–4, so position 1 is the morning row.
        c.moveToPosition(1);
        double systolicTrend = c.getDouble(20), diastolicTrend = c.getDouble(21);
        c.close();
        // Overall holds five readings: two mornings and one each of afternoon, evening and night.
        // The 40-day-old reading and the excluded one are left out.
        assertEquals("[5, 2, 1, 1, 1]", java.util.Arrays.toString(counts));
        // The morning average is (150+140)/2 = 145.
        assertEquals(145, averages[1], 0.001);
        assertEquals(110, averages[2], 0.001);
        assertEquals(100, averages[3], 0.001);
        assertEquals(90, averages[4], 0.001);
        // The trend is newer minus older: systolic 140−150 = −10 and diastolic 80−70 = 10.
        assertEquals(-10, systolicTrend, 0.001);
        assertEquals(10, diastolicTrend, 0.001);
    }
}

/*
 * Robolectric tests of ChartDataProvider on readings stored with the Readings helper after
 * TestHost.setUp. The tests cover percentile points, recent blood-pressure arrays, daily averages
 * with MAP, and class and pulse shares. They also cover weight series with BMI and body fat taken
 * from a stored profile. Each test seeds readings for user 0, and sometimes user 1 or an excluded
 * reading, then checks point counts, values and labels.
 */
package com.cyvivio.util;

import static org.junit.Assert.assertEquals;

import com.cyvivio.Readings;
import com.cyvivio.TestHost;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartDataProviderTest {
    private ChartDataProvider provider;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        provider = new ChartDataProvider(RuntimeEnvironment.getApplication());
    }

    @Test
    public void percentilesInterpolateBetweenSortedValues() {
        // Five values give 21 points, one every 5 percent from 0 to 100. At 5 percent the position
        // is 0.05 × 4 = 0.2 between 10 and 20, giving 12; at 25 percent it is exactly 1, giving
        // 20.
        List<Data<Double, Double>> p = provider.buildPercentileAdapter(new double[] { 10, 20, 30, 40, 50 }).getDataPointsForDisplay();
        assertEquals(21, p.size());
        assertEquals(10d, p.get(0).getY(), 1e-9);
        assertEquals(5d, p.get(1).getX(), 1e-9);
        assertEquals(12d, p.get(1).getY(), 1e-9);
        assertEquals(20d, p.get(5).getY(), 1e-9);
        assertEquals(50d, p.get(20).getY(), 1e-9);
    }

    @Test
    public void onlyTheCurrentUsersCountedRecentReadingsAreUsed() {
        Readings.bp(0, 1, 120, 80, 60);
        Readings.bp(0, 10, 150, 95, 70);
        Readings.notForStats(Readings.add(0, Readings.noon(2), 160, 100, 80, null, 0, 0, null));
        Readings.bp(1, 1, 200, 120, 90);
        // A window of 7 keeps only the user-0 reading made with 1, systolic 120. The user-1
        // reading of 200 and the excluded 160 never appear.
        LinkedHashMap<String, double[]> arrays = provider.buildBpArrays(7);
        assertEquals(1, arrays.get("Systolic").length);
        assertEquals(120d, arrays.get("Systolic")[0], 0);
        // A window of 0 also brings in the reading made with 10, so two values.
        assertEquals(2, provider.buildBpArrays(0).get("Systolic").length);
    }

    @Test
    public void dailyAveragesMakeOnePointPerDay() {
        Readings.add(0, Readings.noon(1) - 3600000L, 120, 80, 60, null, 0, 0, null);
        // Both readings fall on day 1, an hour either side of noon, so they average 130/85 with
        // pulse 70.
        Readings.add(0, Readings.noon(1) + 3600000L, 140, 90, 80, null, 0, 0, null);
        Readings.bp(0, 0, 110, 70, 70);
        SimpleDataAdapter<Date, Double> systolic = provider.buildBpSeries(true, 0).get("Systolic");
        assertEquals(2, systolic.size());
        // The day-1 average comes first and the day-0 reading second.
        assertEquals(130d, systolic.get(0).getY(), 1e-9);
        assertEquals(110d, systolic.get(1).getY(), 1e-9);
        // Without averaging, each of the three readings is its own point.
        assertEquals(3, provider.buildBpSeries(false, 0).get("Systolic").size());
        // MAP is diastolic plus a third of the pulse pressure
        assertEquals(85d + 45d / 3, provider.buildBpSeries(true, 0).get("MAP").get(0).getY(), 1e-9);
    }

    @Test
    public void classificationSharesCountSkippedRowsAndShowEveryClass() {
        Readings.bp(0, 1, 110, 70, 60);
        Readings.bp(0, 2, 112, 72, 60);
        Readings.bp(0, 3, 150, 95, 60);
        Readings.bp(0, 4, 0, 0, 60);
        SimpleDataAdapter<String, Double> d = provider.buildClassificationDistribution(0, BloodPressureClassifier.ClassificationStandard.JNC7);
        // All five classes are listed, Hypotension included, even at 0 percent.
        assertEquals(5, d.size());
        assertEquals("Hypotension (0.0%)", d.get(0).getX());
        // Shares are taken over all four rows, the 0/0 row included: two Normal readings give 2/4
        // = 50 percent and one Stage 1 reading gives 25 percent.
        assertEquals("Normal (50.0%)", d.get(1).getX());
        assertEquals(2d, d.get(1).getY(), 0);
        assertEquals("Stage 1 hypertension (25.0%)", d.get(3).getX());
    }

    @Test
    public void aZeroPulseShareStaysAsATinySlice() {
        Readings.bp(0, 1, 120, 80, 60);
        SimpleDataAdapter<String, Double> d = provider.buildPulseDistribution(0);
        assertEquals(100d, d.get(0).getY(), 0);
        // The empty class gets 0.001 rather than 0, while its label still shows 0.0%.
        assertEquals(0.001d, d.get(1).getY(), 0);
        assertEquals("Irregular pulse (0.0%)", d.get(1).getX());
    }

    @Test
    public void weightSeriesAddsBmiAndBodyFatFromTheProfile() {
        Readings.profile(0, 180, Calendar.getInstance().get(Calendar.YEAR) - 40, 1);
        Readings.add(0, Readings.noon(1), null, null, null, 90d, 0, 0, null);
        LinkedHashMap<String, SimpleDataAdapter<Date, Double>> s = provider.buildWeightSeries(false, 0);
        // Height 180 is 1.8 m, whose square is 3.24, so the BMI is 90 / 3.24 ≈ 27.78.
        double bmi = 90d / 3.24d;
        // 90 kg is about 198.42 lb.
        assertEquals(90d * 2.204622621848776d, s.get("Weight [lb]").get(0).getY(), 1e-9);
        assertEquals(bmi, s.get("BMI").get(0).getY(), 1e-9);
        // With age 40 this is 1.2 × 27.78 + 9.2 − 10.8 − 5.4 ≈ 26.33.
        assertEquals(1.2d * bmi + 0.23d * 40 - 10.8d - 5.4d, s.get("Body fat [%]").get(0).getY(), 1e-9);
        DataAdapter<String, Double> classes = provider.buildWeightDistribution(0);
        // A BMI of 27.78 puts the only reading in the Overweight class, index 3.
        assertEquals("Overweight (100.0%)", classes.get(3).getX());
    }
}

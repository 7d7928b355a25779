/*
 * Robolectric tests for ChartsActivity. Each test starts from TestHost.setUp with background work
 * deferred, and open() builds the activity and then runs that work so the fragment in R.id.chart
 * has its data. tearDown pauses, stops and destroys any activity that was opened. Readings.bp adds
 * readings per user and days back. The tests check axis ranges, paging with the buttons and a
 * double tap, the legend toggle, the licence gate, ads and switching users from the menu.
 */
package com.cyvivio.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvivio.Readings;
import com.cyvivio.TestHost;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.EditUser;
import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.BaseChartFragment;
import com.google.android.gms.ads.AdView;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.ShinobiChart;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<ChartsActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Background work waits until a test calls runBackgroundWork.
        TestHost.deferBackgroundWork();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private ChartsActivity open() throws Exception {
        controller = Robolectric.buildActivity(ChartsActivity.class).setup();
        TestHost.runBackgroundWork();
        return controller.get();
    }

    private static BaseChartFragment chart(ChartsActivity a) {
        return (BaseChartFragment) a.getFragmentManager().findFragmentById(R.id.chart);
    }

    private static void touch(View view, long downTime, long time, int action, float x) {
        // A single-pointer event at the view's vertical middle and the given x; it is recycled
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void opensFromTheHomeMenu() {
        BloodPressureLog home = Robolectric.buildActivity(BloodPressureLog.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.MenuCharts));
        assertEquals(ChartsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheCurrentUsersReadings() throws Exception {
        Readings.bp(0, 3, 120, 80, 60);
        Readings.bp(0, 2, 130, 85, 70);
        Readings.bp(0, 1, 140, 90, 80);
        // The user 1 reading must not reach the chart; its 200 would exceed the 140 asserted
        // below.
        Readings.bp(1, 0, 200, 120, 100);
        ShinobiChart c = chart(open()).getShinobiChart();
        assertEquals(140d, ((NumberRange) c.getYAxis().getDataRange()).getMaximum(), 1e-9);
        // The Y range spans every series, so 60 is user 0's lowest pulse and 140 their highest
        // systolic.
        assertEquals(60d, ((NumberRange) c.getYAxis().getDataRange()).getMinimum(), 1e-9);
        // The X range ends at user 0's newest reading, one day back, as Readings.noon(1) gives it.
        assertEquals(Readings.noon(1), ((DateRange) c.getXAxis().getDataRange()).getMaximum().getTime());
    }

    @Test
    public void backAndForwardWrapAround() throws Exception {
        ChartsActivity a = open();
        // Back from the first chart wraps to WghDistributionFragment, and Forward returns to
        // BpOverviewChartFragment.
        a.findViewById(R.id.ChartBack).performClick();
        TestHost.runBackgroundWork();
        assertTrue(chart(a) instanceof WghDistributionFragment);
        a.findViewById(R.id.ChartForward).performClick();
        TestHost.runBackgroundWork();
        assertTrue(chart(a) instanceof BpOverviewChartFragment);
    }

    @Test
    public void anEmptyLogShowsTheNoDataView() throws Exception {
        // No readings are added, so the no-data view is visible.
        assertEquals(View.VISIBLE, open().findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void aLongPressTogglesTheLegend() throws Exception {
        Readings.bp(0, 1, 120, 80, 60);
        ShinobiChart c = chart(open()).getShinobiChart();
        View view = (View) c;
        // The first long press hides the legend, and the second shows it again.
        for (int visibility : new int[] { View.INVISIBLE, View.VISIBLE }) {
            long t = SystemClock.uptimeMillis();
            touch(view, t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f);
            // Advances the main looper 200 ms between down and up, matching the up event's time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            touch(view, t, t + 200, MotionEvent.ACTION_UP, view.getWidth() / 2f);
            assertEquals(visibility, c.getLegend().getVisibility());
        }
    }

    @Test
    public void aDoubleTapOnTheLeftPagesForward() throws Exception {
        ChartsActivity a = open();
        View view = (View) chart(a).getShinobiChart();
        // 5 pixels inside the left edge of the plot area.
        float x = chart(a).getShinobiChart().getPlotAreaRect().left + 5;
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x);
        // A second tap 150 ms after the first at the same x makes the double tap.
        touch(view, t + 150, t + 150, MotionEvent.ACTION_DOWN, x);
        touch(view, t + 150, t + 200, MotionEvent.ACTION_UP, x);
        TestHost.runBackgroundWork();
        assertTrue(chart(a) instanceof BpDistributionChartFragment);
    }

    @Test
    public void theSnapshotStopsAtTheLicenceGate() throws Exception {
        ChartsActivity a = open();
        RoboMenu menu = new RoboMenu(a);
        // The menu comes from the chart fragment, whose item 48 leads to the OnlyInPro dialog.
        chart(a).onCreateOptionsMenu(menu, a.getMenuInflater());
        ((RoboMenuItem) menu.findItem(48)).click();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.OnlyInProMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void adsShowForTheUnregisteredUser() throws Exception {
        ChartsActivity a = open();
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // admob_stub is no longer found, while adView is found and is an AdView.
        assertNull(a.findViewById(R.id.admob_stub));
    }

    @Test
    public void switchingUserFromTheMenuShowsTheirReadings() throws Exception {
        Readings.bp(0, 1, 120, 80, 60);
        int ann = Readings.user("Ann", 170d);
        Readings.bp(ann, 1, 150, 95, 70);
        ChartsActivity a = open();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(52)).click();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        TestHost.runBackgroundWork();
        // Ann's highest value, 150, now tops the Y range.
        assertEquals(150d, ((NumberRange) chart(a).getShinobiChart().getYAxis().getDataRange()).getMaximum(), 1e-9);
    }

    @Test
    public void weightChartsPromptForTheProfile() throws Exception {
        // EditUser's manifest entry comes with the user screens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), EditUser.class));
        ChartsActivity a = open();
        a.findViewById(R.id.ChartBack).performClick();
        TestHost.runBackgroundWork();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditUser.class.getName(), edit.getComponent().getClassName());
        // The uid extra is "0", the current user's id as a string.
        assertEquals("0", edit.getStringExtra("uid"));
    }
}

/*
 * Robolectric tests that open the home screen, add readings, pick the report menu item and confirm
 * its dialog, then read report.html back from AppPaths.appDir. The first test checks the rendered
 * HTML table and the figures in the embedded data, and the second checks that averages with no
 * qualifying readings show n/a. Both slice out the JSON between "var data = " and the next ";\n"
 * and parse it with org.json.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test
    public void reportHoldsTheReadingsAndTheChartData() throws Exception {
        BloodPressureLog home = Screens.home();
        // A reading from one day back at 08:00 with weight 80.0. The table row below shows that
        // weight as 176.37, which is 80 × 2.20462 rounded to two places, and shows the note "a
        // <b>" HTML-escaped.
        Readings.add(StatsTest.today(8, 0, 1), 120, 80, 70, 80.0, 0, 0, "a <b>", "walk");
        Readings.add(StatsTest.today(20, 0, 0), 140, 90, 75, null, 0, 0, null);
        Screens.menu(home, R.id.MenuReport);
        Screens.button(DialogInterface.BUTTON_POSITIVE);

        String html = new String(Files.readAllBytes(new File(AppPaths.appDir, "report.html").toPath()));
        // Checks that no "%REPORT_" placeholder is left unreplaced in the written file.
        assertFalse(html.contains("%REPORT_"));
        assertTrue(html, html.contains("<td>120</td><td>80</td><td>70</td><td>176.37</td><td>a &lt;b&gt;</td><td>walk</td>"));
        // Adding 11, the length of "var data = ", starts the substring at the JSON's first
        // character, and it ends before the first ";\n" after the marker.
        String json = html.substring(html.indexOf("var data = ") + 11, html.indexOf(";\n", html.indexOf("var data = ")));
        JSONObject data = new JSONObject(json);
        assertEquals(2, data.getJSONArray("rstats").getInt(0));
        // 130/85 is the mean of the two readings: (120+140)/2 over (80+90)/2.
        assertEquals("130/85", data.getJSONObject("averages").getJSONArray("avg1").getString(0));
        assertEquals(2, data.getJSONArray("chart3").getJSONObject(0).getJSONArray("data").length());
        // After the file is written, a dialog shows the SendReportFile message.
        assertEquals(home.getString(R.string.SendReportFile), ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void averagesWithoutQualifyingEntriesShowNA() throws Exception {
        BloodPressureLog home = Screens.home();
        TestHost.deferBackgroundWork(); // the report is written before the asserts
        Readings.add(StatsTest.today(8, 0, 0), 120, 80, null, null, 0, 0, null);
        Screens.menu(home, R.id.MenuReport);
        Screens.button(DialogInterface.BUTTON_POSITIVE);

        String html = new String(Files.readAllBytes(new File(AppPaths.appDir, "report.html").toPath()));
        String json = html.substring(html.indexOf("var data = ") + 11, html.indexOf(";\n", html.indexOf("var data = ")));
        JSONArray avg = new JSONObject(json).getJSONObject("averages").getJSONArray("avg2");
        // The only reading leaves both null slots empty, so avg2 has a value only in its first
        // entry and n/a in the next two.
        assertEquals("120/80 n/a n/a", avg.getString(0) + " " + avg.getString(1) + " " + avg.getString(2));
    }
}

/*
 * Tests the new-entry form shown in the home's first tab. It covers saving readings with every
 * field, the range and missing-value checks, weight units and the kept last weight, and a scale
 * value. It also covers an edit that keeps a heart-rate result, the date and tag pickers, the
 * last-entry summary, and the long-press paths that end at the licence message. Each test opens a
 * fresh home and takes its embedded NewEntry. It fills fields, then calls save(), which clicks
 * save and idles the main looper, and reads user 0's rows back in insertion order.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.TestHost;
import com.cyvivio.adapters.MeasurementColumns;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.util.TagUtils;
import com.cyvivio.widgets.DateTimePicker;
import com.cyvivio.widgets.TagsAutoCompleteTextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home's first tab: NewEntry as a child activity, inserting readings. */
@RunWith(RobolectricTestRunner.class)
public class NewEntryTest {
    /**
     * Kept as a controller so tests can pause and resume the home, which makes the form read its
     * preferences again.
     */
    private ActivityController<BloodPressureLog> home;
    private NewEntry entry;

    /**
     * Builds and sets up the home, then takes the embedded form from the local activity manager by
     * its "newentry" id.
     */
    @Before
    public void openHome() throws Exception {
        TestHost.setUp();
        home = Robolectric.buildActivity(BloodPressureLog.class).setup();
        entry = (NewEntry) home.get().getLocalActivityManager().getActivity("newentry");
        assertTrue(entry.isChild());
    }

    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    private void type(int id, String text) {
        ((EditText) entry.findViewById(id)).setText(text);
    }

    /**
     * Clicking save posts work and toasts to the main looper. Idling runs them, so the rows and
     * toasts are ready to check.
     */
    private void save() {
        entry.findViewById(R.id.SaveEntryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sorting by _id returns rows in the order they were saved, so moveToLast is the newest.
     */
    private Cursor rows() {
        return entry.getContentResolver().query(LogProvider.entryUri, LogProvider.EntryColumns.columns, "user=?", new String[] { "0" }, "_id ASC");
    }

    /**
     * Idles first so a dialog opened by a click has been shown before the latest one is taken.
     */
    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savesAReadingForTheCurrentUser() {
        type(R.id.SystolicValue, "120");
        type(R.id.DiastolicValue, "80");
        type(R.id.PulseValue, "72");
        type(R.id.WeightValue, "150");
        type(R.id.EntryComment, "after walk");
        ((Spinner) entry.findViewById(R.id.SiteSelect)).setSelection(2);
        ((Spinner) entry.findViewById(R.id.PositionSelect)).setSelection(1);
        // Clicking the irregular-pulse check sets column 6 to 1. The in-stats button changes
        // column 11 to 0.
        entry.findViewById(R.id.IregPulseCheck).performClick();
        entry.findViewById(R.id.InStatsButton).performClick();
        save();

        assertEquals(entry.getString(R.string.DataSaved), ShadowToast.getTextOfLatestToast());
        Cursor c = rows();
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(120, c.getInt(3));
        assertEquals(80, c.getInt(4));
        assertEquals(72, c.getInt(5));
        assertEquals(1, c.getInt(6));
        assertEquals(68.04, c.getDouble(7), 0.01); // 150 lb, stored in kg
        assertEquals(2, c.getInt(8));
        assertEquals(1, c.getInt(9));
        assertEquals("after walk", c.getString(10));
        assertEquals(0, c.getInt(11));
        c.close();
        // A successful save clears the form.
        assertEquals("", ((EditText) entry.findViewById(R.id.SystolicValue)).getText().toString());
    }

    /**
     * The checks run in order. A systolic value alone reports incomplete pressure, an empty form
     * reports that data is needed, and 301 names the systolic field. None of these saves a row.
     */
    @Test
    public void emptyAndOutOfRangeFieldsAreRefused() {
        type(R.id.SystolicValue, "120");
        save();
        assertEquals(entry.getString(R.string.BPIncData), ShadowToast.getTextOfLatestToast());

        type(R.id.SystolicValue, "");
        save();
        assertEquals(entry.getString(R.string.NeedSomeData), ShadowToast.getTextOfLatestToast());

        type(R.id.SystolicValue, "301");
        type(R.id.DiastolicValue, "80");
        save();
        assertEquals(entry.getString(R.string.Systolic) + ": " + entry.getString(R.string.ValueOutOfRange), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
    }

    /**
     * A diastolic of 121 above a systolic of 120 is refused, and so is a pulse of 24. Then 300/20
     * with pulse 25 saves, which shows these bounds are accepted.
     */
    @Test
    public void rangeBoundsAreInclusiveAndDiastolicMayNotExceedSystolic() {
        type(R.id.SystolicValue, "120");
        type(R.id.DiastolicValue, "121");
        save();
        assertEquals(entry.getString(R.string.Diastolic) + ": " + entry.getString(R.string.ValueOutOfRange), ShadowToast.getTextOfLatestToast());

        type(R.id.DiastolicValue, "80");
        type(R.id.PulseValue, "24");
        save();
        assertEquals(entry.getString(R.string.Pulse) + ": " + entry.getString(R.string.ValueOutOfRange), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());

        type(R.id.SystolicValue, "300");
        type(R.id.DiastolicValue, "20");
        type(R.id.PulseValue, "25");
        save();
        assertEquals(1, rows().getCount());
    }

    @Test
    public void weightInKilogramsIsStoredAsIsAndTheUnitResetsAfterSaving() {
        TextView unit = (TextView) entry.findViewById(R.id.WeightUnitSelect);
        assertEquals("lb", unit.getText().toString());
        // Each click on the unit label toggles it, and it starts at lb.
        unit.performClick();
        assertEquals("kg", unit.getText().toString());
        type(R.id.WeightValue, "70");
        save();

        Cursor c = rows();
        assertTrue(c.moveToFirst());
        assertEquals(70.0, c.getDouble(7), 1e-9);
        c.close();
        // After a save the unit goes back to lb for the next reading.
        assertEquals("lb", unit.getText().toString());
    }

    @Test
    public void lastWeightIsKeptWhenAReadingHasNoWeight() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(entry).edit().putBoolean("useLastWeight", true).commit();
        // The useLastWeight preference is read again only when the form resumes.
        home.pause().resume();
        assertEquals("", ((EditText) entry.findViewById(R.id.WeightValue)).getText().toString()); // none remembered yet, not 0
        type(R.id.WeightValue, "150");
        save();
        type(R.id.WeightValue, "");
        // A pulse is typed so the second reading has data but no weight.
        type(R.id.PulseValue, "70");
        save();
        home.pause().resume();
        // The kept weight is parsed as a number because the field may show it with decimals, e.g.
        // "150.0".
        assertEquals(150.0, Double.parseDouble(((EditText) entry.findViewById(R.id.WeightValue)).getText().toString()), 0.01);
    }

    @Test
    public void keptLastWeightFollowsTheUnitTheFormResetsTo() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(entry).edit().putBoolean("useLastWeight", true).commit();
        entry.findViewById(R.id.WeightUnitSelect).performClick(); // kg for this reading only
        type(R.id.WeightValue, "70");
        // The second save, with a pulse only, relies on the kept weight. The form is back in lb by
        // then, so the 70 kg has to be shown in pounds and converted back.
        save();
        type(R.id.PulseValue, "70");
        save();
        Cursor c = rows();
        assertTrue(c.moveToLast());
        // The kept weight comes back as 70 kg within 0.01, so the round trip through pounds loses
        // nothing that matters.
        assertEquals(70.0, c.getDouble(7), 0.01);
        c.close();
    }

    @Test
    public void scaleWeightInTheAppsUnitIsConvertedOnce() {
        // A one-row cursor of a scale reading, 150.0 in lb, is put in place directly, and row 0 is
        // filled into the form.
        entry.scanCursor = new MatrixCursor(MeasurementColumns.columns);
        entry.scanCursor.addRow(new Object[] { 0, "WEIGHING_SCALE", "0", 150.0, "lb" });
        entry.fillFromCursor(0);
        // The app's unit is also lb, so the value shows as 150.0, unchanged.
        assertEquals("150.0", ((EditText) entry.findViewById(R.id.WeightValue)).getText().toString());
    }

    @Test
    public void editingKeepsAPulseReturnedByAHeartRateAppAndOtherEdits() {
        long id = Readings.add(Readings.noon(1), 120, 80, 60, null, 0, 0, null);
        ActivityController<NewEntry> edit = Robolectric.buildActivity(NewEntry.class, new Intent(entry, NewEntry.class).putExtra("_id", id)).setup();
        ((EditText) edit.get().findViewById(R.id.SystolicValue)).setText("130");
        // The pause, the result with request code 11 and HEARTRATE 88, and the resume mirror a
        // return from a heart-rate app. The resume must not reload the stored reading over the
        // edits.
        edit.pause();
        edit.get().onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("HEARTRATE", 88));
        edit.resume();
        assertEquals("130", ((EditText) edit.get().findViewById(R.id.SystolicValue)).getText().toString());
        assertEquals("88", ((EditText) edit.get().findViewById(R.id.PulseValue)).getText().toString());
        edit.pause().stop().destroy();
    }

    @Test
    public void pickedDateAndTimeAreSaved() {
        entry.findViewById(R.id.PickDateButton).performClick();
        AlertDialog d = dialog();
        DateTimePicker picker = Screens.find(d.getWindow().getDecorView(), DateTimePicker.class);
        picker.datePicker.updateDate(2024, Calendar.MARCH, 5);
        picker.timePicker.setHour(7);
        picker.timePicker.setMinute(45);
        // Accepting the picker dialog sets the form's date. Idling applies it before the values
        // are typed.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.SystolicValue, "120");
        type(R.id.DiastolicValue, "80");
        save();

        Cursor c = rows();
        assertTrue(c.moveToFirst());
        Calendar saved = Calendar.getInstance();
        // Column 2 holds the date in milliseconds, which is compared in local time with what was
        // picked.
        saved.setTimeInMillis(c.getLong(2));
        c.close();
        assertEquals(Arrays.asList(2024, Calendar.MARCH, 5, 7, 45), Arrays.asList(saved.get(Calendar.YEAR), saved.get(Calendar.MONTH),
                saved.get(Calendar.DAY_OF_MONTH), saved.get(Calendar.HOUR_OF_DAY), saved.get(Calendar.MINUTE)));
    }

    @Test
    public void pickedTagsAreSavedWithTheReadingAndOfferedNextTime() {
        entry.findViewById(R.id.PickTagsButton).performClick();
        AlertDialog d = dialog();
        ((TagsAutoCompleteTextView) d.findViewById(R.id.EntryTags)).setText("morning, walk,");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.PulseValue, "64");
        save();

        Cursor c = rows();
        assertTrue(c.moveToFirst());
        assertEquals(new HashSet<String>(Arrays.asList("morning", "walk")), TagUtils.getTags(entry, c.getLong(0)));
        c.close();

        entry.findViewById(R.id.PickTagsButton).performClick();
        TagsAutoCompleteTextView tags = (TagsAutoCompleteTextView) dialog().findViewById(R.id.EntryTags);
        // On reopening, no tags are preselected, and the adapter offers the two tags saved
        // earlier.
        assertEquals(0, tags.objects.size());
        assertEquals(2, tags.getAdapter().getCount());
    }

    @Test
    public void lastEntryShowsTheNewestReading() {
        TextView last = (TextView) entry.findViewById(R.id.LastEntryValue);
        // Before any reading exists, the field shows the no-data text.
        assertEquals(entry.getString(R.string.NoDataAvailable), last.getText().toString());
        type(R.id.SystolicValue, "120");
        type(R.id.DiastolicValue, "80");
        save();
        assertTrue(last.getText().toString().contains("120/80 mmHg"));
        type(R.id.SystolicValue, "131");
        type(R.id.DiastolicValue, "85");
        save();
        assertTrue(last.getText().toString().contains("131/85 mmHg"));
    }

    @Test
    public void heartRateAndSensorLongPressesStopAtTheLicenceGate() {
        // A long press on the pulse opens a list of heart-rate apps. Picking the first one shows
        // the licence message.
        entry.findViewById(R.id.PulseValue).performLongClick();
        ListView apps = Screens.find(dialog().getWindow().getDecorView(), ListView.class);
        apps.performItemClick(null, 0, 0);
        assertEquals(entry.getString(R.string.OnlyInProMessage), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // An enabled BP monitor sensor is inserted, so the long press on systolic has a sensor to
        // list.
        ContentValues sensor = new ContentValues();
        sensor.put("name", "Monitor");
        sensor.put("macaddr", "00:11:22:33:44:55");
        sensor.put("port", -1);
        sensor.put("type", "BP_MONITOR");
        sensor.put("enabled", 1);
        entry.getContentResolver().insert(SensorsProvider.CONTENT_URI, sensor);
        entry.findViewById(R.id.SystolicValue).performLongClick();
        ListView sensors = Screens.find(dialog().getWindow().getDecorView(), ListView.class);
        sensors.performItemClick(null, 0, 1);
        assertEquals(entry.getString(R.string.OnlyInProMessage), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }
}

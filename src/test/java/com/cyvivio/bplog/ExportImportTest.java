/*
 * Tests export in CSV, XML, JSON and XLS, and import of an exported CSV, all through the home menu
 * under Robolectric. export() removes earlier export files before each run, so the single
 * "export-" file left afterwards is the one just written. The tests read each file's content
 * directly, and the XLS file through Apache POI. A separate test checks that a CSV not in the
 * app's export layout is refused and leaves the log empty.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvivio.Readings;
import com.cyvivio.Screens;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.util.TagUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * A fixed timestamp used as the reading date, so the exported values and the XLS date cell can
     * be compared exactly.
     */
    private static final long WHEN = 1700000000000L;

    /**
     * Deletes old exports first, so that exactly one export file is present afterwards. Otherwise
     * the length check below would fail on a second export in the same test.
     */
    private static File export(BloodPressureLog home, String format) throws Exception {
        for (File f : listExports()) {
            f.delete();
        }
        Screens.menu(home, R.id.MenuExport);
        Screens.choose(format);
        File[] files = listExports();
        assertEquals(1, files.length);
        return files[0];
    }

    private static File[] listExports() {
        // listFiles returns null when the app directory does not exist yet, which is turned into
        // an empty array.
        File[] files = new File(AppPaths.appDir).listFiles((dir, name) -> name.startsWith("export-"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void exportWritesTheLogInEachFormat() throws Exception {
        BloodPressureLog home = Screens.home();
        Readings.add(WHEN, 120, 80, 70, 80.0, 1, 2, "after walk", "walk");
        Readings.add(WHEN - 60000, 130, 85, null, null, 0, 0, null, "home", "morning");

        String csv = new String(Files.readAllBytes(export(home, "CSV").toPath()));
        // The 80 kg weight appears in pounds, since 80 × 2.2046… gives 176.3698…, so the export
        // converts it to the app's unit.
        assertTrue(csv, csv.contains("\"120\",\"80\",\"70\",\"0\",\"176.369809747902"));
        assertTrue(csv, csv.contains("\",\"Right arm\",\"Lying\",\"after walk\",\"1\",\"1\",\"2\",\"lb\",\"false\",\"walk\""));
        // Accepting the dialog shown after the CSV export starts a chooser. The actual send intent
        // sits inside the chooser as EXTRA_INTENT.
        Screens.button(DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".csv"));

        String xml = new String(Files.readAllBytes(export(home, "XML").toPath()));
        assertTrue(xml, xml.contains("<site idx=\"1\">Right arm</site><position idx=\"2\">Lying</position>"));
        assertTrue(xml, xml.contains("<tags count=\"1\"><tag>walk</tag></tags>"));
        // The second reading has no weight, and XML writes an empty weight element for it, while
        // JSON below leaves the key out.
        assertTrue(xml, xml.contains("<weight unit=\"lb\"></weight>"));

        String json = new String(Files.readAllBytes(export(home, "JSON").toPath()));
        assertTrue(json, json.contains("\"tag\":[\"walk\"]") && json.contains("\"tag\":[\"home\",\"morning\"]"));
        // Entry 0 is the reading at WHEN, which is newer than the other one at WHEN − 60000. The
        // JSON entries are therefore checked newest first.
        JSONObject entry = new JSONObject(json).getJSONArray("entries").getJSONObject(0);
        assertEquals("120", entry.getString("systolic"));
        assertEquals("Right arm", entry.getString("site"));
        assertFalse(json, new JSONObject(json).getJSONArray("entries").getJSONObject(1).has("weight"));

        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(export(home, "XLS")))) {
            HSSFSheet sheet = book.getSheetAt(0);
            assertEquals("Systolic", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(120, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
            assertEquals("Right arm", sheet.getRow(1).getCell(5).getStringCellValue());
            // The first data row's date cell converts back to the same millisecond timestamp that
            // was stored.
            assertEquals(WHEN, sheet.getRow(1).getCell(0).getDateCellValue().getTime());
        }
    }

    /**
     * Exports user 0's two readings and clears user 0's entries and tag mappings. It then imports
     * the CSV while Bob is current, so the readings must come back under Bob's id with their
     * values and tags.
     */
    @Test
    public void anExportedCsvImportsBackAsTheSameReadingsForTheCurrentUser() throws Exception {
        BloodPressureLog home = Screens.home();
        Readings.add(WHEN, 120, 80, 70, 80.0, 1, 2, "after walk", "walk", "tea");
        Readings.add(WHEN + 3600000, 130, 85, null, null, 3, 1, null);
        File csv = export(home, "CSV");
        // Appending a newline leaves a blank last line, which the import must skip instead of
        // failing on.
        Files.write(csv.toPath(), "\n".getBytes(), StandardOpenOption.APPEND); // a blank last line, as an editor may leave
        ContentResolver cr = home.getContentResolver();
        cr.delete(LogProvider.entryUri, "user=0", null);
        cr.delete(Uri.withAppendedPath(TagsProvider.tagMapBulkUri, "0"), "user=0", null);
        int bobId = Readings.user("Bob", null);
        BPLApp.loadUser(home, bobId);

        Screens.menu(home, R.id.MenuImport);
        Screens.choose(csv.getName());

        assertEquals("Done", Screens.toast());
        // There is no user filter here, so the count of 2 also shows that no rows remained under
        // user 0.
        Cursor c = cr.query(LogProvider.entryUri, LogProvider.EntryColumns.columns, null, null, "date ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Column positions follow EntryColumns.columns. The asserted values show 1 is the user, 3
        // to 5 are systolic, diastolic and pulse, and 8 and 9 are site and position.
        assertEquals(Arrays.asList(bobId, 120, 80, 70, 1, 2), Arrays.asList(c.getInt(1), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(8), c.getInt(9)));
        assertEquals(80.0, c.getDouble(7), 1e-9);
        assertEquals("[tea, walk]", new java.util.TreeSet<>(TagUtils.getTags(home, c.getLong(0))).toString());
        c.moveToNext();
        // A reading exported without pulse or weight imports with those columns as NULL, not 0.
        assertTrue(c.isNull(5) && c.isNull(7));
        assertEquals(3, c.getInt(8));
        c.close();
    }

    /**
     * The name matches the export prefix, but the header and date layout are not the app's export
     * format. The import must report failure and insert nothing.
     */
    @Test
    public void aFileThatIsNoExportIsRefused() throws Exception {
        BloodPressureLog home = Screens.home();
        new File(AppPaths.appDir).mkdirs();
        try (FileWriter w = new FileWriter(new File(AppPaths.appDir, "export-notes.csv"))) {
            w.write("date,systolic\n01-01-2024 08:00,120\n");
        }
        Screens.menu(home, R.id.MenuImport);
        Screens.choose("export-notes.csv");
        assertEquals("Operation failed", Screens.toast());
        Cursor c = home.getContentResolver().query(LogProvider.entryUri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}

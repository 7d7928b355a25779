/*
 * Robolectric tests of the SensorManager activity and SensorsProvider, with every test first
 * running TestHost.setUp and turning the shadow Bluetooth adapter on. One test lists a stored
 * sensor and deletes it through the context menu. Another shows that cursors opened before an
 * insert or update still count the changed rows. The longest test starts listening through menu
 * item 44 and feeds records through Robolectric's shadow server socket with send. It waits for the
 * progress dialog to close, ticks readings in the picker dialog, checks the log entries, then
 * repeats with a new sensor.
 */
package com.cyvivio.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivio.TestHost;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.SensorsProvider;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** SensorManager reached directly (its settings entry is Pro-only); Robolectric's Bluetooth shadows are the device. */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {
	/**
	 * Set by the tests that build the activity; the cursor test leaves it unset.
	 */
	private SensorManager activity;

	@Before public void host() throws Exception {
		TestHost.setUp();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** A device connects to the app's serial-port server, sends one record and reads the ack. */
	private void send(BluetoothServerSocket server, String address, String name, byte[] record) throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		// Makes the app's pending accept on this shadow server socket return a socket connected to
		// the new device.
		BluetoothSocket socket = shadowOf(server).deviceConnected(device);
		// Bytes written to the feeder are what the app reads from the socket.
		shadowOf(socket).getInputStreamFeeder().write(record);
		InputStream ack = shadowOf(socket).getOutputStreamSink();
		byte[] b = new byte[4];
		// read may return fewer bytes than asked, so the loop keeps reading until all four ack
		// bytes have arrived.
		for (int n = 0; n < 4; ) n += ack.read(b, n, 4 - n);
		assertEquals("PWA1", new String(b));
	}

	/**
	 * Copies the shared record layout and overwrites byte 14, the minute, so each reading gets its
	 * own time.
	 */
	private static byte[] record(int code, String payload, int minute) {
		byte[] b = DataParserTest.record(code, payload);
		b[14] = (byte) minute;
		// Blood-pressure records are cut to 70 bytes, the 60-byte header plus the 10-character
		// payload; scale records keep all 74.
		return code == 0x0A ? java.util.Arrays.copyOf(b, 70) : b;
	}

	@Test public void listsTheSensorsAndDeletesOne() {
		ContentValues scale = new ContentValues();
		scale.put("name", "SC1");
		scale.put("macaddr", "00:11:22:33:44:66");
		scale.put("port", -1);
		scale.put("type", "WEIGHING_SCALE");
		RuntimeEnvironment.getApplication().getContentResolver().insert(SensorsProvider.CONTENT_URI, scale);
		activity = Robolectric.buildActivity(SensorManager.class).setup().get();
		ListView list = activity.getListView();
		// Without measure and layout the ListView makes no child views and getChildAt(0) would
		// return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		final View row = list.getChildAt(0);
		assertEquals("SC1", ((TextView) row.findViewById(R.id.sensor_name)).getText().toString());

		// Selects item 25 with menu info for row 0 and id 1; the count of 0 afterwards shows that
		// this item deletes the listed sensor.
		activity.onContextItemSelected(new RoboMenuItem(25) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 1);
			}
		});
		assertEquals(0, activity.getContentResolver().query(SensorsProvider.CONTENT_URI, null, null, null, null).getCount());
	}

	/** Cursors opened before another caller adds or retypes a sensor are still read from the shared database. */
	@Test public void aCursorIsReadAfterASensorIsAddedOrRetyped() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		SensorsProvider sensors = Robolectric.setupContentProvider(SensorsProvider.class, "com.cyvivio.provider.sensors");
		Cursor listed = sensors.query(SensorsProvider.CONTENT_URI, null, null, null, null);
		ContentValues scale = new ContentValues();
		scale.put("name", "SC1");
		scale.put("macaddr", "00:11:22:33:44:66");
		scale.put("port", -1);
		scale.put("type", "UNKNOWN");
		resolver.insert(SensorsProvider.CONTENT_URI, scale);
		// listed was opened while the table was empty, but its count, taken after the insert, must
		// include the new row.
		assertEquals(1, listed.getCount());

		// The filter matches nothing when the cursor is opened, because the sensor is still
		// UNKNOWN; the update below makes it match.
		listed = sensors.query(SensorsProvider.CONTENT_URI, null, "type=?", new String[] {"WEIGHING_SCALE"}, null);
		ContentValues type = new ContentValues();
		type.put("type", "WEIGHING_SCALE");
		// update returns the number of rows changed, here the one sensor with that address.
		assertEquals(1, resolver.update(SensorsProvider.CONTENT_URI, type, "macaddr=?", new String[] {"00:11:22:33:44:66"}));
		assertEquals(1, listed.getCount());
	}

	@Test public void recordsTheMonitorAndImportsTheChosenReadings() throws Exception {
		activity = Robolectric.buildActivity(SensorManager.class).setup().get();
		// Item 44 opens the progress dialog, which is captured before the main looper runs.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(44, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the private bluetoothService, then its acceptThread, then the serverSocket the app
		// listens on.
		Object acceptThread = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "bluetoothService"), "acceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "serverSocket");

		send(server, "00:11:22:33:44:55", "BP1", record(0x0A, "8028504800", 1));
		// A second monitor reading: diastolic 0x55 = 85, systolic 85 + 0x2D (45) = 130, pulse 0x46
		// = 70.
		send(server, "00:11:22:33:44:55", "BP1", record(0x0A, "802D554600", 2));
		send(server, "00:11:22:33:44:66", "SC1", record(0x0E, "WT: 165.30lb  ", 3));
		// The server's accept times out once the devices are done: ERROR, then NONE, dismisses the progress.
		long end = System.currentTimeMillis() + 15000;
		// Idling the main looper delivers the service's messages to the activity, and the sleep
		// gives the accept thread time to run; the loop gives up after 15 seconds.
		while (progress.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		Cursor sensors = activity.getContentResolver().query(SensorsProvider.CONTENT_URI, SensorsProvider.SensorColumns.sensorColumnNames, "name=?", new String[] {"BP1"}, null);
		assertTrue(sensors.moveToFirst());
		// Columns 1, 2 and 4 of sensorColumnNames hold the name, address and type; the monitor is
		// stored as BP_MONITOR.
		assertEquals("BP1 00:11:22:33:44:55 BP_MONITOR", sensors.getString(1) + " " + sensors.getString(2) + " " + sensors.getString(4));

		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) shadowOf(pick).getView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Three rows: the two BP1 readings and the SC1 weight.
		assertEquals(3, list.getCount());
		assertEquals("120/80@72", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Rows 0 and 2 are ticked, the first monitor reading and the weight, so the 130/85@70
		// reading is left out.
		list.performItemClick(list.getChildAt(2), 2, 2);
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Sorting by date puts the minute-1 blood-pressure entry before the minute-3 weight entry.
		Cursor entries = activity.getContentResolver().query(LogProvider.entryUri,
				new String[] {"systolic", "diastolic", "pulse", "weight"}, null, null, "date ASC");
		assertEquals(2, entries.getCount());
		entries.moveToFirst();
		assertEquals("120/80/72", entries.getInt(0) + "/" + entries.getInt(1) + "/" + entries.getInt(2));
		entries.moveToNext();
		assertTrue(entries.isNull(0));
		// 165.30 lb is stored as 74.98, its value in kilograms (165.30 × 0.45359237 ≈ 74.979).
		assertEquals(74.98, entries.getDouble(3), 0.005);

		// A sensor added next on the same screen comes to its own import, of its readings alone.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(44, 0);
		progress = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		acceptThread = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "bluetoothService"), "acceptThread");
		// BP2 sends one reading at minute 4 on the new server socket.
		send(ReflectionHelpers.getField(acceptThread, "serverSocket"), "00:11:22:33:44:77", "BP2", record(0x0A, "8028504800", 4));
		end = System.currentTimeMillis() + 15000;
		while (progress.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		pick = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker must be a new dialog that is still showing, not the closed progress dialog.
		assertTrue(pick != progress && pick.isShowing());
		// One row only: BP2's reading, without the readings already imported from BP1 and SC1.
		assertEquals(1, ((ListView) shadowOf(pick).getView()).getCount());
	}
}

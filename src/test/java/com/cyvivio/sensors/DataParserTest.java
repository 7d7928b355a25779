/*
 * Checks DataParser.parseRecord on records built here. record writes a device code and a fixed
 * date into a 74-byte header and copies an ASCII payload from offset 60. The tests compare the
 * parsed date and fields with expected values. They also expect null for a wrong start byte or an
 * UNKNOWN device type, and a NumberFormatException for a digit that is not hex.
 */
package com.cyvivio.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import org.junit.Test;

/** Records as a monitor or scale sends them: 60-byte little-endian header, ASCII payload at 60. */
public class DataParserTest {

	/** Header with the device code at 2 and the date 2024-03-05 07:08:09 at 9..15. */
	static byte[] record(int deviceCode, String payload) {
		// 74 bytes hold the 60-byte header and up to 14 payload bytes; "WT: 165.30LB  " fills
		// exactly 14, and the 10-character blood-pressure payload leaves four zero bytes at the
		// end.
		byte[] b = new byte[74];
		b[2] = (byte) deviceCode;
		// The year is little-endian over two bytes: 0xE8 + 0x07 × 256 = 232 + 1792 = 2024.
		b[9] = (byte) 0xE8; b[10] = 0x07;
		b[11] = 3; b[12] = 5; b[13] = 7; b[14] = 8; b[15] = 9;
		// Copies payload.length() bytes of the default-charset encoding, which matches the byte
		// count only for ASCII payloads like these.
		System.arraycopy(payload.getBytes(), 0, b, 60, payload.length());
		return b;
	}

	static long recordSeconds() {
		Calendar cal = Calendar.getInstance();
		// Calendar months start at 0, so 2 is March. set() keeps the current instant's
		// milliseconds, so both sides of each date check are cut to whole seconds.
		cal.set(2024, 2, 5, 7, 8, 9);
		return cal.getTimeInMillis() / 1000;
	}

	@Test public void bloodPressureRecordGivesDateSystolicDiastolicPulse() {
		// 0x28 = 40 above a diastolic of 0x50 = 80, pulse 0x48 = 72
		String[] r = DataParser.parseRecord(record(0x0A, "8028504800"), DeviceTypes.DeviceType.BP_MONITOR);
		// r[0] holds the date in milliseconds as a decimal string.
		assertEquals(recordSeconds(), Long.parseLong(r[0]) / 1000);
		assertArrayEquals(new String[] {"120", "80", "72", "0"}, new String[] {r[1], r[2], r[3], r[4]});
	}

	@Test public void scaleRecordGivesWeightAndLowerCaseUnit() {
		// The unit comes in upper case with trailing spaces and must come back as "lb".
		String[] r = DataParser.parseRecord(record(0x0E, "WT: 165.30LB  "), DeviceTypes.DeviceType.WEIGHING_SCALE);
		assertEquals(recordSeconds(), Long.parseLong(r[0]) / 1000);
		assertArrayEquals(new String[] {"165.30", "lb"}, new String[] {r[1], r[2]});
	}

	@Test public void bloodPressureRecordWithoutStartMarkGivesNothing() {
		// The first pair 0x81 replaces the 0x80 start byte, so the record is rejected.
		assertNull(DataParser.parseRecord(record(0x0A, "8128504800"), DeviceTypes.DeviceType.BP_MONITOR));
		assertNull(DataParser.parseRecord(record(0x0A, "8028504800"), DeviceTypes.DeviceType.UNKNOWN));
	}

	@Test(expected = NumberFormatException.class)
	public void bloodPressureRecordWithNonHexValueThrows() {
		// "5G" is not a hex pair.
		DataParser.parseRecord(record(0x0A, "80285G4800"), DeviceTypes.DeviceType.BP_MONITOR);
	}
}

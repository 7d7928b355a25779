/*
 * Turns a record posted by ConnectedThread into strings: the measurement time in epoch
 * milliseconds from the header, then the payload fields. A scale gives date, weight and unit. A
 * blood pressure monitor gives date, systolic, diastolic, pulse and a fourth value. Other types,
 * or a monitor payload not starting with "80", give null.
 */
package com.cyvivio.sensors;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;

public final class DataParser {

	public static String[] parseRecord (final byte[] bytes, final DeviceTypes.DeviceType deviceType) {
		
		final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

		// Record date taken from the header
		final short year	= buffer.getShort(9);
		// The year is the little-endian short at offset 9; the other date bytes are masked to 0 to
		// 255.
		final int month		= (buffer.get(11) & 0xff);
		final int day		= (buffer.get(12) & 0xff);
		final int hour		= (buffer.get(13) & 0xff);
		final int min		= (buffer.get(14) & 0xff);
		final int sec		= (buffer.get(15) & 0xff);
		
		final Calendar cal = Calendar.getInstance();
		// The header's month is 1-based and Calendar's is 0-based; the time is taken in the
		// default time zone.
		cal.set(year, month - 1, day, hour, min, sec);
		
		final long date = cal.getTimeInMillis();
		
		String[] resp = null;

		byte[] buf = null;

		((Buffer) buffer).position(60);
		
		// Payload fields are read from offset 60, just past the 60-byte header.
		switch (deviceType) {
			case WEIGHING_SCALE: {

				buf = new byte[14];
				buffer.get(buf);

				// Weight is characters 4 to 9 of the trimmed text and the unit is everything from
				// 10 on; a trimmed text shorter than 10 characters makes substring throw.
				String data = new String(buf).trim();
				
				final String unit	= data.substring(10).toLowerCase(Locale.getDefault()).trim();
				final String weight	= data.substring(4, 10).trim();

				resp = new String[] {
						String.valueOf(date), weight, unit
				};
			}
			break;

			case BP_MONITOR: {

				buf = new byte[2];
				buffer.get(buf);

				final String startMark = new String(buf);

				if (startMark.equals("80")) {

					// Pressure delta, diastolic, pulse and a not yet identified value, each as two hex digits
					buffer.get(buf);
					final int pressureDelta = Integer.parseInt(new String(buf), 16);

					buffer.get(buf);
					final int diastolic = Integer.parseInt(new String(buf), 16);

					buffer.get(buf);
					final int pulse = Integer.parseInt(new String(buf), 16);

					buffer.get(buf);
					final int unknown = Integer.parseInt(new String(buf), 16);

					// Systolic is the delta plus diastolic, so "1E" and "50" give 30 + 80 = 110.
					// Non-hex digits make parseInt throw NumberFormatException.
					resp = new String[] {
							String.valueOf(date), String.valueOf(pressureDelta + diastolic), String.valueOf(diastolic), String.valueOf(pulse), String.valueOf(unknown)
					};
				}
			}
			break;

			default:
				// resp stays null
			break;
		}
		
		return resp;
	}
}

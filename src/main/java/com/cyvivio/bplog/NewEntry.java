package com.cyvivio.bplog;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.heartrate.client.api.HeartRateAppChecker;
import com.cyvivio.adapters.MeasurementColumns;
import com.cyvivio.adapters.MeasurementListAdapter;
import com.cyvivio.view.holder.CheckRowHolder;
import com.cyvivio.callback.DataListener;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.providers.TagsProvider;
import com.cyvivio.sensors.BluetoothService;
import com.cyvivio.sensors.DeviceTypes;
import com.cyvivio.sensors.handlers.AddressCursorHandler;
import com.cyvivio.sensors.handlers.MeasurementListener;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.util.ReadingSummary;
import com.cyvivio.util.TagUtils;
import com.cyvivio.widgets.DateTimePicker;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.TagsAutoCompleteTextView;
import com.cyvivio.widgets.Toaster;
import com.cyvivio.widgets.TokenCompleteTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Form for one log entry: blood pressure, pulse, weight, comment, tags, site and position. Values
 * can be typed, pulled from a Bluetooth sensor or returned by a heart-rate app. When not hosted as
 * a child activity it edits the row named by the "_id" extra and finishes after saving; as a child
 * it inserts new rows and stays open.
 */
public class NewEntry extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, DataListener, UserChangeListener, MeasurementListener {
	/**
	 * Kept in insertion order with no duplicates. Written to the entry only after a successful
	 * save, then cleared so the next entry starts without tags.
	 */
	LinkedHashSet<String> tags = new LinkedHashSet<String>();
	
	/**
	 * Epoch milliseconds stored as the entry's "date". While useCurrentTime is true it is replaced
	 * by the current time at the moment of saving.
	 */
	Long entryTime;
	boolean useCurrentTime = true;

	/**
	 * Rows received during one sensor scan. A new empty cursor is created each time the progress
	 * dialog is shown, and the previous one is closed.
	 */
	MatrixCursor scanCursor = null;	
	ProgressDialog2 progressDialog;
	BluetoothService sensorReader;
	/**
	 * Created from the first chosen sensor and then reused. Later scans only swap in the new scan
	 * cursor; the address is not replaced.
	 */
	AddressCursorHandler sensorSession = null;
	
	private int defaultPositionIndex;
	private int defaultSiteIndex;
	private boolean useLastWeight;
	
	/**
	 * Each range is a "min|max" string with both bounds inclusive. For "60|120", 59 and 121 are
	 * rejected while 60 and 120 pass.
	 */
	private String systolicRange;
	private String diastolicRange;
	private String pulseRange;
	
	private boolean rangeCheckEnabled;
	
	/**
	 * The button text shows the unit and its tag holds a Boolean, TRUE meaning kilograms. Saving
	 * reads the tag, not the text, to decide whether to convert.
	 */
	private static void applyWeightUnit(Button weightUnitView) {
		weightUnitView.setText(BPLApp.getWeightUnit());
		weightUnitView.setTag(BPLApp.isMetric());

		new StringBuilder("[setup] => ").append((Object) weightUnitView.getText()).append(" => ")
				.append(String.valueOf(weightUnitView.getTag()));
	}

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new StringBuilder("1. Is task root = ").append(isTaskRoot());
		new StringBuilder("1. Running as child internal = ").append(!isChild());

		// The action bar is only requested when running standalone; as a child the host owns the
		// window decoration.
		if (!isChild()) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			(new ActionBarStyler(this)).setTitle(getActionBar()).setTitleRes(getActionBar(), R.string.Edit);
		}

		setContentView(R.layout.newentry);
		// Captured for the anonymous listeners, where "this" is the listener rather than the
		// activity.
		final Activity parent = this;

		String[] siteList = getResources().getStringArray(R.array.SitesList);
		String[] posList = getResources().getStringArray(R.array.PositionList);

		findViewById(R.id.PickDateButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(parent, Gravity.CENTER, R.string.DateTimePrompt);
				final DateTimePicker pickerView = new DateTimePicker(parent);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling restores the mode default. A new entry (child) again takes
						// the time at save, while an edited entry keeps its loaded time.
						NewEntry.this.useCurrentTime = isChild();
					}
				});

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus commits a value still being typed into the pickers before
						// the calendar is read.
						pickerView.clearFocus();
						NewEntry.this.entryTime = pickerView.calendar.getTimeInMillis();
						NewEntry.this.useCurrentTime = false;
					}
				});

				builder.setNeutralButton(R.string.Now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// "Now" fixes the time at the tap, not at save, because useCurrentTime
						// becomes false.
						NewEntry.this.entryTime = System.currentTimeMillis();
						NewEntry.this.useCurrentTime = false;
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// A format ending in "mm", such as "HH:mm", gives the 24-hour view. A format
				// ending in an AM/PM marker gives the 12-hour view.
				boolean is24hr = BPLApp.getTimeFormat().endsWith("mm");
				pickerView.timePicker.setIs24HourView(is24hr);

				// Only in edit mode is the picker preset to the stored entry time.
				if (!isChild()) {
					long t = NewEntry.this.entryTime;
					pickerView.calendar.setTimeInMillis(t);

					int year = pickerView.calendar.get(Calendar.YEAR);
					int month = pickerView.calendar.get(Calendar.MONTH);
					int day = pickerView.calendar.get(Calendar.DAY_OF_MONTH);
					pickerView.datePicker.updateDate(year, month, day);

					int hour = pickerView.calendar.get(Calendar.HOUR_OF_DAY);
					int minute = pickerView.calendar.get(Calendar.MINUTE);
					pickerView.timePicker.setCurrentHour(hour);
					pickerView.timePicker.setCurrentMinute(minute);
				}

				builder.setView(pickerView);
				builder.show();
			}
		});

		findViewById(R.id.SaveEntryButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				ContentValues vals = new ContentValues();

				EditText sysValue = (EditText)findViewById(R.id.SystolicValue);
				EditText diaValue = (EditText)findViewById(R.id.DiastolicValue);
				EditText pulseValue = (EditText)findViewById(R.id.PulseValue);
				EditText weightValue = (EditText)findViewById(R.id.WeightValue);
				EditText commentValue = (EditText)findViewById(R.id.EntryComment);
				ToggleButton iregPulse = (ToggleButton)findViewById(R.id.IregPulseCheck);
				TextView statsButton = (TextView)findViewById(R.id.InStatsButton);
				
				// Taken here so the saved time is the moment of saving, not the moment the form
				// opened.
				if (NewEntry.this.useCurrentTime) NewEntry.this.entryTime = System.currentTimeMillis();

				int sysData, diaData, pulseData;
				double weightData;

				try {
					String sysVal = sysValue.getText().toString().trim();
					String diaVal = diaValue.getText().toString().trim();
					String pulseVal = pulseValue.getText().toString().trim();
					String weightVal = weightValue.getText().toString().trim();

					// -1 marks an empty field and is turned into NULL below. Any non-numeric text
					// ends the save with no message.
					sysData = sysVal.length() == 0 ? -1 : Integer.parseInt(sysVal);
					diaData = diaVal.length() == 0 ? -1 : Integer.parseInt(diaVal);
					pulseData = pulseVal.length() == 0 ? -1 : Integer.parseInt(pulseVal);
					weightData = weightVal.length() == 0 ? -1d : Double.parseDouble(weightVal);

				} catch (NumberFormatException e) {
					return;
				}

				// Systolic and diastolic must be entered together or left out together.
				if ((sysData == -1 && diaData != -1) || (sysData != -1 && diaData == -1)) {
					Toaster.makeText(parent, getString(R.string.BPIncData), Toast.LENGTH_SHORT).show();
					return;
				}

				// At least one of the four values must be present.
				if (sysData == -1 && diaData == -1 && pulseData == -1 && weightData == -1) {
					Toaster.makeText(parent, getString(R.string.NeedSomeData), Toast.LENGTH_SHORT).show();
					return;
				}

				if (rangeCheckEnabled) {
					boolean sysDiaSet = (sysData != -1 && diaData != -1);

					// Quoted because "|" is alternation in a regex. The limit of 2 yields at most
					// the two bounds.
					String regex = Pattern.quote("|");

					String[] pulseArr = NewEntry.this.pulseRange.split(regex, 2);

					if (sysDiaSet) {
						String[] sysArr = NewEntry.this.systolicRange.split(regex, 2);
						String[] diaArr = NewEntry.this.diastolicRange.split(regex, 2);

						if (sysData < Integer.parseInt(sysArr[0]) || sysData > Integer.parseInt(sysArr[1])) {
							Toaster.makeText(parent, (getString(R.string.Systolic) + ": " 
							                 + getString(R.string.ValueOutOfRange)), Toast.LENGTH_SHORT).show();
							return;
						}

						// Diastolic above systolic is rejected even when it lies inside its own
						// range.
						if (diaData > sysData || diaData < Integer.parseInt(diaArr[0]) || diaData > Integer.parseInt(diaArr[1])) {
							Toaster.makeText(parent, (getString(R.string.Diastolic) + ": " 
							                 + getString(R.string.ValueOutOfRange)), Toast.LENGTH_SHORT).show();
							return;
						}
					}

					if (pulseData != -1) {
						if (pulseData < Integer.parseInt(pulseArr[0]) || pulseData > Integer.parseInt(pulseArr[1])) {
							Toaster.makeText(parent, (getString(R.string.Pulse) + ": " 
							                 + getString(R.string.ValueOutOfRange)), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}

				// Stored weight is always in kilograms. With the button tagged FALSE (pounds) the
				// value is converted, so 150 lb × 0.45359237 = 68.04 kg.
				if (weightData > 0) {
					Boolean metric = (Boolean)findViewById(R.id.WeightUnitSelect).getTag();
					if (metric == Boolean.FALSE) {
						weightData = weightData * 0.45359237;
					}
				}

				// Absent values are stored as NULL rather than -1.
				vals.put("systolic", sysData == -1 ? null : sysData);
				vals.put("diastolic", diaData == -1 ? null : diaData);
				vals.put("pulse", pulseData == -1 ? null : pulseData);
				vals.put("ireg_pulse", iregPulse.isChecked());
				vals.put("weight", weightData == -1d ? null : weightData);
				vals.put("comment", commentValue.getText().toString().trim());
				vals.put("date", NewEntry.this.entryTime);
				// Site and position are stored as spinner indices into SitesList and PositionList.
				// Reordering those arrays changes the meaning of rows already saved.
				vals.put("site", ((Spinner)findViewById(R.id.SiteSelect)).getSelectedItemPosition());
				vals.put("position", ((Spinner)findViewById(R.id.PositionSelect)).getSelectedItemPosition());
				vals.put("user", BPLApp.getCurrentUser().id);
				vals.put("for_stats", (Boolean)statsButton.getTag());
						
				new StringBuilder("3. Running as child = ").append(!isChild());

				// Edit mode updates the row only if it belongs to the current user. Zero rows
				// updated means it was not found for this user.
				if (!isChild()) {
					Long id = getIntent().getExtras().getLong("_id");
					int rows = getContentResolver().update(LogProvider.entryUri, vals, "_id=?  AND user=?", 
					                                       new String[] { String.valueOf(id), 
					                                                      String.valueOf(BPLApp.getCurrentUser().id) });
					if (rows == 0) {
						Toaster.makeText(parent, R.string.DataNotSaved, Toast.LENGTH_SHORT).show();
					} else {
						Toaster.makeText(parent, R.string.DataSaved, Toast.LENGTH_SHORT).show();
						// Tags are written only when the update touched a row.
						TagUtils.saveTags(NewEntry.this, id, tags);
					}

					finish();
				} else {
					// Insert mode. The new row id is the last path segment of the returned URI, so
					// a URI ending in "42" gives id 42. A non-numeric segment skips saving the
					// tags.
					Uri result = getContentResolver().insert(LogProvider.entryUri, vals);
					if (result == null) {
						Toaster.makeText(parent, R.string.DataNotSaved, Toast.LENGTH_SHORT).show();
					} else {
						List<String> segments = result.getPathSegments();
						try {
							long i = Long.parseLong(segments.get(segments.size() - 1));
							TagUtils.saveTags(NewEntry.this, i, tags);
						} catch (NumberFormatException e) {
							// do nothing
						}

						Toaster.makeText(parent, R.string.DataSaved, Toast.LENGTH_SHORT).show();
					}

					// Gives the next entry a fresh time.
					NewEntry.this.entryTime = System.currentTimeMillis();
				}

				sysValue.setText("");
				diaValue.setText("");
				pulseValue.setText("");
				commentValue.setText("");
				iregPulse.setChecked(false);

				setStatsButton(statsButton, true);
								
				// Resets the unit to the app setting, so a per-entry pound toggle does not stick.
				applyWeightUnit((Button)findViewById(R.id.WeightUnitSelect));
				((Spinner)findViewById(R.id.SiteSelect)).setSelection(NewEntry.this.defaultSiteIndex);
				((Spinner)findViewById(R.id.PositionSelect)).setSelection(NewEntry.this.defaultPositionIndex);
				
				// Keeps the weight field filled, in the unit just reset, and remembers the value,
				// already in kilograms, under a per-user key. onResume reads it back from there. A
				// reading without weight (-1) keeps the stored one.
				if (NewEntry.this.useLastWeight && weightData > 0) {
					PreferenceManager.getDefaultSharedPreferences(parent).edit()
							.putString("lastWeightValue" + String.valueOf(BPLApp.getCurrentUser().id), 
									   String.valueOf(weightData)).apply();
					weightValue.setText(String.valueOf((float)(weightData * BPLApp.getWeightFactor())));
				} else {
					weightValue.setText("");
				}
				
				// dataChanged notifies registered listeners, including this activity, which
				// refreshes the last-entry summary.
				useCurrentTime = isChild();
				tags.clear();
				BPLApp.dataChanged();
			}
		});

		ArrayAdapter<String> siteArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, siteList);
		siteArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		((Spinner)findViewById(R.id.SiteSelect)).setAdapter(siteArrayAdapter);

		ArrayAdapter<String> posArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, posList);
		posArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		((Spinner)findViewById(R.id.PositionSelect)).setAdapter(posArrayAdapter);

		findViewById(R.id.WeightUnitSelect).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Button weightUnitView = (Button)v;

				// Toggles only between "kg" and "lb"; the tag follows the text, TRUE for kg.
				if (weightUnitView.getTag() == Boolean.TRUE) {
					weightUnitView.setText("lb");
					weightUnitView.setTag(Boolean.FALSE);
				} else {
					weightUnitView.setText("kg");
					weightUnitView.setTag(Boolean.TRUE);
				}

				new StringBuilder("[toggle] => ").append((Object) weightUnitView.getText()).append(" => ")
						.append(String.valueOf(weightUnitView.getTag()));
			}
		});

		// The sensor long-press handlers exist only on devices with a Bluetooth adapter.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			findViewById(R.id.SystolicValue).setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
					if (btAdapter == null) {
						throw new IllegalStateException("Sensor dialog called, but no Bluetooth hardware present");
					}

					// Column index 2 is "macaddr"; onShow reads it from this cursor to address the
					// sensor.
					String[] projection = new String[] { "_id", "name", "macaddr" };
					String[] from = new String[] { "name", "macaddr" };
					int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
					String[] args = new String[] { String.valueOf(DeviceTypes.DeviceType.BP_MONITOR) };

					Cursor c = getContentResolver().query(SensorsProvider.CONTENT_URI, projection, "type=?", args, null);
					final SimpleCursorAdapter adapter = new SimpleCursorAdapter(NewEntry.this, R.layout.pick_sensor_view, c, from, to);

					ListView view = new ListView(NewEntry.this);
					// The footer link to Bluetooth settings is shown only while the adapter is
					// off.
					if (!btAdapter.isEnabled()) {
						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						View footer = inflater.inflate(R.layout.pick_sensor_view, null);

						TextView s1 = (TextView)footer.findViewById(android.R.id.text1);
						TextView s2 = (TextView)footer.findViewById(android.R.id.text2);

						s1.setText(R.string.EnableBT);
						s2.setText(R.string.EnableBTPrompt);

						footer.setOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
								NewEntry.this.startActivity(i);
							}
						});

						view.addFooterView(footer);
					}

					AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.Select);
					builder.setView(view);
					final AlertDialog dialog = builder.create();

					view.setAdapter(adapter);
					view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
							// Unregistered users get dialog 12 instead of a sensor import.
							if (!BloodPressureLog.isRegistered()) {
								dialog.dismiss();
								DialogHelper.createDialog(NewEntry.this, 12).show();
								return;
							}

							dialog.dismiss();

							BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
							if (btAdapter == null) {
								Toaster.makeText(NewEntry.this, R.string.NoBT, Toast.LENGTH_LONG).show();
							} else if (!btAdapter.isEnabled()) {
								Toaster.makeText(NewEntry.this, R.string.EnableBTToast, Toast.LENGTH_SHORT).show();
							} else {
								// The progress dialog drives the scan. Showing it starts the
								// reader, cancelling stops it, and dismissing stops it and imports
								// the received rows.
								NewEntry.this.progressDialog = DialogHelper.createTitledDialog(NewEntry.this, R.string.Importing);
								NewEntry.this.progressDialog.indeterminate = true;
								NewEntry.this.progressDialog.setProgressMessage(getString(R.string.WaitForSensor));
								NewEntry.this.progressDialog.setCancelable(true);

								NewEntry.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										if (NewEntry.this.sensorReader != null) {
											NewEntry.this.sensorReader.stop();
										}
									}
								});

								NewEntry.this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										if (NewEntry.this.sensorReader != null) {
											NewEntry.this.sensorReader.stop();
										}

										if (NewEntry.this.scanCursor.getCount() > 0) {
											if (NewEntry.this.progressDialog != null && NewEntry.this.progressDialog.isShowing()) {
												NewEntry.this.progressDialog.dismiss();
											}

											if (NewEntry.this.scanCursor != null && NewEntry.this.scanCursor.getCount() != 0) {
												// One received row is filled in directly; with
												// several, the user picks from a list.
												if (NewEntry.this.scanCursor.getCount() == 1) {
													fillFromCursor(0);
												} else {
													AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.ImportData);
													final MeasurementListAdapter dataAdapter = new MeasurementListAdapter(NewEntry.this, NewEntry.this.scanCursor, R.layout.singlelist_item);

													ListView dataList = new ListView(NewEntry.this);
													dataList.setAdapter(dataAdapter);

													dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
															int count = parent.getChildCount();
															int first = parent.getFirstVisiblePosition();
															dataAdapter.checkedPositions.clear();
															for (int i = 0; i < count; i++) {
																boolean checked = (first + i == position) ? true : false;
																View row = parent.getChildAt(i);
																((CheckRowHolder)row.getTag()).getCheckbox().setChecked(checked);
																dataAdapter.setItemChecked(first + i, checked);
															}
														}
													});

													builder.setView(dataList).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															SparseBooleanArray selection = dataAdapter.checkedPositions;
															int size = selection.size();
															for (int i = 0; i < size; i++) {
																new StringBuilder("[sensor import] Item[").append(String.valueOf(i))
																		.append("] selected: ").append(String.valueOf(selection.get(i, false)));
																if (selection.valueAt(i)) {
																	fillFromCursor(selection.keyAt(i));
																}
															}
														}
													}).show();
												}
											} else {
												Toaster.makeText(NewEntry.this, R.string.EmptyCursor, Toast.LENGTH_SHORT).show();
											}
										}
									}
								});

								NewEntry.this.progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

									public void onShow(DialogInterface dialog) {

										// Each scan starts from an empty cursor so rows from a
										// previous scan are not imported again.
										if (NewEntry.this.scanCursor != null && !NewEntry.this.scanCursor.isClosed()) {
											NewEntry.this.scanCursor.close();
										}

										NewEntry.this.scanCursor = new MatrixCursor(MeasurementColumns.columns);

										if (NewEntry.this.sensorSession == null) {
											Cursor c = (Cursor) adapter.getItem(position);
											String addr = c.getString(2);

											// This activity receives both the status callbacks
											// (onStatus) and the measurement callbacks. The
											// handler fills scanCursor.
											NewEntry.this.sensorSession = new AddressCursorHandler(addr, NewEntry.this, NewEntry.this, NewEntry.this.scanCursor);
										} else {
											// hand the new cursor to the existing handler, closing the old one
											AddressCursorHandler session = NewEntry.this.sensorSession;
											MatrixCursor newCursor = NewEntry.this.scanCursor;
											if (session.cursor != null && !session.cursor.isClosed()) {
												session.cursor.close();
											}
											session.cursor = newCursor;
										}

										// The reader is built once around the session and
										// restarted for each scan.
										if (NewEntry.this.sensorReader == null) {
											NewEntry.this.sensorReader = new BluetoothService(NewEntry.this.sensorSession);
										}

										BluetoothService.requestDiscoverable(NewEntry.this);
										NewEntry.this.sensorReader.start();
									}
								});

								NewEntry.this.progressDialog.show();
							}
						}
					});

					dialog.show();

					// Without dimming, the form stays visible behind the sensor list.
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					return true;
				}
			});

			//Diastolic pressure

			findViewById(R.id.DiastolicValue).setOnLongClickListener(new View.OnLongClickListener() {

				// Same flow as the systolic long-press; both list blood-pressure monitors.
				public boolean onLongClick(View v) {
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
					if (btAdapter == null) {
						throw new IllegalStateException("Sensor dialog called, but no Bluetooth hardware present");
					}

					String[] projection = new String[] { "_id", "name", "macaddr" };
					String[] from = new String[] { "name", "macaddr" };
					int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
					String[] args = new String[] { String.valueOf(DeviceTypes.DeviceType.BP_MONITOR) };

					Cursor c = getContentResolver().query(SensorsProvider.CONTENT_URI, projection, "type=?", args, null);
					final SimpleCursorAdapter adapter = new SimpleCursorAdapter(NewEntry.this, R.layout.pick_sensor_view, c, from, to);

					ListView view = new ListView(NewEntry.this);
					if (!btAdapter.isEnabled()) {
						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						View footer = inflater.inflate(R.layout.pick_sensor_view, null);

						TextView s1 = (TextView)footer.findViewById(android.R.id.text1);
						TextView s2 = (TextView)footer.findViewById(android.R.id.text2);

						s1.setText(R.string.EnableBT);
						s2.setText(R.string.EnableBTPrompt);

						footer.setOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
								NewEntry.this.startActivity(i);
							}
						});

						view.addFooterView(footer);
					}

					AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.Select);
					builder.setView(view);

					final AlertDialog dialog = builder.create();

					view.setAdapter(adapter);
					view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
							if (!BloodPressureLog.isRegistered()) {
								dialog.dismiss();
								DialogHelper.createDialog(NewEntry.this, 12).show();
								return;
							}

							dialog.dismiss();

							BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
							if (btAdapter == null) {
								Toaster.makeText(NewEntry.this, R.string.NoBT, Toast.LENGTH_LONG).show();
							} else if (!btAdapter.isEnabled()) {
								Toaster.makeText(NewEntry.this, R.string.EnableBTToast, Toast.LENGTH_SHORT).show();
							} else {
								NewEntry.this.progressDialog = DialogHelper.createTitledDialog(NewEntry.this, R.string.Importing);
								NewEntry.this.progressDialog.indeterminate = true;
								NewEntry.this.progressDialog.setProgressMessage(getString(R.string.WaitForSensor));
								NewEntry.this.progressDialog.setCancelable(true);

								NewEntry.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dialog) {
										if (NewEntry.this.sensorReader != null) {
											NewEntry.this.sensorReader.stop();
										}
									}
								});

								NewEntry.this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									public void onDismiss(DialogInterface dialog) {
										if (NewEntry.this.sensorReader != null) {
											NewEntry.this.sensorReader.stop();
										}

										if (NewEntry.this.scanCursor.getCount() > 0) {
											if (NewEntry.this.progressDialog != null && NewEntry.this.progressDialog.isShowing()) {
												NewEntry.this.progressDialog.dismiss();
											}

											if (NewEntry.this.scanCursor != null && NewEntry.this.scanCursor.getCount() != 0) {
												if (NewEntry.this.scanCursor.getCount() == 1) {
													fillFromCursor(0);
												} else {
													AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.ImportData);
													final MeasurementListAdapter dataAdapter = new MeasurementListAdapter(NewEntry.this, NewEntry.this.scanCursor, R.layout.singlelist_item);

													ListView dataList = new ListView(NewEntry.this);
													dataList.setAdapter(dataAdapter);

													dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
															int count = parent.getChildCount();
															int first = parent.getFirstVisiblePosition();
															dataAdapter.checkedPositions.clear();
															for (int i = 0; i < count; i++) {
																boolean checked = (first + i == position) ? true : false;
																View row = parent.getChildAt(i);
																((CheckRowHolder)row.getTag()).getCheckbox().setChecked(checked);
																dataAdapter.setItemChecked(first + i, checked);
															}
														}
													});

													builder.setView(dataList).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															SparseBooleanArray selection = dataAdapter.checkedPositions;
															int size = selection.size();
															for (int i = 0; i < size; i++) {
																new StringBuilder("[sensor import] Item[").append(String.valueOf(i))
																		.append("] selected: ").append(String.valueOf(selection.get(i, false)));
																if (selection.valueAt(i)) {
																	fillFromCursor(selection.keyAt(i));
																}
															}
														}
													}).show();
												}
											} else {
												Toaster.makeText(NewEntry.this, R.string.EmptyCursor, Toast.LENGTH_SHORT).show();
											}
										}
									}
								});

								NewEntry.this.progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

									public void onShow(DialogInterface dialog) {

										if (NewEntry.this.scanCursor != null && !NewEntry.this.scanCursor.isClosed()) {
											NewEntry.this.scanCursor.close();
										}

										NewEntry.this.scanCursor = new MatrixCursor(MeasurementColumns.columns);

										if (NewEntry.this.sensorSession == null) {
											Cursor c = (Cursor) adapter.getItem(position);
											String addr = c.getString(2);

											NewEntry.this.sensorSession = new AddressCursorHandler(addr, NewEntry.this, NewEntry.this, NewEntry.this.scanCursor);
										} else {
											// hand the new cursor to the existing handler, closing the old one
											AddressCursorHandler session = NewEntry.this.sensorSession;
											MatrixCursor newCursor = NewEntry.this.scanCursor;
											if (session.cursor != null && !session.cursor.isClosed()) {
												session.cursor.close();
											}
											session.cursor = newCursor;
										}

										if (NewEntry.this.sensorReader == null) {
											NewEntry.this.sensorReader = new BluetoothService(NewEntry.this.sensorSession);
										}

										BluetoothService.requestDiscoverable(NewEntry.this);
										NewEntry.this.sensorReader.start();
									}
								});

								NewEntry.this.progressDialog.show();
							}
						}
					});

					dialog.show();

					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					return true;
				}
			});

			//Weight scale sensor
			findViewById(R.id.WeightValue).setOnLongClickListener(new View.OnLongClickListener() {

				// Same flow as the blood-pressure long-press, but only weighing scales are listed.
				public boolean onLongClick(View v) {
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
					if (btAdapter == null) {
						throw new IllegalStateException("Sensor dialog called, but no Bluetooth hardware present");
					}

					String[] projection = new String[] { "_id", "name", "macaddr" };
					String[] from = new String[] { "name", "macaddr" };
					int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
					String[] args = new String[] { String.valueOf(DeviceTypes.DeviceType.WEIGHING_SCALE) };

					Cursor c = getContentResolver().query(SensorsProvider.CONTENT_URI, projection, "type=?", args, null);
					final SimpleCursorAdapter adapter = new SimpleCursorAdapter(NewEntry.this, R.layout.pick_sensor_view, c, from, to);

					ListView view = new ListView(NewEntry.this);
					if (!btAdapter.isEnabled()) {
						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						View footer = inflater.inflate(R.layout.pick_sensor_view, null);

						TextView s1 = (TextView)footer.findViewById(android.R.id.text1);
						TextView s2 = (TextView)footer.findViewById(android.R.id.text2);

						s1.setText(R.string.EnableBT);
						s2.setText(R.string.EnableBTPrompt);

						footer.setOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
								NewEntry.this.startActivity(i);
							}
						});

						view.addFooterView(footer);
					}

					AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.Select);
					builder.setView(view);
					final AlertDialog dialog = builder.create();

					view.setAdapter(adapter);
					view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
							if (!BloodPressureLog.isRegistered()) {
								dialog.dismiss();
								DialogHelper.createDialog(NewEntry.this, 12).show();
								return;
							}

							dialog.dismiss();

							BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
							if (btAdapter == null) {
								Toaster.makeText(NewEntry.this, R.string.NoBT, Toast.LENGTH_LONG).show();
							} else if (!btAdapter.isEnabled()) {
								Toaster.makeText(NewEntry.this, R.string.EnableBTToast, Toast.LENGTH_SHORT).show();
							} else {
								NewEntry.this.progressDialog = DialogHelper.createTitledDialog(NewEntry.this, R.string.Importing);
								NewEntry.this.progressDialog.indeterminate = true;
								NewEntry.this.progressDialog.setProgressMessage(getString(R.string.WaitForSensor));
								NewEntry.this.progressDialog.setCancelable(true);

								NewEntry.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dialog) {
										if (NewEntry.this.sensorReader != null) {
											NewEntry.this.sensorReader.stop();
										}
									}
								});

								NewEntry.this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									public void onDismiss(DialogInterface dialog) {
										if (NewEntry.this.sensorReader != null) {
											NewEntry.this.sensorReader.stop();
										}

										if (NewEntry.this.scanCursor.getCount() > 0) {
											if (NewEntry.this.progressDialog != null && NewEntry.this.progressDialog.isShowing()) {
												NewEntry.this.progressDialog.dismiss();
											}

											if (NewEntry.this.scanCursor != null && NewEntry.this.scanCursor.getCount() != 0) {
												if (NewEntry.this.scanCursor.getCount() == 1) {
													fillFromCursor(0);
												} else {
													AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.ImportData);
													final MeasurementListAdapter dataAdapter = new MeasurementListAdapter(NewEntry.this, NewEntry.this.scanCursor, R.layout.singlelist_item);

													ListView dataList = new ListView(NewEntry.this);
													dataList.setAdapter(dataAdapter);

													dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
															int count = parent.getChildCount();
															int first = parent.getFirstVisiblePosition();
															dataAdapter.checkedPositions.clear();
															for (int i = 0; i < count; i++) {
																boolean checked = (first + i == position) ? true : false;
																View row = parent.getChildAt(i);
																((CheckRowHolder)row.getTag()).getCheckbox().setChecked(checked);
																dataAdapter.setItemChecked(first + i, checked);
															}
														}
													});

													builder.setView(dataList).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															SparseBooleanArray selection = dataAdapter.checkedPositions;
															int size = selection.size();
															for (int i = 0; i < size; i++) {
																new StringBuilder("[sensor import] Item[").append(String.valueOf(i))
																		.append("] selected: ").append(String.valueOf(selection.get(i, false)));
																if (selection.valueAt(i)) {
																	fillFromCursor(selection.keyAt(i));
																}
															}
														}
													}).show();
												}
											} else {
												Toaster.makeText(NewEntry.this, R.string.EmptyCursor, Toast.LENGTH_SHORT).show();
											}
										}
									}
								});

								NewEntry.this.progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

									public void onShow(DialogInterface dialog) {

										if (NewEntry.this.scanCursor != null && !NewEntry.this.scanCursor.isClosed()) {
											NewEntry.this.scanCursor.close();
										}

										NewEntry.this.scanCursor = new MatrixCursor(MeasurementColumns.columns);

										if (NewEntry.this.sensorSession == null) {
											Cursor c = (Cursor) adapter.getItem(position);
											String addr = c.getString(2);

											NewEntry.this.sensorSession = new AddressCursorHandler(addr, NewEntry.this, NewEntry.this, NewEntry.this.scanCursor);
										} else {
											// hand the new cursor to the existing handler, closing the old one
											AddressCursorHandler session = NewEntry.this.sensorSession;
											MatrixCursor newCursor = NewEntry.this.scanCursor;
											if (session.cursor != null && !session.cursor.isClosed()) {
												session.cursor.close();
											}
											session.cursor = newCursor;
										}

										if (NewEntry.this.sensorReader == null) {
											NewEntry.this.sensorReader = new BluetoothService(NewEntry.this.sensorSession);
										}

										BluetoothService.requestDiscoverable(NewEntry.this);
										NewEntry.this.sensorReader.start();
									}
								});

								NewEntry.this.progressDialog.show();
							}
						}
					});

					dialog.show();

					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					return true;
				}
			});
		}

		// Heart rate applications for pulse
		findViewById(R.id.PulseValue).setOnLongClickListener(new View.OnLongClickListener() {

			// Offers heart-rate apps. Position 0 uses request code 11 and position 1 uses request
			// code 10; onActivityResult reads the pulse by these codes.
			public boolean onLongClick(View v) {

				String[] apps = getResources().getStringArray(R.array.HeartRateApps);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewEntry.this, R.layout.pick_item_view, apps);

				ListView view = new ListView(NewEntry.this);
				view.setAdapter(adapter);

				AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(NewEntry.this, Gravity.CENTER, R.string.Select);
				builder.setView(view);

				final AlertDialog dialog = builder.create();

				view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (!BloodPressureLog.isRegistered()) {
							dialog.dismiss();
							DialogHelper.createDialog(NewEntry.this, 12).show();
							return;
						}

						Intent i = null;
						switch (position) {
						case 0:
							// Position 0 needs either of the checker's intents to resolve. If
							// neither does, the app's store listing is opened instead.
							HeartRateAppChecker checker = new HeartRateAppChecker();
							boolean available = (HeartRateAppChecker.canResolve(checker.primaryIntent, NewEntry.this) 
									|| HeartRateAppChecker.canResolve(checker.secondaryIntent, NewEntry.this));

							if (available) {
								if (checker.isAvailable(NewEntry.this)) {
									if (HeartRateAppChecker.canResolve(checker.primaryIntent, NewEntry.this)) {
										i = checker.primaryIntent;
									} else if (HeartRateAppChecker.canResolve(checker.secondaryIntent, NewEntry.this)) {
										i = checker.secondaryIntent;
									}
								}

								// With no launchable intent, a negative version code sends the
								// user to the install page. An installed but unavailable app sends
								// the user to the update page with its version name.
								if (i == null) {
									int ver = checker.getVersionCode(NewEntry.this);
									if (ver < 0) {
										checker.resultCode = -100;

										Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("http://localhost/ihr/?c=install"))
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										NewEntry.this.startActivity(googlePlayIntent);
									} else if (!checker.isAvailable(NewEntry.this)) {
										checker.resultCode = -200;

										String url = String.format("http://localhost/ihr/?c=update&p=%s", 
												checker.getVersionName(NewEntry.this));

										Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, 
												Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										NewEntry.this.startActivity(googlePlayIntent);
									}
								} else {
									NewEntry.this.startActivityForResult(i, 11);
								}
							} else {
								try {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
											Uri.parse("market://details?id=si.modula.android.instantheartrate"));
									NewEntry.this.startActivity(browserIntent);
								} catch (ActivityNotFoundException e) {
									// The break only leaves the switch; the dialog below is still
									// dismissed.
									break;
								}
							}
							break;
						case 1: 
							// Launches an explicit component and asks for a pulse value with
							// GET_BPM. The result comes back under request code 10 as "BPM".
							i = new Intent();
							i.setClassName("com.macropinch.hydra.android", "com.macropinch.hydra.android.MainActivity");
							i.putExtra("GET_BPM", true);
							try {
								NewEntry.this.startActivityForResult(i, 10);
							} catch (ActivityNotFoundException e) {
								try {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
											Uri.parse("market://details?id=com.macropinch.hydra.android"));
									NewEntry.this.startActivity(browserIntent);
								} catch (ActivityNotFoundException ex) {
									break;
								}
							}
							break;
						default:
							break;
						}

						dialog.dismiss();
					}
				});

				dialog.show();

				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				return true;
			}
		});

		findViewById(R.id.PickTagsButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				AlertDialog.Builder builder = DialogHelper.createDialogWithMessage(parent, Gravity.CENTER, R.string.PickTags);
				// The current user's existing tags become suggestions. The HashSet drops
				// duplicates but does not keep the ASC order of the query.
				HashSet<String> existingTags = new HashSet<String>();
				Uri u = TagsProvider.tagsUri;
				u = Uri.withAppendedPath(u, String.valueOf(BPLApp.getCurrentUser().id));

				Cursor c = getContentResolver().query(u, new String[] { "tag" }, null, null, "tag ASC");
				if (c != null && c.moveToFirst()) {
					while (!c.isAfterLast()) {
						existingTags.add(c.getString(0));
						c.moveToNext();
					}
				}

				// Closed whether or not any rows were read.
				if (c != null) c.close();

				String[] newTags = new String[existingTags.size()];
				existingTags.toArray(newTags);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, 
						android.R.layout.simple_spinner_dropdown_item, newTags);

				LayoutInflater inflater = getLayoutInflater();
				final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.tagsdialogview, null);
				TagsAutoCompleteTextView tokenView = (TagsAutoCompleteTextView)layout.findViewById(R.id.EntryTags);
						
				tokenView.setAdapter(adapter);

				tokenView.allowDuplicates = false;
				tokenView.deleteMode = TokenCompleteTextView.TokenDeleteMode.Delete;
				tokenView.selectMode = TokenCompleteTextView.TokenSelectMode.Single;

				tokenView.allowDuplicates = false;
				tokenView.deleteMode = TokenCompleteTextView.TokenDeleteMode.Delete;
				tokenView.selectMode = TokenCompleteTextView.TokenSelectMode.Single;

				for (String tag : tags) {
					tokenView.addObject(tag, "");
				}

				final TagsAutoCompleteTextView tokenViewFn = tokenView;
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					// OK replaces the pending tags with the view's tokens; Cancel leaves them
					// unchanged.
					public void onClick(DialogInterface dialog, int which) {
						tags.clear();
						for (Object o : tokenViewFn.objects) {
							tags.add((String)o);
						}
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// Bundle.getLong returns 0 for a missing "_id", so in edit mode id is never null.
				Long id = null;
				if (!isChild()) {
					id = getIntent().getExtras().getLong("_id");
				}

				if (id != null) {
					for (String tag : TagUtils.getTags(NewEntry.this, id)) {
						tokenViewFn.addObject(tag, tag);
					}
				}

				builder.setView(layout);
				builder.show();
			}
		});

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// These preferences are stored as strings and parsed into spinner indices; the default "0"
		// selects the first item. A non-numeric value throws here.
		this.defaultSiteIndex = Integer.parseInt(p.getString("defaultSite", "0"));
		this.defaultPositionIndex = Integer.parseInt(p.getString("defaultPosition", "0"));
		this.useLastWeight = p.getBoolean("useLastWeight", false);
		// Ranges come from fixed setting values, not from preferences, and range checking is
		// always on.
		this.systolicRange = AppPaths.SettingKeys.rangeFirst;
		this.diastolicRange = AppPaths.SettingKeys.rangeSecond;
		this.pulseRange = AppPaths.SettingKeys.rangeThird;
		this.rangeCheckEnabled = true;

		// Keeps the default indices and useLastWeight in step with the settings screen; see
		// onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(NewEntry.this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Listeners are registered only while the activity is in the foreground, mirroring
		// onResume.
		BPLApp.unregisterDataListener(this);
		BPLApp.unregisterUserListener(this);
	}

	@Override
	public void onResume() {
		// Every resume in insert mode fills the form with the defaults. In edit mode only the first
		// fills it from the stored row, so a later one (back from a heart-rate app) keeps the edits.
		super.onResume();

		BPLApp.registerDataListener(this);
		BPLApp.registerUserListener(this);
		if (!isChild() && this.entryTime != null) return;
		applyWeightUnit((Button)findViewById(R.id.WeightUnitSelect));

		showLastEntry();
		this.useCurrentTime = isChild();

		new StringBuilder("2. Is task root = ").append(isTaskRoot());
		new StringBuilder("2. Running as child = ").append(isChild());
		
		if (!isChild()) {
			long pulseData = 0L;
			int iregData = 0;
			int site = 0;
			int pos = 0;
			// These defaults are shown when the row cannot be read.
			int inStats = 1;
			double weightData = 0d;

			Long id = getIntent().getExtras().getLong("_id");
			Cursor c = getContentResolver().query(LogProvider.entryUri, LogProvider.EntryColumns.columns, "_id=?", 
					new String[] { String.valueOf(id) }, null);

			// Indices follow LogProvider.EntryColumns.columns: 2 date, 3 systolic, 4 diastolic, 5
			// pulse, 6 irregular pulse, 7 weight, 8 site, 9 position, 10 comment, 11 for_stats.
			if (c != null && c.moveToFirst()) {
				((TextView)findViewById(R.id.SystolicValue)).setText(c.getString(3));
				((TextView)findViewById(R.id.DiastolicValue)).setText(c.getString(4));
				((TextView)findViewById(R.id.EntryComment)).setText(c.getString(10));

				this.entryTime = c.getLong(2);

				site = c.getInt(8);
				pos = c.getInt(9);

				weightData = c.getFloat(7);

				pulseData = c.getLong(5);
				iregData = c.getInt(6);
				inStats = c.getInt(11);

				c.close();
			} else {
				Toaster.makeText(this, R.string.EmptyCursor, Toast.LENGTH_SHORT).show();
				// finish() does not return from this method, so the code below still runs with the
				// defaults.
				finish();
			}

			tags.addAll(TagUtils.getTags(this, id));

			((Spinner)findViewById(R.id.SiteSelect)).setSelection(site);
			((Spinner)findViewById(R.id.PositionSelect)).setSelection(pos);

			// A zero or negative stored pulse is shown as an empty field.
			if (pulseData <= 0) {
				((TextView)findViewById(R.id.PulseValue)).setText("");
			} else {
				((TextView)findViewById(R.id.PulseValue)).setText(String.valueOf(pulseData));
			}
			
			((ToggleButton)findViewById(R.id.IregPulseCheck)).setChecked(iregData == 1);
			setStatsButton((TextView)findViewById(R.id.InStatsButton), inStats == 1);

			if (weightData > 0) {
				// The stored kilograms are scaled to the display unit and rounded half-even to two
				// places. For example, 68.0389 kg at factor 1 gives "68.04".
				double displayValue = (weightData * BPLApp.getWeightFactor());
				String formattedValue = (new BigDecimal(displayValue)).setScale(2, RoundingMode.HALF_EVEN).toString();
				((TextView)findViewById(R.id.WeightValue)).setText(formattedValue);
			} else {
				((TextView)findViewById(R.id.WeightValue)).setText("");
			}
		} else {
			this.entryTime = System.currentTimeMillis();
			((Spinner)findViewById(R.id.SiteSelect)).setSelection(this.defaultSiteIndex);
			((Spinner)findViewById(R.id.PositionSelect)).setSelection(this.defaultPositionIndex);

			if (this.useLastWeight) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEntry.this);
				
				// weight is always saved in kg
				float lastWeight = Float.parseFloat(preferences.getString("lastWeightValue" 
						+ String.valueOf(BPLApp.getCurrentUser().id), "0"));
				
				if (!BPLApp.isMetric()) {
					// Converts the stored kilograms back to pounds, the inverse of 0.45359237:
					// 68.04 kg gives about 150.0 lb.
					lastWeight = (float)(lastWeight * 2.204622621848776);
				}
				
				((EditText)findViewById(R.id.WeightValue)).setText(lastWeight > 0 ? String.valueOf(lastWeight) : "");
			}
			
			((ToggleButton)findViewById(R.id.IregPulseCheck)).setChecked(false);
			setStatsButton((TextView)findViewById(R.id.InStatsButton), true);
		}
	}

	/**
	 * Colour shows the state, and the tag holds it as a Boolean read by save as "for_stats". Each
	 * click calls this again with the opposite state, which reinstalls the listener and flips the
	 * tag.
	 */
	private void setStatsButton(TextView view, boolean enabled) {
		if (enabled) {
			view.setTextColor(getResources().getColor(R.color.android_blue_1));
		} else {
			view.setTextColor(getResources().getColor(R.color.android_gray_50));
		}

		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean enabled = (Boolean)v.getTag();
				TextView t = (TextView)v;
				setStatsButton(t, !enabled);
			}
		});

		view.setTag(enabled);
	}

	private void showLastEntry() {
		// Only the newest entry's id for the current user is fetched; ReadingSummary builds the
		// text from that id.
		Uri uri = Uri.withAppendedPath(LogProvider.entryUri, "/v/limit/1");
		Cursor c = getContentResolver().query(uri, 
		                                      new String[] { "_id" }, 	
		                                      "user=?", 
		                                      new String[] { String.valueOf(BPLApp.getCurrentUser().id) }, 
		                                      "date DESC");

		TextView lastEntryView = (TextView)findViewById(R.id.LastEntryValue);

		if (c != null && c.moveToFirst()) {
			long id = c.getLong(0);
			c.close();
			String ret = ReadingSummary.getReadingSummary(this, id);
			if (ret != null) {
				lastEntryView.setText(ret);
				return;
			}
		}

		// Also shown when a summary cannot be built for the last entry.
		lastEntryView.setText(R.string.NoDataAvailable);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys match those read at the end of onCreate; other keys are ignored.
		if (key.equals("defaultSite")) {
			this.defaultSiteIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
		} else if (key.equals("defaultPosition")) {
			this.defaultPositionIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
		} else if (key.equals("useLastWeight")) {
			this.useLastWeight = sharedPreferences.getBoolean("useLastWeight", false);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, BloodPressureLog.class);
            // CLEAR_TOP returns to the existing main screen instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 means no pulse was returned. For code 10 a missing "BPM" extra gives 0, which still
		// passes the check below.
		int hr = -1;
		switch (requestCode) {
		case 10: //Hydra
			if (resultCode == RESULT_OK) {
				hr = data.getIntExtra("BPM", 0);
			}    
			break;
		case 11: //Instant Heart Rate
			// A result code of -400, or a result without "HEARTRATE", leaves the pulse field
			// untouched.
			if (resultCode != -400 && data != null
					&& data.hasExtra("HEARTRATE")) {
				hr = data.getExtras().getInt("HEARTRATE", -1);
			}    
			break;
		}

		if (hr >= 0) {
			((EditText)findViewById(R.id.PulseValue)).setText(String.valueOf(hr));
		}
	}

	@Override
	public final void onDataChanged() {
		showLastEntry();
	}

	@Override
	public final void onRestoreProgress(boolean state) {
		if (!state) {
			showLastEntry();
		}
	}

	@Override
	public final void onUserChanged(NamedItem newUser) {
		showLastEntry();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The wrapper lets Calligraphy apply custom fonts to views inflated by this activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Status reports can arrive from the sensor side, so every dialog change is posted to the UI
	 * thread. Dismissing the progress dialog fires its dismiss listener, which stops the reader
	 * and imports the rows.
	 */
	@Override
	public final void onStatus(int status, int code) {
		switch (code) {
		case 1:
			if (status == 6) {
				runOnUiThread(new Runnable() {

					public void run() {
						NewEntry.this.progressDialog.dismiss();
					}
				});
			}
			break;
		case 2:
			runOnUiThread(new Runnable() {

				public void run() {
					NewEntry.this.progressDialog.setProgressMessage(getString(R.string.WaitForSensor));
				}
			});
			break;
		case 3:
			runOnUiThread(new Runnable() {

				public void run() {
					NewEntry.this.progressDialog.setProgressMessage(getString(R.string.ConnectionEstablished));
				}
			});
			break;
		case 4:
			runOnUiThread(new Runnable() {

				public void run() {
					NewEntry.this.progressDialog.setProgressMessage(getString(R.string.ReceivingData));
				}
			});
			break;
		case 7:
			runOnUiThread(new Runnable() {

				public void run() {
					NewEntry.this.progressDialog.dismiss();
					Toaster.makeText(NewEntry.this, R.string.OperationFailed, Toast.LENGTH_LONG).show();
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the scan row at index i: column 1 is the device type name, column 3 the value, column
	 * 4 the weight unit. An unknown type name makes valueOf throw.
	 */
	final void fillFromCursor(int i) {
		this.scanCursor.moveToPosition(i);
		String sensorType = this.scanCursor.getString(1);

		switch (DeviceTypes.DeviceType.valueOf(sensorType)) {
		case BP_MONITOR:
			// Blood-pressure values have the form "sys/dia@pulse", so "120/80@72" gives 120, 80
			// and 72. A missing "/" or "@" throws.
			String bpData = this.scanCursor.getString(3);
			String sysData = bpData.substring(0, bpData.indexOf("/"));
			String diaData = bpData.substring((bpData.indexOf("/") + 1), bpData.indexOf("@"));
			String pulseData = bpData.substring((bpData.indexOf("@") + 1));

			((TextView)findViewById(R.id.SystolicValue)).setText(sysData);
			((TextView)findViewById(R.id.DiastolicValue)).setText(diaData);
			((TextView)findViewById(R.id.PulseValue)).setText(pulseData);
			break;
		case WEIGHING_SCALE:
			double weightData = this.scanCursor.getDouble(3);
			String weightUnitData = this.scanCursor.getString(4);

			if (!"kg".equals(weightUnitData)) {
				// Converts to kilograms before display scaling: 150 lb gives 68.04 kg, and 11 st ×
				// 6.35029318 gives 69.85 kg. Any other unit is taken as already in kilograms.
				switch (weightUnitData) {
				case "lb":
					weightData = weightData * 0.45359237;
					break;
				case "st":
					weightData = weightData * 6.35029318;
					break;
				default:
					break;
				}
			}

			double displayWeight = (weightData * BPLApp.getWeightFactor());
			// Converting through doubleValue drops trailing zeros, so 68.10 shows as "68.1".
			String formattedWeight = (new BigDecimal(displayWeight)).setScale(2, RoundingMode.HALF_EVEN).doubleValue() + "";

			((TextView)findViewById(R.id.WeightValue)).setText(formattedWeight);
			break;
		default:
			break;
		}
	}
}

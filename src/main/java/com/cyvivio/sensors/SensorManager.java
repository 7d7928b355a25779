/*
 * Activity that lists stored sensors from SensorsProvider through a CursorLoader. The user can
 * delete a sensor by MAC address, open the system Bluetooth settings, or wait for a sensor to send
 * readings. Adding a sensor shows a progress dialog whose show listener starts a BluetoothService
 * with a DeviceRecorder as its handler, and onStatus updates or dismisses that dialog. On dismiss
 * the service stops. If the shared MatrixCursor holds received rows, a checklist dialog lets the
 * user import chosen readings into LogProvider. After that import, the cursor, recorder and
 * service are replaced.
 */
package com.cyvivio.sensors;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvivio.adapters.MeasurementColumns;
import com.cyvivio.adapters.MeasurementListAdapter;
import com.cyvivio.adapters.SensorListAdapter;
import com.cyvivio.view.holder.CheckRowHolder;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.providers.SensorsProvider;
import com.cyvivio.sensors.handlers.DeviceRecorder;
import com.cyvivio.sensors.handlers.MeasurementListener;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.ProgressDialog2;
import com.cyvivio.widgets.Toaster;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("NewApi")
public class SensorManager extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>, MeasurementListener {

	/**
	 * onStatus touches this only inside runOnUiThread, so dialog changes happen on the UI thread.
	 */
	ProgressDialog2 progressDialog;
	private BluetoothService bluetoothService;
	/**
	 * Given to each new BluetoothService as its Handler; it is built around cursor and is replaced
	 * together with it after an import.
	 */
	private DeviceRecorder handler;
	/**
	 * The import reads column 1 as a DeviceType name, 2 as the date in milliseconds and 3 as the
	 * value. For scales it also reads column 4 as the unit.
	 */
	MatrixCursor cursor = null;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		new StringBuilder("[history] Load finished with entry count: ")
			.append(data.getCount());
		
		((SensorListAdapter)getListView().getAdapter()).changeCursor(data);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so views inflated here get its font handling.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		// Group and item id 25 are what onContextItemSelected matches for deletion.
		menu.add(25, 25, 0, R.string.Delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Deletes every sensor row whose macaddr equals the MAC text shown in the long-pressed row,
	 * and toasts the outcome. Returns true only when at least one row was removed, and false for
	 * any other item.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		super.onContextItemSelected(item);
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		boolean success = false;
		
		switch (item.getItemId()) {
			case 25: { 
				TextView macAddrTv = (TextView) info.targetView.findViewById(R.id.sensor_macaddr);
				if (getContentResolver().delete(SensorsProvider.CONTENT_URI, "macaddr=?", new String[] { macAddrTv.getText().toString() }) == 0) {
					Toaster.makeText(this, R.string.DataNotDeleted, Toast.LENGTH_SHORT).show();
				}
				else {
					success = true;
					Toaster.makeText(this, R.string.DataDeleted, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	
		return success;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar feature has to be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		final ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		new ActionBarStyler(this).setTitle(actionBar).setTitleRes(actionBar, R.string.SensorMgr);
		
		setContentView(R.layout.sensorlist);
	
		getListView().setAdapter(new SensorListAdapter(this));
	
		registerForContextMenu(getListView());
	
		// The list shows the loader's own result, so the cursor of this direct load is closed
		final Cursor direct = ((CursorLoader)getLoaderManager().restartLoader(2, null, this)).loadInBackground();
		if (direct != null) {
			direct.close();
		}
		
		// The cursor and its recorder must exist before Add is used, because onShow hands handler
		// to the new BluetoothService.
		cursor = new MatrixCursor(MeasurementColumns.columns);
		handler = new DeviceRecorder(this, this, cursor);
	}

	/**
	 * Leaving the screen closes the server socket through stop and drops the service, so the next
	 * Add builds a new one.
	 */
	@Override
	public void onStop() {
		
		if (bluetoothService != null) {
			bluetoothService.stop();
			bluetoothService = null;
		}
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
				
		// Item 45 opens the system Bluetooth settings; onPrepareOptionsMenu enables it only while
		// Bluetooth is off.
		MenuItem enableBt = menu.add(Menu.NONE, 45, Menu.NONE, getString(R.string.EnableBT));
		enableBt.setIcon(R.drawable.ic_menu_tools);
		enableBt.setTitle(R.string.EnableBT);
		enableBt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		enableBt.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				final Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);			
				startActivity(intent);
				
				// Returning false lets the click go on to onOptionsItemSelected, whose default
				// branch passes id 45 to the superclass.
				return false;
			}
		});
		
		// Item 44 starts waiting for a sensor. The dialog appears only when an adapter exists and
		// is enabled; otherwise a toast says why.
		MenuItem addItem = menu.add(Menu.NONE, 44, Menu.NONE, getString(R.string.AddSensor));
		addItem.setIcon(R.drawable.ic_menu_add);
		addItem.setTitle(R.string.AddSensor);
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				
				boolean success = false;
				
				final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				if (btAdapter == null) {
					Toaster.makeText(SensorManager.this, R.string.NoBT, Toast.LENGTH_LONG).show();
				}
				else {
					if (btAdapter.isEnabled()) {

						// Set up the progress dialog
						progressDialog = DialogHelper.createTitledDialog(SensorManager.this, R.string.SensorMgr);
						progressDialog.indeterminate = true;
						progressDialog.setProgressMessage(getString(R.string.WaitForSensor));
						progressDialog.setCancelable(true);
						// Cancelling the wait closes the server socket through stop.
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
								if (bluetoothService != null) {
									bluetoothService.stop();
								}
							}
						});
						progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {

								// Stopping here ends listening however the dialog closes; rows
								// already in cursor are then offered for import.
								if (bluetoothService != null) {
									bluetoothService.stop();
								}

								if (cursor != null && cursor.getCount() > 0) {
									
									final SensorManager context = SensorManager.this;
									
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

									if (cursor == null || cursor.getCount() == 0) {
										Toaster.makeText(context, R.string.EmptyCursor, Toast.LENGTH_SHORT).show();
									}
									else {
										// Checklist of received rows: tapping a row toggles its
										// checkbox and records the new state in the adapter.
										final MeasurementListAdapter adapter = new MeasurementListAdapter(context, cursor);
										final ListView listView = new ListView(context);
										listView.setAdapter(adapter);
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

												final CompoundButton cb = ((CheckRowHolder)view.getTag()).getCheckbox();
												cb.toggle();
												adapter.setItemChecked(position, cb.isChecked());
											}

										});

										DialogHelper.createDialogWithMessage(context, 17, R.string.ImportData)
											.setView(listView)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
													// checkedPositions maps list positions to checked
													// flags. Entries set back to false stay in the
													// array, so valueAt filters them out and keyAt gives
													// the cursor row.
													final SparseBooleanArray checked = adapter.checkedPositions;
													final int checkedCount = checked.size();
					
													final ContentValues values = new ContentValues();

													for (int index = 0; index < checkedCount; index++) {

														new StringBuilder("[sensor import] Item[")
															.append(String.valueOf(index))
															.append("] selected: ")
															.append(String.valueOf(checked.get(index, false)));

														if (checked.valueAt(index)) {

															cursor.moveToPosition(checked.keyAt(index));

															final String deviceType = cursor.getString(1);

															values.clear();
															// values is cleared for each row, then gets the
															// current user's id and the reading date before the
															// type-specific fields.
															values.put("user", String.valueOf(BPLApp.getCurrentUser().id));
															values.put("date", cursor.getLong(2));

															// valueOf throws IllegalArgumentException for a name
															// that is not a DeviceType constant.
															switch (DeviceTypes.DeviceType.valueOf(deviceType)) {
																case BP_MONITOR: {

																	// Blood pressure text has the form
																	// systolic/diastolic@pulse, so "120/80@72" gives
																	// 120, 80 and 72.
																	final String bloodPressure = cursor.getString(3);

																	final int systolic = Integer.parseInt(bloodPressure.substring(0, bloodPressure.indexOf("/")));
																	final int diastolic = Integer.parseInt(bloodPressure.substring(bloodPressure.indexOf("/") + 1, bloodPressure.indexOf("@")));
																	final int pulse = Integer.parseInt(bloodPressure.substring(bloodPressure.indexOf("@") + 1));

																	values.put("systolic", systolic);
																	values.put("diastolic", diastolic);
																	values.put("pulse", pulse);
																}
																break;

																case WEIGHING_SCALE: {
																	
																	final double weight = cursor.getDouble(3);
																	final String unit = cursor.getString(4);
																	
																	// Weight is stored in kilograms: 150 lb becomes 150
																	// × 0.45359237 = 68.04, and 11 st becomes 11 ×
																	// 6.35029318 = 69.85.
																	double multiplier = 0;
																	
																	switch (unit) {
																		case "kg": { multiplier = 1; }; break;
																		case "lb": { multiplier = 0.45359237; }; break;
																		case "st": { multiplier = 6.35029318; }; break;
																		// continue skips this row's insert and moves to the
																		// next checked entry; the default branch below does
																		// the same for unknown types.
																		default: { String.format("Unsupported weight unit found: %s", unit); continue; }
																	}

																	values.put("weight", (weight * multiplier));
																}
																break;

																default: { String.format("Unsupported device type found: %s", deviceType); continue; }
															}

															new StringBuilder("Entry import => ").append(values.toString());
															// One log entry is inserted for each checked reading
															// that gets this far.
															getContentResolver().insert(LogProvider.entryUri, values);
														}
													}

													cursor.close();
													// A fresh cursor, recorder and service, so a sensor added next on this screen comes to its own import
													cursor = new MatrixCursor(MeasurementColumns.columns);
													handler = new DeviceRecorder(SensorManager.this, SensorManager.this, cursor);
													// onShow creates a service only when this field is
													// null, so the next wait uses the new recorder.
													bluetoothService = null;

													dialog.dismiss();
												}
											}).show();
									}
								}
							}
						});
						progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface dialog) {
								
								// Any open cursor is closed and a service is created if none is
								// held. Discoverability is then requested, and start replaces any
								// running accept thread, so listening begins only once the dialog
								// is showing.
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								
								if (bluetoothService == null) {
									bluetoothService = new BluetoothService(handler);
								}
								
								// requestDiscoverable is static; calling it through the instance
								// still uses only the given context.
								bluetoothService.requestDiscoverable(SensorManager.this);
								bluetoothService.start();
							}
						});
						
						progressDialog.show();

						success = true;
					}
					else {
						Toaster.makeText(SensorManager.this, R.string.EnableBTToast, Toast.LENGTH_SHORT).show();
					}
				}
				
				return success;
			}
		});
				
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Enabled only when an adapter exists and is off; with no adapter the item stays disabled.
		menu.findItem(45).setEnabled((btAdapter != null) && !btAdapter.isEnabled());
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean success = false;
		
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Home returns to BloodPressureLog, and CLEAR_TOP removes the activities above an
				// existing instance of it.
				final Intent intent = new Intent(this, BloodPressureLog.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				success = true;
			}
			break;
			
			default: {
				success = super.onOptionsItemSelected(item);
			}
			break;
		}
		
		return success;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	
		// Every sensor row, sorted by type ascending. id and args are not used, so the loader
		// restarted with id 2 in onCreate runs this query.
		return new CursorLoader(this, SensorsProvider.CONTENT_URI, SensorsProvider.SensorColumns.sensorColumnNames, null, null, "type ASC");
	}

	/**
	 * Takes the loader's cursor out of the list adapter.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	
		((SensorListAdapter)getListView().getAdapter()).changeCursor(null);
	}
	
	@Override
	public final void onStatus (final int previousState, final int state) {
		
		switch (state) {
		
			case BluetoothService.BT_STATE_CONNECTED: {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.setProgressMessage(getString(R.string.ConnectionEstablished));
					}
				});
			}
			break;

			case BluetoothService.BT_STATE_LISTENING: {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.setProgressMessage(getString(R.string.WaitForSensor));
					}
				});
			}
			break;
			
			case BluetoothService.BT_STATE_RECEIVING: {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.setProgressMessage(getString(R.string.ReceivingData));
					}
				});
			}
			break;
	
			case BluetoothService.BT_STATE_NONE: {
				if (previousState == BluetoothService.BT_STATE_ERROR) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
			break;

			// Operation failed
			case 7: {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						Toaster.makeText(SensorManager.this, R.string.OperationFailed, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}

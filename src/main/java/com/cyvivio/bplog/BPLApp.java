package com.cyvivio.bplog;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.j;
import com.cyvivio.callback.DataListener;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.BuildInfo;
import com.cyvivio.widgets.Toaster;

import java.util.HashSet;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Application that keeps settings and the current user in static fields. It also sends data and
 * user change callbacks to registered listeners.
 */
public class BPLApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onCreate() {
		super.onCreate();
		
		a.a.a.a.c_2.a(this, new com.b.a.a_2());
		
		com.b.a.a_2.u(AppPaths.SettingKeys.randomId);
		
		j.A(getApplicationContext());
		com.facebook.a.g.R(AppPaths.SettingKeys.randomId);
		com.facebook.a.g.a(this);
		
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
			.setFontAttrId(R.attr.fontPath)
			.build()
		);
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Formats and units are cached in statics at start and kept current by
		// onSharedPreferenceChanged below.
		dateFormat = sp.getString("dateFormat", "dd-MM-yyyy");
		timeFormat = sp.getString("timeFormat", "HH:mm");
		useMetric = sp.getBoolean("useMetric", false);
		weightUnit = (useMetric) ? "kg" : "lb";
		
		// defaultUser is stored as a string. An unparsable value falls back to user 0 and is
		// overwritten with "0" so the next start parses.
		try {
			loadUser(this, Integer.parseInt(sp.getString("defaultUser", "0")));
		}
		catch (NumberFormatException e) {
			loadUser(this, 0);
			sp.edit().putString("defaultUser", "0").commit();
		}
		
		// Registered last, so the preference writes made while loading the user above do not reach
		// this class's own handler.
		sp.registerOnSharedPreferenceChangeListener(this);
	}
	
	static boolean useMetric = false;
	static String dateFormat = "dd-MM-yyyy";
	static String timeFormat = "HH:mm";
	static String weightUnit = "lb";
	
	private static HashSet<DataListener> dataListeners = new HashSet<DataListener>();
	private static HashSet<UserChangeListener> userListeners = new HashSet<UserChangeListener>();
	
	static NamedItem currentUser = null;
	
	/**
	 * @return The current measurement system
	 */
	public static boolean isMetric() {
		return useMetric;
	}
	
	/**
	 * @return The factor used for converting weight readings according
	 *         to the selected measurement system
	 */
	public static double getWeightFactor() {
		// Returns 1 for kg, otherwise the pounds-per-kilogram factor. For example, 70 × 2.2046 ≈
		// 154.3.
		return (weightUnit.equals("kg")) ? 1d : 2.204622621848776d;
	}
	
	/**
	 * @return The displayed unit for weight readings
	 */
	public static String getWeightUnit() {
		return weightUnit;
	}
	
	/**
	 * @return Date edit pattern
	 */
	public static String getDateFormat() {
		return dateFormat;
	}
	
	/**
	 * @return Time edit pattern
	 */
	public static String getTimeFormat() {
		return timeFormat;
	}
	
	/**
	 * Register a data change callback
	 * 
	 * @param cb Callback object
	 */
	public static void registerDataListener(DataListener cb) {
		// Null callbacks and callbacks already registered are ignored.
		if (cb != null && !dataListeners.contains(cb)) {
			dataListeners.add(cb);
			new StringBuilder("Data callback registered: ").append(cb.getClass().getSimpleName());
			new StringBuilder("Callbacks registered: ").append(dataListeners.size());
		}
	}
	
	/**
	 * Unregister a data change callback
	 * 
	 * @param cb Callback object
	 */
	public static void unregisterDataListener(DataListener cb) {
		// cb must not be null: getClass() is called on it after the removal.
		if (dataListeners.contains(cb)) {
			dataListeners.remove(cb);
		}
		
		new StringBuilder("Data callback unregistered: ").append(cb.getClass().getSimpleName());
		new StringBuilder("Callbacks registered: ").append(dataListeners.size());
	}
	
	/**
	 * Register a user change callback
	 * 
	 * @param cb Callback object
	 */
	public static void registerUserListener(UserChangeListener cb) {
		if (cb != null && !userListeners.contains(cb)) {
			userListeners.add(cb);
			new StringBuilder("User callback registered: ").append(cb.getClass().getSimpleName());
			new StringBuilder("Callbacks registered: ").append(userListeners.size());
		}
	}
	
	/**
	 * Unregister a user change callback
	 * 
	 * @param cb Callback object
	 */
	public static void unregisterUserListener(UserChangeListener cb) {
		if (userListeners.contains(cb)) {
			userListeners.remove(cb);
		}
		
		new StringBuilder("User callback unregistered: ").append(cb.getClass().getSimpleName());
		new StringBuilder("Callbacks registered: ").append(userListeners.size());
	}
	
	/**
	 * Notify all registered user callbacks
	 * 
	 * @param user User info object
	 */
	public static void notifyUserChanged(NamedItem user) {
		// Listeners must not register or unregister from inside the callback. The set is iterated
		// directly and would throw ConcurrentModificationException.
		for (UserChangeListener cb : userListeners) {
			new StringBuilder("Sending onUserChanged() to ").append(cb.getClass().getSimpleName());
			cb.onUserChanged(user);
		}
	}
	
	/**
	 * Notify all registered data callbacks
	 */
	public static void dataChanged() {
		for (DataListener cb : dataListeners) {
			new StringBuilder("Sending onDataChanged() to ").append(cb.getClass().getSimpleName());
			cb.onDataChanged();
		}
	}
	
	/**
	 * Notify all registered data callbacks
	 * 
	 * @param restoring If true, pause data acquisition in order to avoid
	 *                  hitting the database while a restore is in progress
	 */
	public static void setRestoreInProgress(boolean restoring) {
		for (DataListener cb : dataListeners) {
			new StringBuilder("Sending dataRestoreInProgress() to ").append(cb.getClass().getSimpleName());
			cb.onRestoreProgress(restoring);
		}
	}
	
	/**
	 * Returns the current user info object
	 * 
	 * @return User info object
	 */
	public static NamedItem getCurrentUser() {
		// Throws instead of returning null. loadUser must have succeeded at least once first.
		if (currentUser == null) {
			throw new RuntimeException("Current user is null");
		}
		
		return currentUser;
	}
	
	/**
	 * Checks whether requested user exists and sets it as the current user,
	 * otherwise defaults to user id 0.
	 * 
	 * @param c Activity context
	 * @param id User id
	 */
	public static void loadUser(Context c, int id) {
		// Columns are read by position: 1 is the name, 2 is dob, 3 is gender and 4 is height.
		Cursor cu = c.getContentResolver().query(
			LogProvider.userUri, LogProvider.UserColumns.columns,
			"_id = ?", new String[] { String.valueOf(id) }, null);
		
		if (cu != null && cu.moveToFirst()) {
			String name = cu.getString(1);
			int bd = cu.getInt(2);
			int gender = cu.getInt(3);
			double height = cu.getDouble(4);
			
			NamedItem currentUser = new NamedItem(id, name);
			currentUser.dob = bd;
			// Gender -1 maps to UNKNOWN, 0 maps to FEMALE, and any other value maps to
			// MALE.
			currentUser.gender = (gender == -1) ? NamedItem.Mode.UNKNOWN : (gender == 0) ? NamedItem.Mode.FEMALE : NamedItem.Mode.MALE;
			currentUser.height = height;
			
			BPLApp.currentUser = currentUser;
			
			new StringBuilder("Setting user name to ").append(BPLApp.currentUser.name);
		}
		else {
			// If a non-default user is missing, the preference is reset to 0 and the load is
			// retried with user 0. If user 0 is missing, the error is only reported and
			// currentUser is left as it was.
			if (id == 0) {
				BuildInfo.setBuildProperties("Default user does not exist in DB");
				Toaster.makeText(c, R.string.DatabaseCorruptMsg, Toast.LENGTH_LONG).show();
			}
			else {
				PreferenceManager.getDefaultSharedPreferences(c).edit().putString("defaultUser", "0").apply();
				loadUser(c, 0);
			}
		}
		
		if (cu != null) {
			cu.close();
		}
		
		// Runs after every branch. On the retry path, listeners are notified by both the inner
		// call and the outer call. If no user was ever loaded, getCurrentUser throws here.
		notifyUserChanged(getCurrentUser());
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any preference change marks backup data as changed, including keys not handled below.
		new BackupManager(this).dataChanged();
		
		switch (key) {
			case "useMetric":
				BPLApp.useMetric = sharedPreferences.getBoolean(key, false);
				weightUnit = (useMetric) ? "kg" : "lb";
				break;
				
			case "defaultUser":
				BPLApp.loadUser(this, Integer.valueOf(sharedPreferences.getString(key, "0")));
				break;
				
			case "dateFormat":
				dateFormat = sharedPreferences.getString(key, "dd-MM-yyyy");
				break;
			
			case "timeFormat":
				timeFormat = sharedPreferences.getString(key, "HH:mm");
				break;
		}
	}
}

package com.cyvivio.bplog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvivio.providers.LogProvider;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.widgets.Toaster;

/**
 * Creates a user when no uid extra is given, otherwise edits that user. Height is stored in
 * centimetres and shown as metres and centimetres or as feet and inches, following the unit
 * setting.
 */
@SuppressLint("NewApi")
public class EditUser extends Activity {
	private String userId = null;
	private Cursor userCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().setDisplayOptions(0x0a);
		new ActionBarStyler(this)
			.setTitle(getActionBar())
			.setTitleRes(getActionBar(), R.string.EditUserDialogTitle);
		
		setContentView(R.layout.edituser);
		
		if (getIntent().hasExtra("uid")) {
			userId = getIntent().getExtras().getString("uid");
		}
		
		if (userId != null) {
			userCursor = getContentResolver().query(
				LogProvider.userUri,
				LogProvider.UserColumns.columns,
				"_id = ?",
				new String[] {
					userId
				},
				null
			);
			
			if (userCursor != null && userCursor.moveToFirst()) {
				EditText nameView = (EditText) findViewById(R.id.UserName);
				EditText dobView = (EditText) findViewById(R.id.UserDOBYear);
				EditText heightOneView = (EditText) findViewById(R.id.UserHeight_1);
				EditText heightTwoView = (EditText) findViewById(R.id.UserHeight_2);
				CheckBox maleBox = (CheckBox) findViewById(R.id.IsMale);
				
				nameView.setText(userCursor.getString(1));
				dobView.setText(userCursor.getString(2));
				
				// Column 4 is height in centimetres. Metric: 175 becomes 1 m and 75 cm. Imperial:
				// 175 × 0.3937 ≈ 68.9 in, which becomes 5 ft and 8 in, with fractions truncated.
				double userHeight = userCursor.getDouble(4);
				
				int feet = 0, inches = 0;
				
				if (BPLApp.isMetric()) {
					heightOneView.setHint(R.string.Metres);
					heightTwoView.setHint(R.string.Centimetres);
					feet = (int) Math.floor(0.01d * userHeight);
					inches = (int) (userHeight - 100 * feet);
				}
				else {
					heightOneView.setHint(R.string.Feet);
					heightTwoView.setHint(R.string.Inches);
					userHeight *= 0.3937007874015748d;
					feet = (int) Math.floor(0.08333333333333333d * userHeight);
					inches = (int) (userHeight - 12 * feet);
				}
				
				// Zero parts are left empty so the hint shows instead.
				if (feet > 0) {
					heightOneView.setText(String.valueOf(feet));
				}
				
				if (inches > 0) {
					heightTwoView.setText(String.valueOf(inches));
				}
				
				maleBox.setChecked(userCursor.getInt(3) != 0);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = false;
		
		super.onCreateOptionsMenu(menu);
		
		// The save action exists only on Honeycomb and later. On older versions no menu is
		// created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MenuItem item = menu.add(0, 48, 0, R.string.Save);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item.setIcon(android.R.drawable.ic_menu_save);
			
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public final boolean onMenuItemClick(MenuItem item) {
					EditText nameView = (EditText) findViewById(R.id.UserName);
					EditText dobView = (EditText) findViewById(R.id.UserDOBYear);
					EditText heightOneView = (EditText) findViewById(R.id.UserHeight_1);
					EditText heightTwoView = (EditText) findViewById(R.id.UserHeight_2);
					CheckBox maleBox = (CheckBox) findViewById(R.id.IsMale);
					ContentValues values;
					
					final String uname = nameView.getText().toString().trim();
					
					if (uname.length() == 0) {
						Toaster.makeText(getBaseContext(), R.string.NoUserNameGiven, Toast.LENGTH_SHORT).show();
					}
					else {
						String heightA = heightOneView.getText().toString();
						String heightB = heightTwoView.getText().toString();
						
						double userHeight = 0d, a = 0d, b = 0d;
						
						// Height is computed only when the first field is exactly one character.
						// Otherwise it stays 0 and is stored as null. For example, 5 ft 10 in
						// gives 152.4 + 25.4 = 177.8 cm, and 1 m 75 cm gives 175 cm.
						if (heightA.length() == 1) {
							if (BPLApp.isMetric()) {
								a = 100 * Integer.parseInt(heightA);
								b = (heightB.length() > 0) ? Integer.parseInt(heightB) : 0;
							}
							else {
								a = 0.3048d * Integer.parseInt(heightA) * 100;
								b = (heightB.length() > 0) ? 2.54d * Integer.parseInt(heightB) : 0;
							}
							
							userHeight = a + b;
						}
						
						values = new ContentValues(4);
						
						values.put("name", uname);
						values.put("dob", dobView.getText().toString());
						values.put("height", (userHeight == 0d) ? null : userHeight);
						values.put("ismale", maleBox.isChecked());
						
						if (userId == null) {
							Uri uri = getContentResolver().insert(
								LogProvider.userUri,
								values
							);
							
							// A null URI from insert is reported as a duplicate username, and the
							// activity stays open.
							if (uri == null) {
								Toaster.makeText(EditUser.this, R.string.UsernameUnique, Toast.LENGTH_SHORT).show();
								return true;
							}
							else {
								// The new row id becomes userId, so the steps below treat the new
								// user like an edited one.
								userId = uri.getLastPathSegment();
							}
						}
						else {
							try {
								getContentResolver().update(LogProvider.userUri, values, "_id=?", new String[] { userId });
							}
							catch (NullPointerException e) {
								e.getMessage();
								setResult(-2, getIntent());
								finish();
							}
						}
						
						// If current user, send notification in order to update activity title
						if (String.valueOf(BPLApp.getCurrentUser().id).equals(userId)) {
							NamedItem user = BPLApp.getCurrentUser();
							user.name = uname;
							// Runs of whitespace become single underscores; for example, "my
							// name" becomes "my_name".
							user.safeName = user.name.replaceAll("\\s+", "_");
							BPLApp.notifyUserChanged(user);
						}
						
						// A user counts as configured only with a non-empty birth field and a
						// computed height. The flag is saved per user under "user_<id>".
						boolean isConfigured = dobView.getText().length() != 0 && userHeight != 0d;
						new StringBuilder("Is configured (id = ").append(userId).append(")? ==> ").append(String.valueOf(isConfigured));
						
						PreferenceManager.getDefaultSharedPreferences(EditUser.this).edit().putBoolean("user_"+userId, isConfigured).commit();
						
						Toaster.makeText(EditUser.this, R.string.DataSaved, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK, getIntent());
						finish();
					}
					
					return true;
				}
			});
			
			retVal = true;
		}
		
		return retVal;
	}
}

package com.cyvivio.bplog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.BaseColumns;
import android.widget.Toast;

import com.google.api.client.util.ArrayMap;
import com.cyvivio.gdocs.AccessTokenTask;
import com.cyvivio.gdocs.GDocsApi;
import com.cyvivio.gdocs.RequestAuthorizationTask;
import com.cyvivio.gdocs.RevokeAccessTask;
import com.cyvivio.gdocs.config.OAuthConfig;
import com.cyvivio.providers.LogProvider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AppPreferences extends PreferenceActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listview);
		addPreferencesFromResource(R.xml.settings);
		
		final Preference p = findPreference("manageUsers");
		// Tapping this item opens the UserManager activity through the attached Intent.
		p.setIntent(new Intent().setClass(this, UserManager.class));
		
		final CheckBoxPreference error = (CheckBoxPreference) findPreference("enableExtraFeatures");
		final Preference reg = findPreference("appRegister");
		
		// When registered, the extra-features box reads as registered, is forced on in the
		// preferences and cannot be toggled (see the selectable flags below), and the register
		// item is disabled; otherwise the register item opens the URL from the RegisterURL string.
		if (BloodPressureLog.registered) {
			error.setTitle(R.string.Registered);
			error.setSummaryOn(R.string.RegisteredSummary);
			error.setSummaryOff(R.string.RegisteredSummary);
			// commit writes the value synchronously, so it is stored before the screen is used.
			error.getEditor().putBoolean("enableExtraFeatures", true).commit();
			error.setEnabled(true);
			reg.setEnabled(false);
		}
		else {
			reg.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.RegisterURL))));
		}
		
		// Both items ignore taps once the app is registered.
		error.setSelectable(!BloodPressureLog.registered);
		reg.setSelectable(!BloodPressureLog.registered);
		
		final Preference googledocs = (Preference) findPreference("enableGoogleDocs");
		
		// loadCredentials falls back to "" for missing keys, so the equals calls below always have
		// a non-null string.
		ArrayMap<String, String> accessTokens = loadCredentials();
		
		// Counts as signed in if either the token or the secret is non-empty. The click listener
		// below checks the stored credentials again, as they change after sign-in or revoke.
		final boolean signedIn = !accessTokens.get("token").equals("") || !accessTokens.get("secret").equals("");
		
		if (signedIn) {
			final String msg = getString(R.string.GDocsGotCredentials);
			findPreference("enableGoogleDocs").setSummary(msg);
		}
		else {
			final String msg = getString(R.string.GDocsNoCredentials);
			findPreference("enableGoogleDocs").setSummary(msg);
		}

		googledocs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public final boolean onPreferenceClick(Preference p)
			{
				// The credentials are read again on each click because a sign-in or revoke since
				// onCreate may have changed them.
				final ArrayMap<String, String> tokens = loadCredentials();
				// Only when both values are empty does a click start sign-in; any stored value
				// makes the click offer to revoke instead.
				if (tokens.get("token").equals("") && tokens.get("secret").equals("")) {
					final AppPreferences context = AppPreferences.this;

					Intent i = null;

					try {
						RequestAuthorizationTask task = new RequestAuthorizationTask();

						// get blocks the UI thread for up to 5 seconds; an interruption, a failure
						// or a timeout all leave i null, which leads to the failure toast.
						task.execute();
						i = (Intent) task.get(5, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {}
					catch (ExecutionException e) {}
					catch (TimeoutException e) {}

					if (i != null) {
						context.startActivity(i);
					}
					else {
						Toast.makeText(context, context.getString(R.string.OperationFailed), Toast.LENGTH_SHORT).show();
					}
				}
				else
					AppPreferences.this.revokeAccess();

				// Returning false reports the click as not handled, so the preference's default
				// click handling still runs.
				return false;
			}
		});
	}

	@Override
    protected void onResume()
	{
		// The default-user list is rebuilt on every resume, so users added or removed in
		// UserManager show up when the screen returns.
		super.onResume();
		
		ContentResolver cr = getContentResolver();
		String[] proj = { BaseColumns._ID, 	"name" };
		// Only the id and name columns are fetched, ordered by ascending id.
		Cursor c = cr.query(LogProvider.USERS_CONTENT_URI, proj, null, null, BaseColumns._ID+ " ASC");
		
		// A null or empty cursor leaves the list's entries as they were.
		if (c != null && c.moveToFirst()) {
			final ListPreference user = (ListPreference) findPreference("defaultUser");		
			final int count = c.getCount();
			
			String[] entries  = new String[count];
			String[] entryVal = new String[count];

			// The cursor position is the array index, so three rows fill slots 0 to 2; stored
			// values are the user ids as strings and the displayed entries are the names.
			while (!c.isAfterLast()) {
				final int pos = c.getPosition();
				entryVal[pos] = c.getString(0);
				entries[pos]  = c.getString(1);
				c.moveToNext();
			}

			user.setEntries(entries);
			user.setEntryValues(entryVal);
		}
		
		// The cursor is closed whether or not it had rows.
		if (c != null)
			c.close();
    }

	/**
	 * Does nothing when either stored value is empty. Otherwise a yes/no dialog is shown, and on
	 * yes the stored token and secret are passed to GDocsApi if it is not yet authorized,
	 * RevokeAccessTask runs in the background, and the saved pair is blanked at once without
	 * waiting for the task to finish.
	 */
	protected final void revokeAccess()
	{
		final ArrayMap<String, String> tokens = loadCredentials();

		final String token  = tokens.get("token");
		final String secret = tokens.get("secret");

		if (token.equals("") || secret.equals(""))
			return;

		new AlertDialog.Builder(this).
			setIcon(android.R.drawable.ic_dialog_alert).
			setTitle(R.string.RevokeAccess).
			setMessage(this.getString(R.string.AskForDeAuthMessage)).
			setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (!GDocsApi.isAuthorized()) {
						//Hand the stored tokens to the API before revoking
						GDocsApi.setTokens(token, secret);
					}

					(new RevokeAccessTask()).execute();

					//Blank the tokens in settings
					AppPreferences.this.saveCredentials("", "");
				}
			}).
		setNegativeButton(this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					//Cancel revocation
					dialog.dismiss();
				}
			}).
			show();
	}

	@Override
	public void onNewIntent(Intent i)
	{
		super.onNewIntent(i);

		final Uri uri = i.getData();

		// Only intents whose data has the x-bplog-oauth scheme and the authorizer host are
		// handled; any other new intent is ignored.
		if (uri != null && uri.getScheme().equals("x-bplog-oauth") && uri.getHost().equals("authorizer")) {
			final AccessTokenTask export = new AccessTokenTask();
			ArrayMap<String, String> tokens = null;

			try {
				// The whole URI is passed to AccessTokenTask, and get blocks for up to 5 seconds
				// waiting for the token map.
				export.execute(uri.toString());
				tokens = (ArrayMap<String, String>) export.get(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				tokens = null;
			}
			catch (ExecutionException e) {
				tokens = null;
			}
			catch (TimeoutException e) {
				// On timeout the task is cancelled with interruption allowed, so it does not
				// finish later in the background.
				export.cancel(true);
				tokens = null;
			}

			// Any failure shows a toast and leaves the previously stored credentials untouched.
			if (tokens == null) {
				final String msg = this.getString(R.string.OperationFailed);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			else
				saveCredentials(tokens.get("token"), tokens.get("secret"));
		}
	}

	/**
	 * Returns a map that always holds the keys "token" and "secret", each "" when not stored.
	 */
	private ArrayMap<String, String> loadCredentials()
	{
		SharedPreferences settings = this.getSharedPreferences(OAuthConfig.PREFS_NAME, MODE_PRIVATE);

		final String token  = settings.getString("token", "");
		final String secret = settings.getString("secret", "");

		final ArrayMap<String, String> tokens = new ArrayMap<String, String>();

		tokens.add("token", token);
		tokens.add("secret", secret);
		
		return tokens;
	}

	/**
	 * Each value is committed in its own editor, and the summary afterwards reads "no credentials"
	 * only when both are empty, matching the sign-in test in onCreate; saving ("", "") is how
	 * credentials are cleared.
	 */
	protected final void saveCredentials(String token, String secret)
	{
		SharedPreferences settings = this.getSharedPreferences(OAuthConfig.PREFS_NAME, MODE_PRIVATE);

		//Save them
		settings.edit().putString("token", token).commit();
		settings.edit().putString("secret", secret).commit();

		if (token.equals("") && secret.equals("")) {
			final String msg = this.getString(R.string.GDocsNoCredentials);
			findPreference("enableGoogleDocs").setSummary(msg);
		}
		else {
			final String msg = this.getString(R.string.GDocsGotCredentials);
			findPreference("enableGoogleDocs").setSummary(msg);
		}
	}
}

/*
 * Checks the app's first start. The home hosts the new-entry child activity and shows the consent
 * dialog, and it asks for external storage permission. Accepting the consent clears the firstRun
 * preference.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyvivio.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureLogTest {
    @Test
    public void appStartsToItsHome() throws Exception {
        BloodPressureLog home = Screens.home();
        // The home's first tab runs NewEntry as an embedded activity registered under "newentry".
        assertNotNull(home.getLocalActivityManager().getActivity("newentry"));
        assertFalse(BloodPressureLog.isRegistered());

        // first start: the consent, which OK records, and the storage access request
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.ConsentText), ((TextView) consent.findViewById(android.R.id.message)).getText().toString());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, which must be idled before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so reading false proves that OK wrote the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstRun", true));
    }
}

/*
 * Base for the Drive activities. It builds one GoogleApiClient with file and app-folder scopes and
 * registers the activity itself for connection callbacks. It connects in onStart and disconnects
 * in onStop, and subclasses put their work in onConnected, which runs after each successful
 * connect. A failure with a resolution opens it under request code 1094870 and reconnects on
 * RESULT_OK; other failures show a Play services error dialog. The resolvingError flag blocks new
 * connects and repeat resolutions while one is pending, and it survives recreation through the
 * saved instance state.
 */
package com.cyvivio.googledrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.Drive;

public abstract class GoogleDriveActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /* property type enumeration */
    protected enum DriveProperty {
        /**
         * These names serve as CustomPropertyKey names, so renaming a constant changes the key
         * written to and matched on Drive.
         */
        USERNAME,
        BACKUP_FOLDER,
        BACKUP_FILE,
        EXPORT_FOLDER,
        EXPORT_FILE;
    }

    /* flag indicating an error resolution is in progress */
    private boolean resolvingError = false;
    /* the drive api client instance */
    GoogleApiClient apiClient;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag keeps a recreated activity from connecting while the resolution screen
        // is still open.
        outState.putBoolean("resolving_error", resolvingError);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER);
        Preconditions.checkNotNull(this, "Listener must not be null");
        apiClientBuilder.aYC.add(this);
        Preconditions.checkNotNull(this, "Listener must not be null");
        apiClientBuilder.aYD.add(this);
        apiClient = apiClientBuilder.build();
        /* get the error flag from the saved instance state */
        resolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean("resolving_error", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!resolvingError) {
            /* only connect, if there is no error to resolve */
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Because the client disconnects on every stop, a return to the activity triggers a fresh
        // connect and another onConnected, which is why subclasses guard against repeating their
        // work.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        new StringBuilder("[drive] onActivityResult in ")
                .append(getLocalClassName())
                .append(" with: ")
                .append(requestCode)
                .append(" => ")
                .append(responseCode);
        switch (requestCode) {
            case 1094870:
                /* called after a connection failed to handle the error */
                resolvingError = false;

                /* check if user successfully resolved the error */
                if (responseCode == RESULT_OK) {
                    // Connecting only when idle avoids a second connect call if onStart has
                    // already started one.
                    if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                        /* try to reconnect */
                        apiClient.connect();
                    }
                } else {
                    /* indicate user decided not to handle error */
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                // Unrecognised request codes go to Activity's default handling.
                super.onActivityResult(requestCode, responseCode, data);
                break;
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        new StringBuilder("[drive] onConnectionSuspended in ")
                .append(getLocalClassName());
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        new StringBuilder("[drive] onConnectionFailed in ")
                .append(getLocalClassName())
                .append(": ")
                .append(connectionResult.toString());
        // While a resolution or error dialog is pending, further failures are ignored.
        if (!resolvingError) {
            if (connectionResult.hasResolution()) {
                try {
                    // Set before launching, so onStart does not connect and a second failure is
                    // ignored while the resolution screen is up.
                    resolvingError = true;
                    /* try to resolve error */
                    if (connectionResult.hasResolution()) {
                        startIntentSenderForResult(connectionResult.aXZ.getIntentSender(), 1094870, null, 0,
                                0, 0);
                    }
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution screen cannot be launched, the client simply tries to
                    // connect again.
                    apiClient.connect();
                }
            } else {
                /* show error dialog */
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.aXY, this, 0);
                // Without a resolution the user can only read or close the dialog; cancelling ends
                // the activity with RESULT_CANCELED, while a plain dismissal only clears the flag.
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Called when the dialog is canceled.
                        new StringBuilder("[drive] Dialog cancelled in ")
                                .append(getLocalClassName());
                        resolvingError = false;
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                // A cancel on an Android dialog is followed by a dismissal, so the flag is cleared
                // in both cases; a plain dismissal leaves the activity open and unconnected until
                // its next onStart.
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Called when the dialog is dismissed.
                        resolvingError = false;
                    }
                });
                errorDialog.show();
            }
        }
    }

}

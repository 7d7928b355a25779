package com.cyvivio.googledrive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

/**
 * An abstract subclass of AsyncTask that provides
 * a {@link com.google.android.gms.common.api.GoogleApiClient}. The
 * implementation guarantees connected state in the <tt>runInBackground()</tt> method.
 *
 * @param <Params> the parameter type for {@link android.os.AsyncTask#doInBackground}
 * @param <Result> the result type for {@link android.os.AsyncTask#doInBackground}
 *                 and {@link android.os.AsyncTask#onPostExecute(Object)}
 * @param <Progress> the progress information type for {@link android.os.AsyncTask#onProgressUpdate(Object[])}
 */
abstract class ConnectedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * A client separate from the activity's. It is owned by this task and disconnected after
     * runInBackground.
     */
    GoogleApiClient apiClient;

    public ConnectedAsyncTask(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .build();
    }

    @Override
    @SafeVarargs protected final Result doInBackground(Params... params) {
        // Counted down on either connection or failure, so the wait ends in both cases.
        final CountDownLatch connected = new CountDownLatch(1);
        Result ret = null;

        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle connectionHint) {
                connected.countDown();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Empty
            }

        });

        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                connected.countDown();
            }

        });

        apiClient.connect();

        try {
            connected.await();
        } catch (InterruptedException e) {
            // An interrupted wait returns null, which callers treat as failure.
            return ret;
        }

        // Failure also releases the latch, so the state is checked again. When not connected,
        // runInBackground is skipped and null is returned.
        if (apiClient.isConnected()) {
            try {
                ret = runInBackground(params);
            } finally {
                // Disconnects even if runInBackground throws.
                apiClient.disconnect();
            }
        }

        return ret;
    }

    protected abstract Result runInBackground(Params... params);

}

// Stand-in for Google Play Services' GoogleApiClient. Connecting opens the local folder that stands
// in for Drive; as Play Services does, the connection is reported later, on the main thread, unless
// the client was disconnected before.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.DriveStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        /** The connection callbacks added to the builder. */
        public final Collection<ConnectionCallbacks> aYC = new ArrayList<>();
        /** The connection-failure listeners added to the builder. */
        public final Collection<OnConnectionFailedListener> aYD = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Unlike Play Services, whose addScope takes a Scope, this stub takes an Api and adds it
         * to the same list as the APIs.
         */
        public Builder addScope(Api scope) {
            apis.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis, aYC, aYD);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failureListeners = new ArrayList<>();
    private boolean connected;
    private boolean connecting;

    GoogleApiClient(Context context, List<Api> apis, Collection<ConnectionCallbacks> callbacks,
            Collection<OnConnectionFailedListener> failureListeners) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.callbacks.addAll(callbacks);
        this.failureListeners.addAll(failureListeners);
    }

    public Context getContext() {
        return context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failureListeners.add(listener);
    }

    /**
     * Unlike Play Services, connect here reaches no Google service: it calls DriveStore.open at
     * once on the calling thread and posts only the outcome, and a failure result never carries a
     * resolution.
     */
    public void connect() {
        connecting = true;
        final int error = DriveStore.open(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = error == 0;
                if (connected) {
                    for (ConnectionCallbacks listener : new ArrayList<>(callbacks)) {
                        listener.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(error, null);
                    for (OnConnectionFailedListener listener : new ArrayList<>(failureListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}

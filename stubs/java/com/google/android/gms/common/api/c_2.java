// Stand-in for Google Play Services' GoogleApiClient (obfuscated as common.api.c_2). Connecting
// opens the local folder that stands in for Drive; as Play Services does, the connection is reported
// later, on the main thread, unless the client was disconnected before.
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

public class c_2 {

    /** ConnectionCallbacks */
    public interface b_2 {
        void t(Bundle connectionHint);

        void cr(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c_3 {
        void a(ConnectionResult result);
    }

    /** Builder */
    public static final class a_2 {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        public final Collection<c_2.b_2> aYC = new ArrayList<>();
        public final Collection<c_2.c_3> aYD = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /** addApi / addScope */
        public a_2 a(Api api) {
            apis.add(api);
            return this;
        }

        /** build */
        public c_2 vs() {
            return new c_2(context, apis, aYC, aYD);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<b_2> callbacks = new ArrayList<>();
    private final List<c_3> failureListeners = new ArrayList<>();
    private boolean connected;
    private boolean connecting;

    c_2(Context context, List<Api> apis, Collection<b_2> callbacks, Collection<c_3> failureListeners) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.callbacks.addAll(callbacks);
        this.failureListeners.addAll(failureListeners);
    }

    public Context getContext() {
        return context;
    }

    /** registerConnectionCallbacks */
    public void a(b_2 listener) {
        callbacks.add(listener);
    }

    /** registerConnectionFailedListener */
    public void a(c_3 listener) {
        failureListeners.add(listener);
    }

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
                    for (b_2 listener : new ArrayList<>(callbacks)) {
                        listener.t(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(error, null);
                    for (c_3 listener : new ArrayList<>(failureListeners)) {
                        listener.a(result);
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

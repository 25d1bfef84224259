// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds, as it does on
// a phone with the Play services app; onConnected is posted on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        // Every client reaches the location API, the only one here, so the API is not kept.
        public Builder addApi(@NonNull Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Building with no API added works in this stub, while Play services' builder throws when
         * addApi was never called.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                client.registerConnectionCallbacks(callbacks);
            }
            for (OnConnectionFailedListener listener : failedListeners) {
                client.registerConnectionFailedListener(listener);
            }
            return client;
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private int state = DISCONNECTED;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A callback registered while the client is already connected is only stored and waits for the
     * next connect, unlike Play services, which calls its onConnected at once.
     */
    public synchronized void registerConnectionCallbacks(@NonNull ConnectionCallbacks callbacks) {
        if (!connectionCallbacks.contains(callbacks)) {
            connectionCallbacks.add(callbacks);
        }
    }

    public synchronized void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) {
            failedListeners.add(listener);
        }
    }

    public synchronized void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        new Handler(Looper.getMainLooper()).post(this::finishConnecting);
    }

    private void finishConnecting() {
        List<ConnectionCallbacks> toCall;
        synchronized (this) {
            if (state != CONNECTING) {
                return;
            }
            state = CONNECTED;
            toCall = new ArrayList<>(connectionCallbacks);
        }
        for (ConnectionCallbacks callbacks : toCall) {
            callbacks.onConnected(null);
        }
    }

    public synchronized void disconnect() {
        state = DISCONNECTED;
    }

    public synchronized boolean isConnected() {
        return state == CONNECTED;
    }
}

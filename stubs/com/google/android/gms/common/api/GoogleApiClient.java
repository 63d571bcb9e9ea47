// Stand-in for Play services' GoogleApiClient: connects to the platform's LocationManager and holds the location listeners registered through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, so failures are never reported, unlike Play services, which
         * calls it when a connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Api> apis = new ArrayList<>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    /** Platform listeners registered through this client, removed on disconnect. */
    public final List<android.location.LocationListener> listeners = new ArrayList<>();
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects on the main thread's next turn, as the service answers, then calls onConnected. */
    public void connect() {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Connects only when an Api was added; Play services instead rejects a client
                // without one when it is built.
                if (connecting && !connected && !apis.isEmpty()) {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (android.location.LocationListener l : listeners) {
            getLocationManager().removeUpdates(l);
        }
        listeners.clear();
    }
}

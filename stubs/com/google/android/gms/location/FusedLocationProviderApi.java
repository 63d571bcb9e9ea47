// Stand-in for Play services' fused location provider: last location and updates from the platform's location providers.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /** The newest last known fix of the platform's providers, or null without one or without permission. */
    public Location getLastLocation(GoogleApiClient client) {
        Location best = null;
        LocationManager lm = client.getLocationManager();
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        // Returns quietly when not connected, unlike Play services, which throws
        // IllegalStateException.
        if (!client.isConnected()) {
            return;
        }
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            private long last = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                if (location.getTime() - last >= request.fastestInterval || last == Long.MIN_VALUE) {
                    last = location.getTime();
                    listener.onLocationChanged(location);
                }
            }
        };
        // Picks a single platform provider by priority, where Play services fuses its sources.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        client.getLocationManager().requestLocationUpdates(provider, request.interval, 0,
                platformListener, Looper.getMainLooper());
        client.listeners.add(platformListener);
    }
}

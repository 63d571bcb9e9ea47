// Stand-in for Play services' LocationRequest: the update interval, the fastest rate accepted and the accuracy asked for.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60000;
    long fastestInterval = 0;
    int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Fixes closer than this to the last one are dropped. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** PRIORITY_HIGH_ACCURACY uses GPS, any other the network provider. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}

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

    public static LocationRequest a() {
        return create();
    }

    /** Sets the interval in milliseconds. */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the fastest interval in milliseconds: fixes closer than this to the last one are dropped. */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Sets the priority; PRIORITY_HIGH_ACCURACY uses GPS, any other the network provider. */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}

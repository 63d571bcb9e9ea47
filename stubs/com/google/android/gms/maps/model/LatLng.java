// Stand-in for Google Maps' LatLng: a point, a the latitude and b the longitude in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        a = latitude;
        b = longitude;
    }
}

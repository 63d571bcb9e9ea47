// Stand-in for Google Maps' VisibleRegion: e the bounds of the area on screen.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds e;

    public VisibleRegion(LatLngBounds bounds) {
        e = bounds;
    }
}

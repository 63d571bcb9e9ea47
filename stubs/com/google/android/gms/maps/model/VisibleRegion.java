// Stand-in for Google Maps' VisibleRegion: the bounds of the area on screen.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) {
        latLngBounds = bounds;
    }
}

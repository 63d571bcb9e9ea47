// Stand-in for Google Maps' MarkerOptions: what a new marker is made of.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f;
    String title;
    String snippet;
    float zIndex;
    float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Sets whether the marker lies flat on the map; the stand-in's map is never tilted or turned, so it looks the same. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /** In degrees. */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}

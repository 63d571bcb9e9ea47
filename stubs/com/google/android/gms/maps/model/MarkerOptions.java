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

    /** Sets the anchor. */
    public MarkerOptions a(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** Sets the title. */
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    /** Sets the snippet. */
    public MarkerOptions b(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Sets whether the marker lies flat on the map; the stand-in's map is never tilted or turned, so it looks the same. */
    public MarkerOptions a(boolean flat) {
        return this;
    }

    /** Sets the z-index. */
    public MarkerOptions a(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /** Sets the rotation in degrees. */
    public MarkerOptions b(float rotation) {
        this.rotation = rotation;
        return this;
    }
}

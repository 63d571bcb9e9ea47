// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private final String snippet;
    private float rotation;
    private Object tag;
    public final BitmapDescriptor icon;
    public final float anchorU, anchorV, zIndex;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        rotation = options.rotation;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.redraw();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        map.redraw();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Returns the tag. */
    public Object h() {
        return tag;
    }

    /** Sets the title. */
    public void a(String title) {
        this.title = title;
    }

    /** Returns the title. */
    public String c() {
        return title;
    }

    /** Returns the snippet. */
    public String d() {
        return snippet;
    }

    /** Removes the marker from its map. */
    public void a() {
        map.removeMarker(this);
    }

    /** Shows the marker's info window. */
    public void e() {
        map.showInfoWindow(this);
    }

    /** Hides the marker's info window. */
    public void f() {
        if (g()) map.showInfoWindow(null);
    }

    /** Tells whether the marker's info window is shown. */
    public boolean g() {
        return map.getInfoWindowMarker() == this;
    }
}

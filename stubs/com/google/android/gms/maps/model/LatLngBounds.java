// Stand-in for Google Maps' LatLngBounds: the south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double south = 90, north = -90, west = 180, east = -180;
        private int count;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // Plain min and max, so 179 and -179 span the whole world; the library may pick bounds
            // that wrap across the 180th meridian.
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count == 0) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}

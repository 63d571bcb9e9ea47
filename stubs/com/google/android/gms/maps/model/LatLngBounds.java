// Stand-in for Google Maps' LatLngBounds: a the south-west corner, b the north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        a = southwest;
        b = northeast;
    }

    public static final class Builder {
        private double south = 90, north = -90, west = 180, east = -180;
        private int count;

        public Builder include(LatLng point) {
            south = Math.min(south, point.a);
            north = Math.max(north, point.a);
            west = Math.min(west, point.b);
            east = Math.max(east, point.b);
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count == 0) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        public LatLngBounds a() {
            return build();
        }
    }
}

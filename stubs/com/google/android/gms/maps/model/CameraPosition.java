// Stand-in for Google Maps' CameraPosition: target and zoom (b and zoom are the same value).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float b;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.b = zoom;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** Sets the zoom. */
        public Builder a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Builds the position. */
        public CameraPosition a() {
            return new CameraPosition(target, zoom);
        }
    }
}

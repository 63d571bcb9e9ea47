package co.weltevan.syd.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.a.b_2;

/**
 * b() and c() always return an empty string. title and snippet are kept only in the public fields.
 */
public class LocationMarker implements b_2 {
    public String title = "";
    public String snippet = "";
    private final LatLng position;

    public LocationMarker(double latitude, double longitude, String t, String s) {
        position = new LatLng(latitude, longitude);
        title = t;
        this.snippet = s;
    }

    /**
     * The position is fixed when the marker is constructed.
     */
    public LatLng a() {
        return position;
    }

    public String b() {
        return "";
    }

    public String c() {
        return "";
    }
}

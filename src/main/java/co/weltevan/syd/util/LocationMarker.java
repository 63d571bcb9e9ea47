package co.weltevan.syd.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * getTitle() and getSnippet() always return an empty string. title and snippet are kept only in the public fields.
 */
public class LocationMarker implements ClusterItem {
    public String title = "";
    public String snippet = "";
    private final LatLng position;

    public LocationMarker(double latitude, double longitude, String title, String snippet) {
        position = new LatLng(latitude, longitude);
        this.title = title;
        this.snippet = snippet;
    }

    /**
     * The position is fixed when the marker is constructed.
     */
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return "";
    }

    public String getSnippet() {
        return "";
    }
}

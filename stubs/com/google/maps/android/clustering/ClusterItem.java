// Stand-in for the maps clustering utility's ClusterItem: a position, a title and a snippet.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}

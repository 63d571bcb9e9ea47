// Stand-in for the maps clustering utility's Cluster: items drawn together at one position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    List<T> getItems();

    int getSize();
}

// Stand-in for the maps clustering utility's ClusterManager: groups its items on a grid of the
// current zoom and hands the groups to the renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> {
    /** Grid cell size in dp. */
    private static final int CELL_DP = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Only swaps the field: the old renderer's markers stay and nothing is reclustered, unlike the
     * library, which detaches the old renderer and clusters again.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(T item) {
        items.add(item);
    }

    /** Regroups the items and renders them. */
    public void cluster() {
        // Clusters and renders synchronously on the caller's thread, unlike the library, which
        // clusters in a background task.
        double world = map.worldPx(map.getCameraPosition().zoom) / (CELL_DP * map.worldPx(0) / 256);
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            String key = (long) Math.floor(GoogleMap.x(p.longitude) * world) + ":" + (long) Math.floor(GoogleMap.y(p.latitude) * world);
            List<T> cell = cells.get(key);
            if (cell == null) cells.put(key, cell = new ArrayList<>());
            cell.add(item);
        }
        List<Cluster<T>> clusters = new ArrayList<>();
        for (List<T> cell : cells.values()) clusters.add(new ItemCluster<>(cell));
        renderer.render(clusters);
    }

    /** The camera came to rest: the grid follows its zoom. */
    public void onCameraIdle() {
        // Reclusters on every idle, unlike the library's default algorithm, which reclusters only
        // after the zoom changed.
        cluster();
    }

    private static class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;

        ItemCluster(List<T> items) {
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            double lat = 0, lon = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lon += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lon / items.size());
        }

        @Override
        public List<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}

/*
 * Shows rows from OPAL_URI as clustered markers, querying only the rows inside the visible map
 * region. onCreateView starts the MapView and requests the map, and onMapReady builds the
 * ClusterManager with a StationRenderer, centres the camera and registers the listeners. Each
 * camera stop copies the visible bounds into four fields and starts or restarts loader 1, whose
 * onCreateLoader turns those fields into a range selection; the finished cursor replaces the
 * cluster items. Marker taps open the custom info window or zoom in, and info window taps open
 * TicketOptionsDialogActivity.
 */
package co.weltevan.syd.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.weltevan.syd.lite.R;
import co.weltevan.syd.provider.SydOpalBaseProvider;
import co.weltevan.syd.util.LocationMarker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Map of rows from OPAL_URI, reloaded for the area on screen and drawn through a cluster
 * manager.
 */
public class OpalMapFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    // Map Related
    private GoogleMap googleMap;
    /**
     * onCreate and a first onResume are sent to it in onCreateView; the fragment's onResume,
     * onPause, onLowMemory and onDestroy are passed on to it.
     */
    private MapView mapView;
    /**
     * Null until onMapReady; addStations does nothing while it is null.
     */
    private ClusterManager<LocationMarker> clusterManager = null;
    /**
     * These four bounds are saved by loadStopsInView before loader 1 starts, and onCreateLoader
     * reads them, so they must be set before the loader is created.
     */
    private double latMax = 0.0D;
    private double latMin = 0.0D;
    private double lonMax = 0.0D;
    private double lonMin = 0.0D;
    /**
     * Non-null after the first initLoader, which switches later camera stops to restartLoader so
     * each one queries the new bounds.
     */
    private Loader<Cursor> stopsLoader = null;
    /**
     * Application context set in onCreate; the cluster manager, renderer icon, cluster colour and
     * map style all use it.
     */
    private Context appContext = null;
    private LayoutInflater inflater = null;

    /**
     * Same extras as the list screen, "lat" and "lon"; a missing activity is caught and ignored.
     */
    private void showOptionsDialog(double lat, double lon) {
        try {
            Intent optionsIntent = new Intent(getActivity(), TicketOptionsDialogActivity.class);
            optionsIntent.putExtra("lat", lat);
            optionsIntent.putExtra("lon", lon );
            startActivity(optionsIntent);
        } catch( ActivityNotFoundException e) {
            // dialog not available
        }
    }

    /**
     * Replaces all cluster items with one LocationMarker per row, taking lat, lon, name and
     * address from columns 3, 4, 1 and 2, then re-clusters. An empty cursor leaves the previous
     * items in place, since clearItems is only reached once a first row exists.
     */
    private void addStations(Cursor cursor) {

        if (clusterManager != null && cursor != null) {
            final int size = cursor.getCount();
            if (size > 0) {
                if (cursor.moveToFirst()) {
                    clusterManager.clearItems();
                    do {
                        clusterManager.addItem(new LocationMarker(
                                cursor.getDouble(3),
                                cursor.getDouble(4),
                                cursor.getString(1),
                                cursor.getString(2)));
                    } while (cursor.moveToNext());
                    clusterManager.cluster();
                }
            }
        }
    }

    private void loadStopsInView() {

        if (googleMap != null) {
            Projection projection = googleMap.getProjection();
            if (projection != null) {
                // Northeast gives the upper bounds and southwest the lower ones; for a region from
                // (-33.9, 151.1) to (-33.8, 151.3), latMin is -33.9, latMax -33.8, lonMin 151.1
                // and lonMax 151.3.
                LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
                latMax = bounds.northeast.latitude;
                latMin = bounds.southwest.latitude;
                lonMax = bounds.northeast.longitude;
                lonMin = bounds.southwest.longitude;

                if (stopsLoader != null) {
                    stopsLoader = getLoaderManager().restartLoader(1, null, this);
                } else {
                    stopsLoader = getLoaderManager().initLoader(1, null, this);
                }
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Queries rows for the new bounds, then passes the event on so clusters are rebuilt for
        // the new zoom. The map's camera-idle listener is this fragment, so the cluster manager
        // gets the event only through this call.
        loadStopsInView();
        if( clusterManager!=null){
            clusterManager.onCameraIdle();
        }
    }


    /**
     * Only results whose loader has getId() equal to 1 are added to the map.
     */
    public void onStationsLoaded(Loader<Cursor> loader, Cursor data) {
        if (loader != null && data != null) {
            // Results from any other loader id are ignored.
            if (loader.getId() == 1) {
                addStations(data);
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        clusterManager = new ClusterManager<LocationMarker>(appContext, this.googleMap);
        // The integer resources hold degrees times one million, so a stored 12345678 becomes
        // 12.345678.
        double centerLat = getResources().getInteger(R.integer.center_lat)/1E6;
        double centerLon= getResources().getInteger(R.integer.center_lon)/1E6;
        LatLng center = new LatLng(centerLat,centerLon);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(center)
                .zoom(12f)
                .build();
        StationRenderer stationRenderer = new StationRenderer(appContext, this.googleMap, clusterManager);
        // The renderer is set before any items are added, so every marker gets the black dot icon.
        clusterManager.setRenderer(stationRenderer);
        this.googleMap.getUiSettings().c(false);
        this.googleMap.getUiSettings().a(false);
        this.googleMap.getUiSettings().b(false);
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        this.googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        // Marker clicks go to this fragment, not to the cluster manager, so onMarkerClick handles
        // both single markers and clusters.
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.setOnInfoWindowClickListener(this);

        // Reads the style JSON from the raw resource map_style and applies it to the map.
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(appContext, R.raw.map_style);
        this.googleMap.setMapStyle(mapStyleOptions);

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker != null) {
            showOptionsDialog(marker.getPosition().latitude, marker.getPosition().longitude);
        }
    }


    private class StationRenderer extends DefaultClusterRenderer<LocationMarker> {

        /**
         * Built once in the constructor and shared by every single-item marker.
         */
        private BitmapDescriptor icon = null;

        /**
         * When false, shouldRenderAsCluster returns false and each item is drawn on its own;
         * nothing in this file sets it to false.
         */
        public boolean clusterEnabled = true;

        public StationRenderer(Context context, GoogleMap map, ClusterManager<LocationMarker> clusterManager) {
            super(context, map, clusterManager);
            icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(R.drawable.ic_marker_black));
        }

        /**
         * Draws the drawable into a square ARGB_8888 bitmap whose side is map_dot_marker_size
         * pixels, stretching it to fill that square.
         */
        private Bitmap drawableToBitmap(int drawableRes) {

            int markerSize = getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);

            Bitmap bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable drawable = ContextCompat.getDrawable(appContext, drawableRes);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }


        /**
         * Every cluster size gets the same black colour.
         */
        @Override
        protected int getColor(int clusterSize){
            return ContextCompat.getColor(appContext, R.color.black);
        }

        @Override
        protected void onBeforeClusterItemRendered(LocationMarker locationMarker, MarkerOptions markerOptions) {
            // An anchor of 0.5, 0.5 centres the dot on the item's position. The title and snippet
            // fill the info window, and the title also marks the marker as a single item in
            // onMarkerClick.
            markerOptions.icon(icon)
                    .anchor(0.5f, 0.5f)
                    .title(locationMarker.title)
                    .snippet(locationMarker.snippet);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<LocationMarker> cluster) {
            return (clusterEnabled&&super.shouldRenderAsCluster(cluster));
        }
    }

    // Creates items in the info window which appears when pressing on a marker on teh map view.
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * One view, inflated when the adapter is built in onMapReady, is filled again and returned
         * for every marker.
         */
        private final View infoView = inflater.inflate(R.layout.custom_infowindow, null);

        private void fillInfoWindow(Marker mark, View window) {
            if (window != null && mark != null) {
                ((TextView) window.findViewById(R.id.title)).setText(mark.getTitle());
                ((TextView) window.findViewById(R.id.subtitle)).setText(mark.getSnippet());
                TextView hint = (TextView) window.findViewById(R.id.hint);
                // Set on every fill so the hint always shows its text, telling the user a tap
                // opens the options dialog.
                hint.setText(getString(R.string.tap_for_options));
                hint.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returning a view here replaces the whole default window frame, so getInfoContents is not
         * used while this returns non-null.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoWindow(marker,infoView);
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }



    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean handled = false;
        if (marker != null) {
            // Markers with a title are single stations; a marker without one is zoomed into
            // instead of showing an info window.
            if (!TextUtils.isEmpty(marker.getTitle())) {
                marker.showInfoWindow();
            } else {
                if (googleMap != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    CameraUpdate cameraUpdate;
                    // While the current zoom is below googleMap.getMaxZoomLevel(), zooms one level in
                    // around the tapped marker, for example from 12 to 13. Otherwise
                    // CameraUpdateFactory.zoomIn() is used. Both animate for 500 ms.
                    if (cameraPosition != null && cameraPosition.zoom < googleMap.getMaxZoomLevel()) {
                        float zoom = cameraPosition.zoom + 1;
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
                    } else {
                        cameraUpdate = CameraUpdateFactory.zoomIn();
                    }
                    this.googleMap.animateCamera(cameraUpdate, 500, null);
                }
            }
            // Returning true for every non-null marker stops the map's default action of centring
            // on the marker and opening its info window.
            handled = true;
        }

        return handled;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept so map objects built later do not hold the activity.
        appContext = getContext().getApplicationContext();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == 1) {
            String[] projectionStops = {
                    "_id",
                    "name",
                    "address",
                    "lat",
                    "lon",
                    "toilets"};
            // Builds an inclusive range test from the saved bounds; with the example bounds above,
            // it reads lat>=-33.9 AND lat<=-33.8 AND lon>=151.1 AND lon<=151.3.
            String selection = "lat>=" + latMin +
                    " AND lat<=" + latMax +
                    " AND lon>=" + lonMin +
                    " AND lon<=" + lonMax;
            cursorLoader = new CursorLoader(
                    getActivity(),
                    SydOpalBaseProvider.OPAL_URI,
                    projectionStops,
                    selection,
                    null,
                    null);
        }
        // Any id other than 1 returns null.
        return cursorLoader;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_opal_map, container, false);

        this.inflater = inflater;

        mapView = (MapView) rootView.findViewById(R.id.opal_map_view);
        // The MapView gets onCreate with the saved state, then onResume, before the map is
        // requested, so it starts drawing without waiting for the fragment's own onResume.
        mapView.onCreate(savedInstanceState);

        mapView.onResume();

        try {
            // Any failure here is printed and ignored, and the map is still requested.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onMapReady runs later with the map; until then googleMap and clusterManager stay null.
        mapView.getMapAsync(this);

        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }



    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast holds because onCreateLoader only builds CursorLoaders.
        onStationsLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
}

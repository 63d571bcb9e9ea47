/*
 * Shows one transit trip as a list of stops in a sliding panel over a map of stop markers, and
 * follows the user's location on that map. The activity requests the trip's stops through
 * sendRequest, gets them back in handleResponse, and writes them to TripProvider on a worker
 * thread. A CursorLoader over TripProvider then feeds the list adapter, the current-stop
 * calculation and the map markers through applyLoaderCursor. The map may become ready before or
 * after the first load, so both onMapReady and applyLoaderCursor call addMarkers with whatever the
 * other side has already set up. Location fixes from a fused-location client pass through
 * LocationRelay to the map's my-location layer, and locationFollowDisabled decides whether the
 * camera also moves to them.
 */
package info.nornevik.core.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.nornevik.core.R;
import info.nornevik.core.provider.TripProvider;
import info.nornevik.core.ui.widget.CustomListView;
import info.nornevik.core.ui.widget.SlidingUpPanelLayout;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TMApplication;
import info.nornevik.core.util.TimeZoneUtil;
import info.nornevik.core.util.TimeUtils;

import java.util.HashMap;

public class TripActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Shared by every instance and used in onConnected: high-accuracy fixes about every 5000 ms,
     * accepted as often as every 16 ms when another client already gets them.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5000L).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Created in onCreate before getMapAsync, given to the map in onMapReady, and paused and
     * resumed with the activity.
     */
    private LocationRelay locationRelay;

    private CustomListView listView = null;
    private LinearLayout dragView = null;
    private SlidingUpPanelLayout slidingLayout;
    private ProgressBar progressBar = null;
    private Snackbar snackbar = null;
    private GoogleMap map = null;
    private FloatingActionButton fab = null;
    private StopListAdapter adapter = null;
    private LayoutInflater inflater = null;
    private Loader<Cursor> loader = null;

    private int journeyColor = 0;
    private int pastColor = 0;

    /**
     * List position of the next stop the trip reaches, or -1 while the trip has not left its first
     * stop or no stop lies ahead; set in applyLoaderCursor and read by bindView to draw past and
     * current rows.
     */
    private int currentStopIndex = -1;
    /**
     * Position of the stop the user boards at, from the intent; it picks the white marker, the
     * start row and the initial list selection.
     */
    private int stopSequence = 0;
    private int tripId = 0;
    /**
     * Id shared by onCreateLoader, applyLoaderCursor and onLoaderReset to recognise this
     * activity's only loader.
     */
    private int loaderId = 1;
    private int toolbarHeight = 0;
    private int statusBarHeight = 0;
    private int headerHeight = 0;

    private boolean use24HourTime = false;
    /**
     * Once true, later loads stop scrolling the list back to stopSequence; set by a touch scroll
     * or by selecting a stop other than stopSequence.
     */
    private boolean userScrolled = false;
    /**
     * Set again in every onResume and cleared only after moveCamera succeeds in addMarkers, so the
     * camera refits the stops once per resume.
     */
    private boolean fitBoundsPending = true;

    /**
     * Marker id to cursor position, used by the info window and marker clicks; rebuilt on each
     * load.
     */
    private HashMap<String, Integer> markerIndexByMarker = null;
    /**
     * Cursor position to marker, the reverse lookup that selectStop uses to open a marker's info
     * window.
     */
    private SparseArray<Marker> markersByPosition = null;

    private LatLng lastLocation = null;
    /**
     * Starts true, so the camera moves to fixes only after the FAB has been tapped; a gesture on
     * the map or a refocusing fix sets it back to true.
     */
    private boolean locationFollowDisabled = true;
    private GoogleApiClient googleApiClient;
    private Context appContext;

    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;
    
    private boolean frequencyBased = false;

    // Stop predictions are fetched once the stops are stored, then every 30 s while shown, off the
    // main thread.
    private String tripIdentifier = null;
    private final android.os.Handler realtimeHandler = new android.os.Handler();
    /**
     * Posted from onResume and removed in onPause.
     */
    private final Runnable realtimeRunnable = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled before the fetch starts, so the 30 s cycle continues until
            // onPause removes the callback, whether or not a fetch finishes.
            realtimeHandler.postDelayed(this, 30000);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((TMApplication) getApplication()).updateTripStops(tripIdentifier);
                }
            }).start();
        }
    };

    /**
     * Replaces every marker on the map with one per cursor row and colours it by where its
     * sequence falls between fromSeq and toSeq. Markers are indexed only when applyLoaderCursor
     * has already created markerIndexByMarker.
     */
    private void addMarkers(Cursor cursor, int fromSeq, int toSeq) {
        if (cursor == null || cursor.moveToFirst() == false) return;

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.ic_marker_default));
        BitmapDescriptor blackMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.ic_marker_black));
        BitmapDescriptor greyMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.ic_marker_past));
        BitmapDescriptor whiteMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(R.drawable.ic_marker_white));

        int markerCount = 0;
        // Negative bounds mean the whole trip: fromSeq becomes 0 and toSeq the last row index, so
        // a 10-row cursor with toSeq -1 gets toSeq 9.
        fromSeq = (fromSeq < 0) ? 0 : fromSeq;
        toSeq = (toSeq < 0) ? cursor.getCount() - 1 : toSeq;

        if (map != null) {
            // Clearing first keeps markers from an earlier load from piling up when a reload
            // redraws them.
            map.clear();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            do {
                // Coordinates are stored in microdegrees
                final double latitude = cursor.getDouble(5);
                final double longitude = cursor.getDouble(6);
                int sequence = cursor.getInt(10);

                // Dividing by 1E6 converts to degrees, so a stored 59913900 becomes 59.9139.
                LatLng position = new LatLng(latitude / 1E6, longitude / 1E6);
                boundsBuilder.include(position);
                markerCount++;

                Marker marker = null;
                // With fromSeq 3 and toSeq 9, sequences 0 to 2 get grey, 3 white, 9 black and 4 to
                // 8 the default icon; when fromSeq equals toSeq that stop gets white, because that
                // test comes first.
                if (sequence < fromSeq || sequence > toSeq) {
                    marker = map.addMarker(new MarkerOptions().position(position)
                            .icon(greyMarkerBitmapDescriptor)
                            .anchor(0.5f, 0.5f));
                } else {
                    if (sequence == fromSeq) {
                        marker = map.addMarker(new MarkerOptions().position(position)
                                .icon(whiteMarkerBitmapDescriptor)
                                .anchor(0.5f, 0.5f));
                    } else if (sequence == toSeq) {
                        marker = map.addMarker(new MarkerOptions().position(position)
                                .icon(blackMarkerBitmapDescriptor)
                                .anchor(0.5f, 0.5f));
                    } else {
                        marker = map.addMarker(new MarkerOptions().position(position)
                                .icon(bitmapDescriptor)
                                .anchor(0.5f, 0.5f));
                    }
                }

                // Both indexes hold cursor positions rather than sequence values, since the cursor
                // is sorted by sequence and the list rows use the same positions.
                if (marker != null && markerIndexByMarker != null) {
                    markerIndexByMarker.put(marker.getId(), cursor.getPosition());
                    if (markersByPosition != null) {
                        markersByPosition.put(cursor.getPosition(), marker);
                    }
                }
            } while (cursor.moveToNext());

            // Fit the camera to the inserted markers once
            if (markerCount > 0 && fitBoundsPending == true) {
                LatLngBounds latLngBounds = boundsBuilder.build();
                // newLatLngBounds throws while the map has no size yet; the exception is swallowed
                // and fitBoundsPending stays true, so the next addMarkers call tries again.
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
                    fitBoundsPending = false;
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Null fixes are ignored. With refocus true, centerOnLocation recenters once and then turns
     * following off, so later fixes only reach locationRelay until the button is tapped again.
     */
    private void updateLocation(Location location, boolean refocus) {
        if (location == null) return;

        locationRelay.notifyLocation(location);
        // Stored even while following is off, so a later FAB tap can recenter on the newest fix at
        // once.
        lastLocation = new LatLng(location.getLatitude(), location.getLongitude());

        if (locationFollowDisabled == false) {
            centerOnLocation(refocus);
        }
    }

    /**
     * Opens the overflow menu of one list row; the accessibility item starts an implicit intent
     * named by a string resource, and next departures opens StopNextTripsActivity with the stop's
     * id, name and coordinates.
     */
    private void showStopMenu(View v, final String stopName, final String stopId,
                              final int sequence, final double lat, final double lon) {
        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.list_item_trip_acc_menu, popup.getMenu());

        // Builds whose has_accessibility resource is false do not show the accessibility item at
        // all.
        if (!getResources().getBoolean(R.bool.has_accessibility)) {
            popup.getMenu().findItem(R.id.item_accessibility).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.item_accessibility) {
                    try {
                        // The action comes from resources, so the receiving activity is whatever
                        // the build registers for it; if none exists, startActivity throws
                        // ActivityNotFoundException, which is caught below.
                        String action = getString(R.string.view_accessibility_action);
                        Intent intent = new Intent(action);
                        if (intent != null) {
                            intent.putExtra("stopId", stopId);
                            intent.putExtra("stopName", stopName);
                            startActivity(intent);
                        }
                    } catch (android.content.ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                } else if (id == R.id.item_next_departures) {
                    try {
                        Intent intent = new Intent(appContext, StopNextTripsActivity.class);
                        intent.putExtra("stopId", stopId);
                        intent.putExtra("stopName", stopName);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lon", lon);
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                }
                // Returning true marks the click as handled for both items and for any other item
                // id.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Moves the camera to the last known fix while following is on and the map exists; with
     * disableFollow true it then switches following off, which makes the move a one-time recenter.
     */
    private void centerOnLocation(boolean disableFollow) {
        if (map == null || locationFollowDisabled == true) return;

        if (lastLocation != null) {
            // The current zoom is kept and the camera animates over 500 ms, so only the centre
            // changes.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, map.getCameraPosition().zoom), 500, null);
            fab.setImageResource(R.drawable.ic_gps_fixed);
        }

        if (disableFollow == true) {
            locationFollowDisabled = true;
        }
    }

    /**
     * Writes the stops from the message 11 reply into TripProvider on a new thread, then starts
     * the first realtime prediction fetch for the trip if it has an identifier; the loader then
     * sees the new rows.
     */
    private void saveStops(final Stop[] stops) {
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                if (stops == null) return;

                ContentResolver cr = getContentResolver();
                if (cr == null) return;

                ContentProviderClient pc = cr.acquireContentProviderClient(TripProvider.TRIP_URI);
                if (pc == null) return;

                // getLocalContentProvider returns the provider object only when it runs in this
                // process, which allows calling TripProvider's own insertStops instead of going
                // through ContentResolver operations.
                TripProvider provider = (TripProvider) pc.getLocalContentProvider();
                if (provider != null) {
                    provider.insertStops(stops);
                    if (!android.text.TextUtils.isEmpty(tripIdentifier)) {
                        ((TMApplication) getApplication()).updateTripStops(tripIdentifier);
                    }
                }

                // From API 24 close releases the client; older versions use release, which close
                // replaced.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    pc.close();
                } else {
                    pc.release();
                }
            }
        };

        Thread thread = new Thread(worker);
        thread.start();
    }

    /**
     * Passes flag to TripProvider.updateFlag on a new thread using the same client acquire and
     * release steps as saveStops; onCreate calls it with true.
     */
    private void updateProviderFlag(final boolean flag) {
        Runnable worker = new Runnable() {
            @Override
            public void run() {

                ContentResolver cr = getContentResolver();
                if (cr == null) return;

                ContentProviderClient pc = cr.acquireContentProviderClient(TripProvider.TRIP_URI);
                if (pc == null) return;

                TripProvider provider = (TripProvider) pc.getLocalContentProvider();
                if (provider != null) {
                    provider.updateFlag(flag);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    pc.close();
                } else {
                    pc.release();
                }
            }
        };

        Thread thread = new Thread(worker);
        thread.start();
    }

    /**
     * Scrolls the list to a position and, when that row has a marker, opens the marker's info
     * window and pans the map to it.
     */
    private void selectStop(int position) {
        listView.setSelection(position);

        // Choosing any stop other than the boarding stop counts as user scrolling, so the next
        // load will not pull the list back to stopSequence.
        if (position != stopSequence) {
            userScrolled = true;
        }

        Marker marker = null;
        if (markersByPosition != null) {
            marker = markersByPosition.get(position);
        }

        if (marker != null && map != null) {
            marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /**
     * Draws a drawable resource into a square ARGB bitmap whose side is the map_dot_marker_size
     * dimension, stretching it to fill the square, for use as a marker icon.
     */
    private Bitmap createMarkerIcon(int resId) {
        Bitmap icon = null;
        int size = getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);

        icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        Drawable shape = ContextCompat.getDrawable(getApplicationContext(), resId);
        shape.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        shape.draw(canvas);

        return icon;
    }

    private void startLocationUpdates() {
        // Runs only after onMapReady, only with location permission, and builds one client per
        // activity; onResume later reconnects that same client instead of building another.
        if (map == null || hasLocationPermission() == false || googleApiClient != null) return;

        googleApiClient = new GoogleApiClient.Builder(appContext)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int i) {
                }

                @Override
                public void onConnected(Bundle bundle) {
                    // Fires on each connect, including reconnects in onResume; the cached fix is
                    // passed with refocus false, so while following is on it recenters without
                    // turning following off.
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    updateLocation(location, false);

                    // Permission is checked again because requestLocationUpdates and
                    // setMyLocationEnabled both need it, and the user may have revoked it since
                    // startLocationUpdates.
                    if (ActivityCompat.checkSelfPermission(TripActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // The my-location layer takes its fixes from locationRelay, which
                        // setLocationSource installed in onMapReady, so the dot moves with the
                        // same fixes that updateLocation receives.
                        map.setMyLocationEnabled(true);
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                updateLocation(location, true);
                            }
                        });
                    }

                }
            })
            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                }
            })
            .build();
        googleApiClient.connect();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // A camera move started by a user gesture stops following the location
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            locationFollowDisabled = true;
        }
        if (fab != null) {
            fab.setImageResource(R.drawable.ic_gps_not_fixed);
        }
    }

    /**
     * Message 11 is the reply to requestStops. obj is a Stop[] or null, and the progress bar is
     * hidden either way.
     */
    @Override
    protected void handleResponse(Message message) {
        switch (message.what) {
            case 11:
                if (message.obj != null) {
                    saveStops((Stop[])message.obj);
                }

                // Hidden whether or not stops arrived, so a failed request does not leave the
                // spinner running.
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onReady() {

    }

    /**
     * Handles each finished load: it finds the current stop, gives the cursor to the list,
     * rebuilds the marker indexes and redraws the markers when the map exists. Loaders with
     * another id are ignored.
     */
    public void applyLoaderCursor(Loader<Cursor> loader, Cursor data) {
        if (loader != null && loader.getId() == loaderId) {
            // The current stop is the next one the trip reaches once it has left its first stop.
            // Stop times are compared with now on the nearer day, so those past 1440 of a trip
            // that crossed midnight meet the minutes after midnight.
            currentStopIndex = -1;
            // Minutes since midnight after the TimeZoneUtil offset for the configured timezone is
            // subtracted, in the range 0 to 1439, matching the minute values in the departure
            // column.
            long now = (System.currentTimeMillis() - TimeZoneUtil.getOffset(getString(R.string.timezone))) / 60000 % 1440;
            for (boolean more = data != null && data.moveToFirst(); more; more = data.moveToNext()) {
                // The test holds when the stop's time is now or up to 12 hours ahead. With now 10
                // and a departure of 1460 (00:20 on the next day), floorMod(1460 - 10 + 720, 1440)
                // is 730, so the stop lies ahead; with 1445 it gives 715, so that stop has passed.
                if (Math.floorMod(data.getInt(7) - now + 720, 1440) >= 720) {
                    // If the first upcoming stop is row 0, the trip has not started and the index
                    // stays -1, so no row is drawn as current.
                    currentStopIndex = data.getPosition() > 0 ? data.getPosition() : -1;
                    break;
                }
            }
            adapter.swapCursor(data);

            // Until the user scrolls or picks another stop, each reload keeps the boarding stop in
            // view.
            if (userScrolled == false) {
                listView.setSelection(stopSequence);
            }

            // New empty indexes are created before addMarkers so the markers it adds are
            // registered, and so entries from the last load cannot point at rows that moved.
            if (markerIndexByMarker != null) {
                markerIndexByMarker = null;
            }

            if (markersByPosition == null) {
                markersByPosition = new SparseArray<Marker>();
            } else {
                markersByPosition.clear();
            }
            markerIndexByMarker = new HashMap<String, Integer>();

            // Without a map the markers are drawn later, when onMapReady calls addMarkers with the
            // adapter's cursor and the indexes created here.
            if (map != null) {
                addMarkers(data, stopSequence, -1);
            }
        }
    }

    /**
     * Configures the map, draws the markers for any cursor that is already loaded, applies the map
     * style and starts location updates; addMarkers returns at once when no cursor has loaded yet.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap == null) return;

        map = googleMap;
        map.getUiSettings().a(false);
        map.getUiSettings().c(false);
        map.getUiSettings().b(false);
        map.setInfoWindowAdapter(new StopInfoWindowAdapter());
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setLocationSource(locationRelay);
        // Uses the heights measured by the layout listener in onCreate; whichever of the two runs
        // last sets the final padding, so the order in which they finish does not matter.
        map.setPadding(0, toolbarHeight + statusBarHeight, 0, headerHeight);

        addMarkers(adapter.getCursor(), stopSequence, -1);

        MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);
        map.setMapStyle(style);

        // This call is the first point where the map exists, which startLocationUpdates requires.
        startLocationUpdates();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping a stop's info window expands the stop list panel.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        if (id == loaderId) {
            // The positions in this array are the column indexes used by getInt and getString in
            // addMarkers, applyLoaderCursor, fillInfoWindow and bindView, so reordering or
            // inserting entries changes what all of them read; stop_identifier appears at both 2
            // and 4.
            String[] projection = {
                "_id",
                "stop_id",
                "stop_identifier",
                "stop_name",
                "stop_identifier",
                "stop_lat",
                "stop_lon",
                "departure",
                "scheduled_departure",
                "status",
                "sequence",
                "boarding",
                "predicted",
                "res1"
            };

            // Sorting by sequence makes cursor positions follow trip order, which the current-stop
            // search and the first, last and past row drawing depend on.
            loader = new CursorLoader(
                this,
                TripProvider.TRIP_URI,
                projection,
                null,
                null,
                "sequence"
            );
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyLoaderCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader != null && loader.getId() == loaderId) {
            // Detaches the cursor from the list before the loader closes it, so no row reads a
            // closed cursor.
            adapter.swapCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // back navigation
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the trip from the intent, sets up the list, panel, FAB and toolbar, starts the
        // map, and sends the stop request; the loader itself starts in onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip);

        // Started on a worker thread before the stop request is sent.
        updateProviderFlag(true);

        appContext = getApplicationContext();
        use24HourTime = android.text.format.DateFormat.is24HourFormat(this);
        pastColor = ContextCompat.getColor(this, R.color.location_past);
        journeyColor = ContextCompat.getColor(this, R.color.location_journey);
        inflater = getLayoutInflater();

        Intent intent = getIntent();
        String route = intent.getStringExtra("route");
        String headsign = intent.getStringExtra("headsign");
        // tripId and stopSequence go into the stop request, and stopSequence also marks the
        // boarding stop; tripIdentifier enables realtime prediction fetches when it is not empty.
        tripId = intent.getIntExtra("tripId", 0);
        stopSequence = intent.getIntExtra("stopSequence", 0);
        frequencyBased = intent.getBooleanExtra("freqencyBased", false);
        tripIdentifier = intent.getStringExtra("tripIdentifier");

        final TextView headerBar = (TextView) findViewById(R.id.header_bar);
        headerBar.setText(route + " - " + headsign);

        // Set a Toolbar to replace the ActionBar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        dragView = (LinearLayout) findViewById(R.id.drag_view);
        listView = (CustomListView) findViewById(R.id.stops);

        // The adapter starts without a cursor; the loader supplies one through applyLoaderCursor.
        adapter = new StopListAdapter(this, null, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectStop(position);
                // Collapsing the panel shows the map, where selectStop has just opened the stop's
                // marker.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a touch drag counts; scrolls caused by setSelection or flinging leave
                // userScrolled unchanged.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning following on before the permission check lets the first fix after a
                    // later grant recenter the map; with permission, centerOnLocation(false)
                    // recenters now and keeps following on until a fix arrives with refocus.
                    locationFollowDisabled = false;
                    if (hasLocationPermission()) {
                        centerOnLocation(false);
                    } else {
                        requestLocationPermission();
                    }
                }
            });
        }

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setScrollableView(listView);
        // The FAB shrinks as the panel opens: at offset 0.5 it is drawn at half size, and at 1.0,
        // fully expanded, it is hidden.
        panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                fab.setScaleX(1 - slideOffset);
                fab.setScaleY(1 - slideOffset);
                fab.setVisibility(View.VISIBLE);
                if (slideOffset == 1.0) {
                    fab.setVisibility(View.GONE);
                }
            }
        };

        slidingLayout.addPanelSlideListener(panelSlideListener);

        ViewTreeObserver observer = toolbar.getViewTreeObserver();
        // Runs once after the first layout, the first point where the toolbar and header heights
        // are known, then removes itself.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                ViewTreeObserver observer = toolbar.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // the earlier method name.
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }

                statusBarHeight = getStatusBarHeight();
                toolbarHeight = toolbar.getHeight();
                headerHeight = headerBar.getHeight();

                // The toolbar grows by the status bar height and is padded by it, so its content
                // sits below the status bar, and the panel's top margin is the combined height, so
                // the expanded list stops at the toolbar.
                int actionBarHeight = statusBarHeight + toolbarHeight;
                ((LinearLayout.LayoutParams)toolbar.getLayoutParams()).height += statusBarHeight;
                toolbar.setPadding(0, statusBarHeight, 0, 0);
                ((SlidingUpPanelLayout.LayoutParams)dragView.getLayoutParams()).setMargins(0, actionBarHeight, 0, 0);
                // If the map is not ready yet, onMapReady applies the same padding from these
                // stored heights.
                if (map != null) {
                    map.setPadding(0, toolbarHeight + statusBarHeight, 0, headerHeight);
                }
            }
        });

        // Must exist before getMapAsync, because onMapReady leads through onConnected to
        // updateLocation, which uses locationRelay.
        locationRelay = new LocationRelay();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tripmap);
        mapFragment.getMapAsync(this);

        // Shows the progress bar and sends the request whose reply arrives in handleResponse as
        // message 11.
        requestStops();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the slide listener, which refers to the FAB of this instance.
        slidingLayout.removePanelSlideListener(panelSlideListener);
    }

    @Override
    public void onBackPressed() {
        // The first back press expands the stop list; back leaves the activity only when the list
        // is already expanded.
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the next addMarkers refit the camera to all stops after a return to the activity.
        fitBoundsPending = true;

        // The first resume creates the loader; later resumes restart it so the stops are queried
        // again.
        if (loader == null) {
            loader = getSupportLoaderManager().initLoader(loaderId, null, this);
        } else {
            loader = getSupportLoaderManager().restartLoader(loaderId, null, this);
        }

        // Only a client already built by startLocationUpdates is reconnected; on the first resume
        // it does not exist yet.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        locationRelay.resume();
        // The first fetch runs after 30 s; the immediate fetch after stops are stored comes from
        // saveStops.
        if (!android.text.TextUtils.isEmpty(tripIdentifier)) {
            realtimeHandler.postDelayed(realtimeRunnable, 30000);
        }

        // The FAB is visible only while the panel is collapsed and the map is in view.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnecting stops the location updates; the next connect runs onConnected again, which
        // requests them anew.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        locationRelay.pause();
        // Stops the 30 s cycle; a fetch thread that has already started is not stopped.
        realtimeHandler.removeCallbacks(realtimeRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Handles the answer for request code 11111.
            case 11111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted and now can proceed
                    startLocationUpdates();
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                } else {
                    // permission denied, offer to enable it
                    snackbar = Snackbar.make(fab, getString(R.string.requires_location_permission), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.enable), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppSettings();
                                    finish();
                                }
                            });
                    snackbar.show();
                }
            }
        }
    }

    /**
     * a (the window) returns null, so the map keeps its default frame and only the contents come
     * from here. One inflated view is reused and refilled for every marker.
     */
    class StopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once in the constructor and refilled for each marker before the map renders it.
         */
        private final View infoView;

        StopInfoWindowAdapter() {
            this.infoView = inflater.inflate(R.layout.custom_infowindow, null);
        }

        /**
         * Looks up the marker's cursor position and fills title (stop_name), subtitle and
         * departure time from that row of the adapter's current cursor.
         */
        private void fillInfoWindow(Marker marker, View infoView) {
            if (infoView == null || marker == null || markerIndexByMarker == null) return;

            int index = markerIndexByMarker.get(marker.getId());
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToPosition(index)) {

                TextView titleView = (TextView) infoView.findViewById(R.id.title);
                titleView.setText(cursor.getString(3));

                TextView subTitleView = (TextView) infoView.findViewById(R.id.subtitle);
                // Shows column 13 (res1) followed by " #" and column 4 (stop_identifier), the same
                // pair that the list row shows.
                subTitleView.setText(cursor.getString(13) + " #" + cursor.getString(4));

                TextView extraView = (TextView) infoView.findViewById(R.id.extra);
                extraView.setText(info.nornevik.core.util.TimeUtils.formatTime(cursor.getInt(7), use24HourTime));
                extraView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }
    }

    /**
     * Binds each stop row: time text, name, the vertical line segments and a location icon for
     * past, start, journey, end or current stop.
     */
    private class StopListAdapter extends android.support.v4.widget.CursorAdapter {

        /**
         * The animation of the last row bound as current; it is restarted on every bind and
         * stopped when another row becomes current.
         */
        AnimationDrawable loadingAnimation = null;

        StopListAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        /**
         * Builds two lines, the formatted time and a coloured status at 70 % size. For a scheduled
         * trip, time 605 against 600 gives "5 min late" in the late colour, 597 gives "3 min
         * early", and equal times give "on time"; a cancelled status takes precedence over the
         * difference, and frequency-based trips show "realtime".
         */
        private SpannableStringBuilder buildTimeText(int time, int schedTime, String status, Context context) {
            SpannableStringBuilder ssb = null;

            String formatedTime = info.nornevik.core.util.TimeUtils.formatTime(time, use24HourTime);
            ssb = new SpannableStringBuilder(formatedTime);
            ssb.append("\n");

            int delta = time - schedTime;
            String statusString = null;
            int statusColor = 0;
            if (frequencyBased == true) {
                statusString = "realtime";
                statusColor = ContextCompat.getColor(context, R.color.running_on_time);
            } else {
                if ("CANCELLED".equals(status)) {
                    statusString = "cancelled";
                    statusColor = ContextCompat.getColor(context, R.color.running_late);
                } else {
                    if (delta == 0) {
                        statusString = "on time";
                        statusColor = ContextCompat.getColor(context, R.color.running_on_time);
                    } else if (delta < 0) {
                        statusString = Math.abs(delta) + " min early";
                        statusColor = ContextCompat.getColor(context, R.color.running_early);
                    } else {
                        statusString = delta + " min late";
                        statusColor = ContextCompat.getColor(context, R.color.running_late);
                    }
                }
            }
            ssb.append(statusString);

            // Both spans cover only the status text, counted back from the end, so the time on the
            // first line keeps its normal size and colour.
            ssb.setSpan(
                new ForegroundColorSpan(statusColor),
                ssb.length() - statusString.length(),
                ssb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            ssb.setSpan(
                new RelativeSizeSpan(0.7f),
                ssb.length() - statusString.length(),
                ssb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            return ssb;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null || view == null) return;

            // A negative boarding position is treated as the first stop.
            if (stopSequence < 0) {
                stopSequence = 0;
            }

            // Row text comes from stop_name (3), stop_identifier (4) and res1 (13); lat and lon
            // are read from columns 5 and 6 as stored, without the 1E6 scaling that addMarkers
            // applies.
            final String stopLabel = cursor.getString(3);
            final String stopId = cursor.getString(4);
            final String stopName = cursor.getString(13);
            final int sequence = cursor.getInt(1);
            final double lat = cursor.getInt(5);
            final double lon = cursor.getInt(6);
            int pos = cursor.getPosition();

            final TextView identifier = (TextView)view.findViewById(R.id.identifier);
            identifier.setText(stopName + " (#" + stopId + ")");

            final TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(stopLabel);

            final TextView time = (TextView)view.findViewById(R.id.time);
            // The status line is built only when the predicted column is 1; otherwise only the
            // departure time is shown.
            if (cursor.getInt(12) == 1) {
                SpannableStringBuilder ssb = buildTimeText(
                    cursor.getInt(7),
                    cursor.getInt(8),
                    cursor.getString(9),
                    context
                );

                time.setText(ssb, TextView.BufferType.EDITABLE);
            } else {
                time.setText(TimeUtils.formatTime(cursor.getInt(7), use24HourTime));
            }
            view.setTag(pos);

            ImageView location = (ImageView) view.findViewById(R.id.location);
            View vTop = view.findViewById(R.id.vertical_top);
            View vBottom = view.findViewById(R.id.vertical_bottom);

            // The line above the first row and the line below the last row are hidden, so the
            // route line begins and ends at the end dots.
            if (pos == 0) {
                vTop.setVisibility(View.INVISIBLE);
            } else {
                vTop.setVisibility(View.VISIBLE);
            }

            if (pos == cursor.getCount() - 1) {
                vBottom.setVisibility(View.INVISIBLE);
            } else {
                vBottom.setVisibility(View.VISIBLE);
            }

            // With stopSequence 2 and currentStopIndex 5, rows 0 to 4 draw as past, including the
            // boarding row; the current row is then handled below.
            if (pos < stopSequence || pos < currentStopIndex) {
                location.setImageResource(R.drawable.location_past);
                vTop.setBackgroundColor(pastColor);
                vBottom.setBackgroundColor(pastColor);
            } else {
                if (pos == stopSequence) {
                    location.setImageResource(R.drawable.location_start);
                    vTop.setBackgroundColor(pastColor);
                    vBottom.setBackgroundColor(journeyColor);
                } else if (pos == cursor.getCount() - 1) {
                    location.setImageResource(R.drawable.location_end);
                    vTop.setBackgroundColor(journeyColor);
                    vBottom.setBackgroundColor(journeyColor);
                } else {
                    location.setImageResource(R.drawable.location_journey);
                    vTop.setBackgroundColor(journeyColor);
                    vBottom.setBackgroundColor(journeyColor);
                }
            }

            // Restarting here resumes the animation of the current row after a bind has reset it.
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }
            if (pos == currentStopIndex) {
                location.setImageResource(R.drawable.location_current);

                if (loadingAnimation != null) {
                    loadingAnimation.stop();
                }
                // The location_current drawable must be an AnimationDrawable for this cast to
                // succeed.
                loadingAnimation = (AnimationDrawable) location.getDrawable();
            }

            LinearLayout overflowHolder = (LinearLayout)view.findViewById(R.id.overflow);
            overflowHolder.setVisibility(View.VISIBLE);
            overflowHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStopMenu(v, stopLabel, stopId, sequence, lat, lon);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the layout; bindView fills it, including when the list reuses the view
            // for another row.
            View view = inflater.inflate(R.layout.list_item_stop, parent, false);
            return view;
        }
    }

    /**
     * Returns the system status bar height in pixels from API 21 on and 0 before that.
     */
    public int getStatusBarHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = getResources().getIdentifier(
                "status_bar_height",
                "dimen",
                "android"
            );
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Called from onCreate; the progress bar stays up until handleResponse hides it.
     */
    public void requestStops() {
        progressBar.setVisibility(View.VISIBLE);
        // Request the trip's stops; the reply arrives as message 11
        sendRequest(11, tripId, stopSequence);
    }

    /**
     * Scrolls the list to the tapped marker's row using the index built in addMarkers.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (listView != null && marker != null && markerIndexByMarker != null) {
            int index = markerIndexByMarker.get(marker.getId());

            listView.setSelection(index);
        }

        // Returning false lets the map also run its default marker behaviour, centring the marker
        // and opening its info window.
        return false;
    }

    /**
     * A LocationSource that passes each fix to the listener the map supplies through activate.
     * Fixes are dropped while paused or after deactivate.
     */
    private static class LocationRelay implements LocationSource {

        /**
         * Set by the map through activate and cleared by deactivate; notifyLocation sends fixes
         * only while it is set.
         */
        private LocationSource.OnLocationChangedListener listener;
        /**
         * Driven by onPause and onResume, so fixes arriving while the activity is in the
         * background do not reach the map.
         */
        private boolean paused;

        @Override
        public void activate(LocationSource.OnLocationChangedListener aListener) {
            listener = aListener;
        }

        @Override
        public void deactivate() {
            listener = null;
        }

        public void notifyLocation(Location location) {
            if (listener != null && paused == false) {
                listener.onLocationChanged(location);
            }
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }
    }
}

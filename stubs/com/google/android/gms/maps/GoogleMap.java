// Stand-in for Google Maps' GoogleMap: markers, camera (Web Mercator over the host view), padding, info window, listeners
// and the my-location dot that its location source gives.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    private static final float MAX_ZOOM = 21f;
    /** Size in dp used while the host view has not been laid out. */
    private static final int DEFAULT_SIZE_DP = 512;

    private final ViewGroup host;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int markerCount;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private Location myLocation;
    private Marker infoWindowMarker;
    private View infoWindow;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(ViewGroup host) {
        this.host = host;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    /** getInfoWindow gives the whole window; when it gives null, getInfoContents gives the contents shown in a plain frame. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + markerCount++, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) showInfoWindow(null);
        markers.remove(marker);
        redraw();
    }

    public void clear() {
        showInfoWindow(null);
        markers.clear();
        redraw();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Animates the camera; the stand-in arrives at once. */
    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (callback != null) callback.onFinish();
    }

    /** Moves the camera as a user's drag or pinch would. */
    public void moveByGesture(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private void move(CameraUpdate update, int reason) {
        CameraPosition next = update.apply(this);
        camera = new CameraPosition(next.target, Math.max(0f, Math.min(MAX_ZOOM, next.zoom)));
        redraw();
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Takes the my-location from the source: activates it with a listener, deactivates the one it replaces. */
    public void setLocationSource(LocationSource source) {
        if (locationSource != null) locationSource.deactivate();
        locationSource = source;
        if (source != null) {
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    redraw();
                }
            });
        }
    }

    /** The location the source last gave, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    /** Takes the style when it is a JSON array, as map styles are. */
    public boolean setMapStyle(MapStyleOptions options) {
        try {
            new JSONArray(options.json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** A user's tap on a marker: the listener decides, else the info window opens and the camera centres on it. */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** A user's tap on the info window shown. */
    public void performInfoWindowClick() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The info window view shown in the map's view, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** Shows the info window of the marker (null hides it), built by the adapter or from title and snippet. */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null) host.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = marker;
        if (marker == null) return;
        View view = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (view == null && infoWindowAdapter != null) view = infoWindowAdapter.getInfoContents(marker);
        if (view == null) {
            TextView text = new TextView(host.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            view = text;
        }
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        host.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = view;
    }

    public void redraw() {
        host.invalidate();
    }

    /** Draws the markers, lowest z-index first, where the camera puts them in the host view; a dot for those without icon. */
    void draw(Canvas canvas) {
        double[] origin = viewOrigin();
        double world = worldPx(camera.zoom);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        List<Marker> byZIndex = getMarkers();
        Collections.sort(byZIndex, new Comparator<Marker>() {
            @Override
            public int compare(Marker m1, Marker m2) {
                return Float.compare(m1.zIndex, m2.zIndex);
            }
        });
        for (Marker marker : byZIndex) {
            float px = (float) (x(marker.getPosition().longitude) * world - origin[0]);
            float py = (float) (y(marker.getPosition().latitude) * world - origin[1]);
            Bitmap icon = marker.icon != null ? marker.icon.bitmap : null;
            if (icon == null) {
                canvas.drawCircle(px, py, 8 * host.getResources().getDisplayMetrics().density, paint);
                continue;
            }
            canvas.save();
            canvas.rotate(marker.getRotation(), px, py);
            canvas.drawBitmap(icon, px - marker.anchorU * icon.getWidth(), py - marker.anchorV * icon.getHeight(), null);
            canvas.restore();
        }
        if (myLocationEnabled && myLocation != null) {
            paint.setColor(Color.rgb(0, 160, 0));
            canvas.drawCircle((float) (x(myLocation.getLongitude()) * world - origin[0]),
                    (float) (y(myLocation.getLatitude()) * world - origin[1]), 6 * host.getResources().getDisplayMetrics().density, paint);
        }
    }

    /** World pixel of the view's top-left corner: the target sits in the middle of the padded area. */
    private double[] viewOrigin() {
        double[] view = viewPx();
        double world = worldPx(camera.zoom);
        return new double[] {x(camera.target.longitude) * world - (padding[0] + view[0] - padding[2]) / 2,
                y(camera.target.latitude) * world - (padding[1] + view[1] - padding[3]) / 2};
    }

    public Projection getProjection() {
        double[] view = viewPx();
        double world = worldPx(camera.zoom);
        double[] origin = viewOrigin();
        LatLng southwest = new LatLng(lat((origin[1] + view[1]) / world), lon(origin[0] / world));
        LatLng northeast = new LatLng(lat(origin[1] / world), lon((origin[0] + view[0]) / world));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    /** The camera that shows the bounds inside the padded view, pad pixels more on each side. */
    CameraPosition fit(LatLngBounds bounds, int pad) {
        double[] view = viewPx();
        double w = Math.max(1, view[0] - padding[0] - padding[2] - 2 * pad);
        double h = Math.max(1, view[1] - padding[1] - padding[3] - 2 * pad);
        double dx = Math.max(1e-9, x(bounds.northeast.longitude) - x(bounds.southwest.longitude));
        double dy = Math.max(1e-9, y(bounds.southwest.latitude) - y(bounds.northeast.latitude));
        double scale = Math.min(w / dx, h / dy) / worldPx(0);
        float zoom = (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
        LatLng center = new LatLng(lat((y(bounds.southwest.latitude) + y(bounds.northeast.latitude)) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(center, zoom);
    }

    /** World size in pixels at a zoom: 256 dp at zoom 0, doubling with each level. */
    public double worldPx(float zoom) {
        return 256 * host.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double[] viewPx() {
        float density = host.getResources().getDisplayMetrics().density;
        boolean laidOut = host.getWidth() > 0 && host.getHeight() > 0;
        return new double[] {laidOut ? host.getWidth() : DEFAULT_SIZE_DP * density,
                laidOut ? host.getHeight() : DEFAULT_SIZE_DP * density};
    }

    /** Web Mercator x of a longitude, 0..1 across the world. */
    public static double x(double lon) {
        return (lon + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0 at the top of the world, 1 at the bottom. */
    public static double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lon(double x) {
        return x * 360 - 180;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}

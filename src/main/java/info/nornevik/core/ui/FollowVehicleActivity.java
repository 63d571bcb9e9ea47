/*
 * Shows one transit vehicle on a Google map, moving its markers smoothly as new rows arrive from
 * the vehicle content provider, alongside the trip's stops and the user's own location. onCreate
 * reads the trip from the intent, asks for the stop list through sendRequest and starts the async
 * map; onMapReady and handleResponse both call drawStopMarkers, which draws once both the map and
 * the stops exist. onResume starts or restarts the cursor loader, whose rows flow through
 * updateFromCursor into new or animated markers, and starts a 30-second poll that refreshes the
 * vehicle position. Fused location updates pass through a relay to the map's my-location layer
 * and, while following is on, recenter the camera; onPause stops the poll, the relay and the
 * location client.
 */
package info.nornevik.core.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Property;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.nornevik.core.R;
import info.nornevik.core.provider.VehicleProvider;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TMApplication;

public class FollowVehicleActivity
	extends BaseActivity
	implements LoaderManager.LoaderCallbacks,
		GoogleMap.OnCameraMoveStartedListener,
		GoogleMap.OnMarkerClickListener,
		OnMapReadyCallback
{
	/**
	 * Interpolates between two positions along the shorter way across the ±180° meridian. Example:
	 * previous lon 179, current lon -179 gives lng -358, which is folded to +2, so fraction 0.5
	 * yields 180 instead of 0.
	 */
	private class LatLngEvaluator
	{
		public LatLng interpolateLatLng(float fraction, LatLng previous, LatLng current)
		{
			double lat = (current.latitude - previous.latitude) * fraction + previous.latitude;
			double lng = current.longitude - previous.longitude;
			if (java.lang.Math.abs(lng) > 180d)
				lng -= java.lang.Math.signum(lng) * 360;

			return new LatLng(lat, previous.longitude + lng * fraction);
		}
	} // end of LatLngEvaluator class

	/**
	 * Same shortest-way rule for headings: from 350 to 10, delta -340 becomes +20, so fraction 0.5
	 * gives 360 rather than 180.
	 */
	private class AngleEvaluator {
		public float interpolateAngle(float fraction, float previous, float current)
		{
			float delta = current - previous;
			if(java.lang.Math.abs(delta) > 180)
				delta -= java.lang.Math.signum(delta) * 360;

			return previous + delta * fraction;
		}
	} // end of AngleEvaluator class

	private class VehicleInfoWindowAdapter
		implements GoogleMap.InfoWindowAdapter
	{
		/**
		 * A single view is inflated once and refilled for every marker, so only its content
		 * changes between info windows.
		 */
		private final View infoView = getLayoutInflater().inflate(R.layout.custom_infowindow, null);

		VehicleInfoWindowAdapter()
		{
			// empty
		}

		private void fillInfoWindow(Marker marker, View view)
		{
			if(view == null || marker == null)
				return; // nothing to do

			TextView title = (TextView)view.findViewById(R.id.title);
			TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
			// Only the route marker gets a tag, the vehicle id, set in updateFromCursor; stop
			// markers have none and fall to the else branch showing stop name and stop id.
			String gtfsRT_vehicle_id = (String)marker.getTag();
			if(!TextUtils.isEmpty(gtfsRT_vehicle_id))
			{
				title.setText(getString(R.string.vehicle_id) + ": " + gtfsRT_vehicle_id);
				subtitle.setText(getString(R.string.reported_at) + ": " + marker.getTitle());
			}
			else
			{
				title.setText(marker.getTitle());
				subtitle.setText("#" + marker.getSnippet());
			}
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			fillInfoWindow(marker, infoView);
			return infoView;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			// Returning null here never matters, because getInfoWindow always supplies the whole
			// window.
			return null;
		}
	} // end of VehicleInfoWindowAdapter implementation

	/**
	 * Sits between the fused location updates and the map's my-location layer, so updates can be
	 * dropped while the activity is paused. Updates that arrive while paused are discarded, not
	 * queued.
	 */
	private static class LocationRelay
		implements LocationSource
	{
		private LocationSource.OnLocationChangedListener listener;
		private boolean paused;

		@Override
		public void deactivate()
		{
			listener = null;
		}

		public void onLocationChanged(Location location)
		{
			if(listener != null && paused == false)
				listener.onLocationChanged(location);
		}

		@Override
		public void activate(LocationSource.OnLocationChangedListener l)
		{
			listener = l;
		}

		public void pause()
		{
			paused = true;
		}

		public void resume()
		{
			paused = false;
		}
	} // end of LocationRelay implementation

	/**
	 * Asks for high-accuracy fixes every 5 s, accepting them as often as every 16 ms when other
	 * clients already receive them.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create()
		.setInterval(java.util.concurrent.TimeUnit.SECONDS.toMillis(5))
		.setFastestInterval(java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(16))
		.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private Loader<Cursor> loader = null;
	private Snackbar snackbar =	null;
	private GoogleMap map = null;
	private Marker vehicleMarker = null;
	private Marker routeMarker = null;
	private LatLng vehiclePosition = null;
	private float heading = 0f;
	private LatLngEvaluator latLngEvaluator = null;
	private AngleEvaluator angleEvaluator = null;
	private int tripId = -1;
	private int stopSequence = -1;
	private int routeType = 0;
	private Stop[] stops = null;
	private Context appContext = null;
	private FloatingActionButton floatingButton = null;
	private LatLng lastLocation = null;
	/**
	 * Starts true, so the camera does not follow the user until the floating button is tapped.
	 */
	private boolean followPaused = true;
	private LocationRelay locationRelay = null;
	private GoogleApiClient apiClient = null;

	// While shown, the vehicle's position is fetched again every 30 s, off the main thread.
	private String vehicleId = null;
	private final android.os.Handler realtimeHandler = new android.os.Handler();
	private final Runnable realtimeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Rescheduling before the fetch starts keeps a steady 30 s cadence whether or not the
			// fetch finishes; onPause removes the callback to stop the chain.
			realtimeHandler.postDelayed(this, 30000);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					((TMApplication)getApplication()).updateVehiclePosition(vehicleId);
				}
			}).start();
		}
	};

	/**
	 * Converts density-independent pixels by the ratio of screen dpi to the 160 dpi baseline,
	 * truncating. Example: 480 dpi and 24 dp give 3 × 24 = 72 px.
	 */
	public static int dpToPx(float dp, android.content.Context context)
    {
		return (int)(context.getResources().getDisplayMetrics().densityDpi / 160f * dp);
	}

	/**
	 * Draws any drawable into a square ARGB bitmap of the given dp size so vector drawables can be
	 * used as marker icons.
	 */
	private BitmapDescriptor createMarkerIcon(Drawable d, int sizedp)
	{
		int sizepx = dpToPx(sizedp, appContext);
		int width = sizepx; // square icons
		int height = sizepx;
		d.setBounds(0, 0, width, height);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		d.draw(c);
		return BitmapDescriptorFactory.fromBitmap(bmp);
	}

	/**
	 * Reads only the first row, using column positions fixed by the projection in onCreateLoader:
	 * 1 vehicle_id, 2 heading, 3 lat, 4 lon, 9 reported. Without a map the position and heading
	 * are only stored, so onMapReady can build the markers later.
	 */
	private void updateFromCursor(Cursor cursor)
	{
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			vehiclePosition = new LatLng(cursor.getDouble(3), cursor.getDouble(4));
			heading = cursor.getFloat(2);

			if(map != null)
			{
				if(vehicleMarker == null)
				{
					// First data after a resume or map creation builds both markers at the new
					// spot; later rows animate the existing ones from where they are.
					vehicleMarker = createVehicleMarker();
					routeMarker = createRouteMarker();
				}
				else
				{
					animateMarkerPosition(vehicleMarker, vehiclePosition, latLngEvaluator);
					animateMarkerPosition(routeMarker, vehiclePosition, latLngEvaluator);
					// A zero heading is treated as no heading, so the marker keeps its last
					// rotation.
					if(heading != 0d)
						animateMarkerRotation(vehicleMarker, heading, angleEvaluator);
				}

				routeMarker.setTag(cursor.getString(1)); // vehicle_id
				routeMarker.setTitle(cursor.getString(9)); // reported

				// An open info window does not follow changes to the marker, so it is closed and
				// reopened to show the new vehicle id and report time.
				if(routeMarker.isInfoWindowShown()) // update infowindow if visible
				{
					routeMarker.hideInfoWindow();
					routeMarker.showInfoWindow();
				}
			}
		}
	}

	/**
	 * Every fix reaches the relay and lastLocation; moveCamera is passed on as centerCamera's
	 * pauseFollow, so a live update recenters once and then stops following, while the last-known
	 * fix at connect keeps following on.
	 */
	private void updateLocation(Location location, boolean moveCamera)
	{
		if(location != null)
		{
			locationRelay.onLocationChanged(location); // pass location to the relay

			lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
			if(followPaused == false)
				centerCamera(moveCamera);
		}
	}

	private void animateMarkerPosition(Marker marker, LatLng position, final LatLngEvaluator evaluator)
	{
		TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>()
		{
			@Override
			public LatLng evaluate(float fraction, LatLng previous, LatLng current)
			{
				return evaluator.interpolateLatLng(fraction, previous, current);
			}
		};

		// The property is looked up by the name "position", so the animator calls the marker's
		// getPosition and setPosition, moving from the current spot to the target over 2 s.
		Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
		ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, position);
		animator.setDuration(2000);
		animator.start();
	}

	private void animateMarkerRotation(Marker marker, Float targetRotation, final AngleEvaluator evaluator)
	{
		TypeEvaluator<Float> typeEvaluator = new TypeEvaluator<Float>()
		{
			@Override
			public Float evaluate(float fraction, Float previous, Float current)
			{
				return evaluator.interpolateAngle(fraction, previous, current);
			}
		};

		// Likewise animates "rotation" from the marker's current angle to the new heading over 1
		// s, through the shortest-turn evaluator.
		Property<Marker, Float> property = Property.of(Marker.class, Float.class, "rotation");
		ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, targetRotation);
		animator.setDuration(1000);
		animator.start();
	}

	/**
	 * Recenters on the last known user location while keeping the current zoom, and marks the
	 * button as locked on; with pauseFollow true, following is switched off after this one move.
	 */
	private void centerCamera(boolean pauseFollow)
	{
		if(map != null && followPaused == false)
		{
			if(lastLocation != null)
			{
				CameraPosition cp = map.getCameraPosition();
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, cp.zoom), 500, null);
				floatingButton.setImageResource(R.drawable.ic_gps_fixed);
			}

			if(pauseFollow)
				followPaused = true;
		}
	}

	// renders a drawable resource into a square bitmap of the marker size
	private Bitmap drawableToBitmap(int drawableRes)
	{
		// The size comes from a dimension resource, already in pixels, unlike createMarkerIcon
		// which converts from dp.
		int markerSize = getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);

		Bitmap bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable drawable = ContextCompat.getDrawable(this, drawableRes);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	private void connectLocationClient()
	{
		// Builds the client at most once, and only after the map exists and location permission is
		// held; later calls just return, and onResume reconnects the existing client.
		if(map != null && hasLocationPermission() && apiClient == null)
		{
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(appContext);
			apiClient = builder.addApi(LocationServices.API)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
				{
					@Override
					public void onConnectionSuspended(int i)
					{
						// empty, nothing to do
					}

					@Override
					public void onConnected(Bundle bundle)
					{
						// The last known fix may be null, which updateLocation ignores.
						updateLocation(LocationServices.FusedLocationApi.getLastLocation(apiClient), false); // get last known
						// Fine location is checked again here because enabling the my-location
						// layer and requesting updates both need it.
						if(ActivityCompat.checkSelfPermission(FollowVehicleActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED)
						{ // permission granted
							map.setMyLocationEnabled(true);
							LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationListener()
							{
								@Override
								public void onLocationChanged(Location location)
								{
									updateLocation(location, true);
								}
							});
						}
					} // end of onConnected() handler
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
				{
					@Override
					public void onConnectionFailed(ConnectionResult c)
					{
						// empty, nothing to do
					}
				}).build();

			apiClient.connect();
		}
	} // end of connectLocationClient() method

	// runs the provider's cache purge on a background thread
	private void purgeProviderCache()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				android.content.ContentResolver cr = getContentResolver();
				if(cr != null)
				{
					// getLocalContentProvider gives an object only when the provider runs in this
					// process, so the purge is skipped otherwise.
					ContentProviderClient client = cr.acquireContentProviderClient(VehicleProvider.VEHICLES_URI);
					if(client != null)
					{
						VehicleProvider provider = (VehicleProvider)client.getLocalContentProvider();
						if(provider != null)
							provider.purgeCache();

						// ContentProviderClient.close exists from API 24 on; older releases free
						// the client with release.
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
							client.close();
						else
							client.release();
					}
				}
			}
		}).start();
	}

	private void drawStopMarkers()
	{
		if(stops != null && map != null)
		{
			BitmapDescriptor defaultIcon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(R.drawable.ic_marker_default));
			BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(R.drawable.ic_marker_white));
			BitmapDescriptor pastIcon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(R.drawable.ic_marker_past));
			BitmapDescriptor endIcon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(R.drawable.ic_marker_black));

			LatLngBounds.Builder builder = null;
			int counter = 0;
			// Stops before the rider's stop sequence count as passed; a negative sequence marks
			// none as passed.
			int start = stopSequence < 0 ? 0 : stopSequence;
			// Example with 10 stops and stopSequence 3: end is 9, stop 3 gets the white start
			// icon, 9 the black end icon, 4 to 8 the default icon and 0 to 2 the past icon.
			int end = stops.length - 1;

			if(map != null)
			{
				builder = new LatLngBounds.Builder();
				for(Stop stop : stops)
				{
					int sequence = stop.sequence;
					// Stop coordinates are stored scaled by one million, so dividing recovers
					// degrees.
					LatLng position = new LatLng(stop.lat / 1E6, stop.lon / 1E6);
					builder.include(position);
					counter++;

					MarkerOptions markerOptions;
					if(sequence >= start && sequence <= end)
					{
						if(sequence == start)
							markerOptions = new MarkerOptions().position(position).icon(startIcon).anchor(0.5f, 0.5f).title(stop.name).snippet(stop.stopId);
						else if(sequence == end)
							markerOptions = new MarkerOptions().position(position).icon(endIcon).anchor(0.5f, 0.5f).title(stop.name).snippet(stop.stopId);
						else
							markerOptions = new MarkerOptions().position(position).icon(defaultIcon).anchor(0.5f, 0.5f).title(stop.name).snippet(stop.stopId);
					}
					else
						markerOptions = new MarkerOptions().position(position).icon(pastIcon).anchor(0.5f, 0.5f).title(stop.name).snippet(stop.stopId);

					map.addMarker(markerOptions);
				}

				if(counter > 0)
				{
					LatLngBounds bounds = builder.build();
					// Fitting bounds can throw when the map view has no size yet; the error is
					// swallowed so the stop markers stay drawn.
					try
					{
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					}
					catch(Exception ignored)
					{
					}
				}
			}
		}
	}

	private Marker createRouteMarker()
	{
		Marker marker = null;
		if(map != null)
		{
			VectorDrawableCompat iconDrawable;
			// Picks the icon from the route type passed in the intent; 6 and any unknown value
			// fall back to the bus icon.
			switch(routeType)
			{
				case 0: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_tram, null); break;
				case 1: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_metro, null); break;
				case 2: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_rail, null); break;
				case 3: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_bus, null); break;
				case 4: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_ferry, null); break;
				case 5: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_cablecar, null); break;
				case 7: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_gondola, null); break;
				default: iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_bus, null); break;
			}
			DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(appContext, R.color.white)); // set icon color to white

			// Placed at zIndex 2 so the small white route icon sits on top of the vehicle marker
			// at zIndex 1; vehiclePosition must already be set, which both callers ensure.
			marker = map.addMarker(new MarkerOptions()
				.position(vehiclePosition)
				.anchor(0.5f, 0.5f)
				.flat(true)
				.zIndex(2)
				.icon(createMarkerIcon(iconDrawable, 24))); // 24dp
		}

		return marker;
	}

	private Marker createVehicleMarker()
	{
		Marker marker = null;
		if(map != null)
		{
			// With no heading a plain dot is drawn; otherwise a pointer rotated to the heading,
			// which later rows animate.
			if(heading == 0)
			{
				VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_vehicle_dot, null);
				marker = map.addMarker(new MarkerOptions()
					.position(vehiclePosition)
					.anchor(0.5f, 0.5f)
					.flat(true)
					.zIndex(1)
					.icon(createMarkerIcon(iconDrawable, 50))); // 50dp
			}
			else
			{
				VectorDrawableCompat iconPointer = VectorDrawableCompat.create(getResources(), R.drawable.ic_vehicle_pointer, null);
				marker = map.addMarker(new MarkerOptions()
					.position(vehiclePosition)
					.anchor(0.5f, 0.5f)
					.rotation(heading)
					.flat(true)
					.zIndex(1)
					.icon(createMarkerIcon(iconPointer, 50))); // 50dp
			}
		}
		return marker;
	}

	@Override
	public void onCameraMoveStarted(int cause)
	{
		// Only a user gesture stops following; any camera move, programmatic ones included,
		// switches the button to the not-locked icon.
		if(cause == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
			followPaused = true;

		if(floatingButton != null)
			floatingButton.setImageResource(R.drawable.ic_gps_not_fixed);
	}

	@Override
	protected void handleResponse(final Message msg)
	{
		switch(msg.what)
		{
			// Answer to the request sent by requestStops with the same code; a null payload leaves
			// any drawn stops as they are.
			case 11:
				if(msg.obj != null)
				{
					stops = (Stop[])msg.obj;
					drawStopMarkers();
				}
				break;
		}
	}

	@Override
	protected void onReady()
	{
		// empty, nothing to do
	}

	public void deliverCursor(Loader<Cursor> loader, Cursor data)
	{
		updateFromCursor(data);
	} // end of deliverCursor() method

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		// Column order here fixes the indices used in updateFromCursor, so reorder both together.
		String[] PROJECTION = new String[]{"_id", "vehicle_id", "heading", "lat", "lon", "route", "destination", "delayed", "next_stop_id", "reported"};
		return new CursorLoader(this, VehicleProvider.VEHICLES_URI, PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		deliverCursor(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case android.R.id.home: // provided by android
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
	public void onMapReady(GoogleMap googleMap)
	{
		if(googleMap != null)
		{
			map = googleMap;
			// Clears any markers left from an earlier map instance, so stops and vehicle markers
			// are built fresh below.
			map.clear();
			// Turns off three UI settings of the map before the listeners are attached.
			map.getUiSettings().a(false);
			map.getUiSettings().c(false);
			map.getUiSettings().b(false);

			map.setInfoWindowAdapter(new VehicleInfoWindowAdapter());
			map.setOnMarkerClickListener(this); // this - class implements GoogleMap.OnMarkerClickListener interface
			map.setOnCameraMoveStartedListener(this);
			// The map's blue location dot now takes its positions from the relay instead of its
			// own provider.
			map.setLocationSource(locationRelay);

			drawStopMarkers();
			MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);
			map.setMapStyle(mapStyleOptions);

			// Markers can only be built once a row has arrived; if none has, the first row builds
			// them in updateFromCursor.
			if(vehiclePosition != null) // create markers if data has been retrieved through content provider before map existed
			{
				vehicleMarker = createVehicleMarker();
				routeMarker = createRouteMarker();
			}

			connectLocationClient();
		}
	} // end of onMapReady() handler

	public void requestStops()
	{
		sendRequest(11, tripId, stopSequence);
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Returning true suppresses the map's default camera move and info window; a window is
		// shown only for markers with a title, which excludes the vehicle marker.
		if(!TextUtils.isEmpty(marker.getTitle()))
			marker.showInfoWindow();

		return true; // consume event
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_vehicle);

		Intent startingIntent = getIntent();
		String routeName = startingIntent.getStringExtra("route");
		String headSign = startingIntent.getStringExtra("headsign");

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(routeName + " - " + headSign);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		appContext = getApplicationContext(); // for use outside activity
		// Missing extras fall back to 0 for trip and stop sequence and keep route type 0.
		tripId = startingIntent.getIntExtra("tripId", 0);
		stopSequence = startingIntent.getIntExtra("stopSequence", 0);
		routeType = startingIntent.getIntExtra("type", routeType);
		vehicleId = startingIntent.getStringExtra("vehicle");
		latLngEvaluator = new LatLngEvaluator();
		angleEvaluator = new AngleEvaluator();
		locationRelay = new LocationRelay();

		((SupportMapFragment)getSupportFragmentManager()
			.findFragmentById(R.id.map))
			.getMapAsync(this); // 'this' - current class implements OnMapReadyCallback itself

		floatingButton = (FloatingActionButton)findViewById(R.id.fab);
		if(floatingButton != null)
		{
			floatingButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Tapping turns following on; without permission it asks for it, and the
					// permission result connects the client.
					followPaused = false;
					if(hasLocationPermission())
						centerCamera(false);
					else
						requestLocationPermission();
				}
			});
		}

		requestStops();

		// The provider cache is purged only on a fresh start, not when the activity is recreated
		// with saved state.
		if(savedInstanceState == null)
			purgeProviderCache();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(apiClient != null)
			apiClient.disconnect();

		locationRelay.pause(); // stop passing location updates
		realtimeHandler.removeCallbacks(realtimeRunnable);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		// On denial an indefinite snackbar offers to open the app settings and closes this screen,
		// as location is needed to follow.
		case 11111:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				connectLocationClient();
				if(snackbar != null)
					snackbar.dismiss();
			}
			else
			{
				snackbar = Snackbar.make(floatingButton, getString(R.string.requires_location_permission), Snackbar.LENGTH_INDEFINITE)
					.setAction(getString(R.string.enable), new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							openAppSettings();
							finish();
						}
					});
				snackbar.show();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();


		// The first resume creates loader 1; later resumes restart it so fresh vehicle data is
		// queried.
		if(loader == null)
			loader = getSupportLoaderManager().initLoader(1, null, this);
		else
			loader = getSupportLoaderManager().restartLoader(1, null, this);

		if(map != null)
		{
			// Old markers are removed so the next row rebuilds them at the new position instead of
			// animating from a stale spot.
			if(vehicleMarker != null)
			{
				vehicleMarker.remove();
				vehicleMarker = null;
			}
			if(routeMarker != null)
			{
				routeMarker.remove();
				routeMarker = null;
			}
		}

		if(apiClient != null)
			apiClient.connect();

		locationRelay.resume(); // resume passing location updates
		// The poll runs at once and then every 30 s, but only when a vehicle id was passed in the
		// intent.
		if(!TextUtils.isEmpty(vehicleId))
			realtimeHandler.post(realtimeRunnable);
	}
}

/*
 * Drives TripActivity under Robolectric against a local PredictionServer that serves a CSV feed of
 * predictions for trip T1.1001 at five stops. Before each test, setUp writes the feed and starts
 * the server on port 8765, and tearDown stops it afterwards. Each test calls open(), which
 * launches the activity with the trip's extras and waits until the map, all five rows and the last
 * row's status are in place. The tests check the stop list's times, status and markers, the
 * sliding panel, the back button and floating button, the stop overflow menu, prediction minutes
 * past 1440, and location permission and fixes.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import co.weltevan.syd.ui.AppStart;

import info.nornevik.core.R;
import info.nornevik.core.provider.TripProvider;
import info.nornevik.core.ui.widget.SlidingUpPanelLayout;
import info.nornevik.core.util.TimeUtils;
import info.nornevik.core.util.TimeZoneUtil;
import info.nornevik.realtime.server.PredictionServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {

    /**
     * The three arrays are index-aligned per stop. MINUTES is each stop's offset from the current
     * minute written into the feed, and SCHEDULED is the minute of the day that the expected
     * status is measured against.
     */
    private static final String[] STOPS = {"2000322", "200070", "200080", "206010", "206710"};
    private static final int[] MINUTES = {-5, -2, 1, 6, 17};
    private static final int[] SCHEDULED = {290, 293, 295, 300, 311};
    private PredictionServer server;
    private ActivityController<TripActivity> controller;
    private ListView list;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        AppStart.start();
        // Each test writes a new temporary feed file, which is removed when the JVM exits.
        File feed = File.createTempFile("feed", ".csv");
        feed.deleteOnExit();
        // T1.1001 is predicted to have left its first two stops and to reach the third in a minute.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < STOPS.length; i++) {
            // Writes one line per stop, e.g. i = 0 gives "arrival,2000322,T1.1001,-5,0,0". Only
            // the fifth line ends ",103,0", and open() waits until that stop's row reads
            // "cancelled".
            lines.append("arrival,").append(STOPS[i]).append(",T1.1001,").append(MINUTES[i])
                    .append(i == 4 ? ",103,0\n" : ",0,0\n");
        }
        Files.write(feed.toPath(), lines.toString().getBytes("UTF-8"));
        server = new PredictionServer(feed.toPath());
        // The server is stopped in tearDown after each test, before the next setUp starts a new
        // one on the same port.
        server.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() throws Exception {
        AppStart.clearOfMinuteTurn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
                .putExtra("tripId", 1001).putExtra("stopSequence", 3).putExtra("route", "T1")
                .putExtra("headsign", "Chatswood").putExtra("tripIdentifier", "T1.1001");
        // setup() takes the activity through create, start and resume, so it is showing before its
        // views are looked up.
        controller = Robolectric.buildActivity(TripActivity.class, i).setup();
        list = (ListView) controller.get().findViewById(R.id.stops);
        ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tripmap))
                .getMapAsync(m -> map = m);
        // Waits until the map callback has run, the list holds five stops and the fifth row reads
        // "cancelled". The wait passes at once if map is still set from an earlier open(), which
        // is why the location test clears it first.
        AppStart.idleUntil(() -> map != null && list.getCount() == 5 && row(4).contains("cancelled"));
    }

    private String row(int p) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // reflects the adapter's current data even for rows off screen.
        return ((TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.time)).getText().toString();
    }

    /**
     * Gives the resource id that the row's location drawable was created from, read through
     * Robolectric's shadow; the animated marker is checked by type instead.
     */
    private int marker(int p) {
        return shadowOf(((ImageView) list.getAdapter().getView(p, null, list).findViewById(R.id.location))
                .getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsStopsWithRealtimeStatusMarkersAndStopMenu() throws Exception {
        open();
        assertEquals("T1 - Chatswood", ((TextView) controller.get().findViewById(R.id.header_bar)).getText().toString());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Central Station Platform 22", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.identifier)).getText().toString().endsWith("(#2000322)"));
        // Minute of the day, 0 to 1439, as the expected values use it. E.g. with now = 300, stop 0
        // gives at = 295 and delta = 295 - 290 = 5, so the row must read the formatted 295 and "5
        // min late".
        long now = (System.currentTimeMillis() - TimeZoneUtil.getOffset("Australia/Sydney")) / 60000 % 1440;
        for (int p = 0; p < 4; p++) {
            // floorMod keeps the minute in 0..1439 across midnight, e.g. now = 2 with -5 gives
            // 1437 rather than -3.
            long at = Math.floorMod(now + MINUTES[p], 1440);
            long delta = at - SCHEDULED[p];
            // Zero reads "on time", a negative delta "N min early" with N positive, and a positive
            // one "N min late". The fifth row is left out because it reads "cancelled".
            String status = delta == 0 ? "on time" : delta < 0 ? -delta + " min early" : delta + " min late";
            assertEquals(TimeUtils.formatTime((int) at, false) + "\n" + status, row(p));
        }
        // Stops at offsets -5 and -2 use location_past, and the stop one minute ahead shows an
        // animation. The last two rows use the start and end drawables.
        assertEquals(R.drawable.location_past, marker(0));
        assertEquals(R.drawable.location_past, marker(1));
        assertTrue(((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.location)).getDrawable()
                instanceof AnimationDrawable);
        assertEquals(R.drawable.location_start, marker(3));
        assertEquals(R.drawable.location_end, marker(4));
        // The map holds one marker per stop.
        assertEquals(5, map.getMarkers().size());

        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) controller.get().findViewById(R.id.sliding_layout);
        View fab = controller.get().findViewById(R.id.fab);
        // A back press on the collapsed panel expands it instead of finishing the activity, and
        // the floating button hides over later looper turns, hence the wait.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        controller.get().onBackPressed();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertFalse(controller.get().isFinishing());
        AppStart.idleUntil(() -> fab.getVisibility() == View.GONE);
        assertEquals(View.GONE, fab.getVisibility());
        // Tapping a stop row collapses the panel again. Waiting for scaleX to reach 1 lets the
        // button's show animation finish before its visibility is read.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AppStart.idleUntil(() -> fab.getScaleX() == 1f);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(View.VISIBLE, fab.getVisibility());

        ShadowActivity activity = shadowOf(controller.get());
        // Expected action of each overflow item in order: the first is the accessibility view
        // action and the second has none. After the loop, the second item's intent is checked to
        // target StopNextTripsActivity, and both carry row 1's stop id.
        String[] opened = {controller.get().getString(R.string.view_accessibility_action), null};
        Intent intent = null;
        for (int item = 0; item < 2; item++) {
            list.getChildAt(1).findViewById(R.id.overflow).performClick();
            // Idling the main looper shows the popup, so getLatestPopupWindow can find it.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, 0);
            intent = activity.getNextStartedActivity();
            assertEquals(opened[item], intent.getAction());
            assertEquals("200070", intent.getStringExtra("stopId"));
        }
        assertEquals(StopNextTripsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void stopTimesPast1440MeetTheMinutesAfterMidnight() throws Exception {
        open();
        // as T1.1039 (23:50) at 00:05: predicted on the day before's clock, 1440 minutes on
        long now = (System.currentTimeMillis() - TimeZoneUtil.getOffset("Australia/Sydney")) / 60000 % 1440;
        int[] past = {-15, -12, -10, -5, 6};
        for (int p = 0; p < STOPS.length; p++) {
            ContentValues v = new ContentValues();
            v.put("stop_identifier", STOPS[p]);
            // The test expects these values to be read on the next day's clock. E.g. now = 300
            // gives 1725, 1728, 1730, 1735 and 1746, which less 1440 are 285 to 306: four stops
            // fall before now and the fifth six minutes after.
            v.put("predicted_departure", now + 1440 + past[p]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(TripProvider.REALTIMES_URI, v);
        }
        // Notifying the trip URI triggers a reload. The wait ends once the fifth row no longer
        // reads "cancelled", i.e. the inserted rows are shown.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(TripProvider.TRIP_URI, null);
        AppStart.idleUntil(() -> !row(4).contains("cancelled"));
        // The four earlier stops are now past, and the fifth, six minutes on, carries the animated
        // marker.
        for (int p = 0; p < 4; p++) {
            assertEquals(R.drawable.location_past, marker(p));
        }
        assertTrue(((ImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.location)).getDrawable()
                instanceof AnimationDrawable);
    }

    @Test
    public void locationButtonCentresWithPermissionAndAsksWithout() throws Exception {
        open();
        // Without location permission, the button asks for ACCESS_FINE_LOCATION with request code
        // 11111, and the request is then answered as denied.
        controller.get().findViewById(R.id.fab).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(11111, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        controller.get().onRequestPermissionsResult(11111, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Location here = AppStart.firstFix(-33.87, 151.21);
        // Clearing map makes the second open() wait for the new activity's map instead of passing
        // on the old one.
        map = null;
        open();
        // The reopened screen has my-location on and the dot at the first fix, and a button press
        // then centres the camera on it.
        assertTrue(map.isMyLocationEnabled());
        assertEquals(-33.87, map.getMyLocation().getLatitude(), 1e-6);
        controller.get().findViewById(R.id.fab).performClick();
        assertEquals(-33.87, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(151.21, map.getCameraPosition().target.longitude, 1e-6);

        // fixes reach the map through the screen's source while shown, and none while paused
        AppStart.giveFix(here, -33.86);
        assertEquals(-33.86, map.getMyLocation().getLatitude(), 1e-6);
        controller.pause();
        AppStart.giveFix(here, -33.85);
        assertEquals(-33.86, map.getMyLocation().getLatitude(), 1e-6);
    }
}

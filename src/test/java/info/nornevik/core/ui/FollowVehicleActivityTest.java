/*
 * Opens FollowVehicleActivity for trip T1.1001 while a local PredictionServer serves one position
 * line from a temporary feed, then checks the map. The vehicle marker must stand at the reported
 * position alongside six other markers. It must move after the feed is rewritten. The user's
 * location must follow fixes only while the screen is resumed.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import co.weltevan.syd.ui.AppStart;

import info.nornevik.core.R;
import info.nornevik.realtime.server.PredictionServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FollowVehicleActivityTest {

    /**
     * Set by the map callback once the map fragment is ready.
     */
    private GoogleMap map;

    /**
     * The vehicle is told apart from the other markers by z-index 1; this returns null until it is
     * drawn.
     */
    private Marker vehicle() {
        for (Marker m : map.getMarkers()) {
            if (m.zIndex == 1) return m;
        }
        return null;
    }

    @Test
    public void showsVehicleAtItsPositionMovesItOnTheNextAndDrawsTheStops() throws Exception {
        AppStart.start();
        File feed = File.createTempFile("feed", ".csv");
        feed.deleteOnExit();
        // Vehicle T1.1001 at -33.8830, 151.2063, reported 20 seconds ago.
        Files.write(feed.toPath(), "position,T1.1001,T1 Waratah,-33.8830,151.2063,0,14.0,20\n".getBytes("UTF-8"));
        PredictionServer server = new PredictionServer(feed.toPath());
        server.start(8765);
        Location here = AppStart.firstFix(-33.87, 151.21);
        try {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), FollowVehicleActivity.class)
                    .putExtra("tripId", 1001).putExtra("stopSequence", 1).putExtra("type", 2)
                    .putExtra("route", "T1").putExtra("headsign", "Chatswood").putExtra("vehicle", "T1.1001");
            ActivityController<FollowVehicleActivity> controller = Robolectric.buildActivity(FollowVehicleActivity.class, i).setup();
            ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(m -> map = m);
            // Waits for the map, the vehicle and all seven markers, since they arrive
            // asynchronously.
            AppStart.idleUntil(() -> map != null && vehicle() != null && map.getMarkers().size() == 7);
            assertEquals(7, map.getMarkers().size());
            assertEquals(-33.8830, vehicle().getPosition().latitude, 1e-6);
            assertEquals(151.2063, vehicle().getPosition().longitude, 1e-6);

            // A new position further north, reported 5 seconds ago.
            Files.write(feed.toPath(), "position,T1.1001,T1 Waratah,-33.8700,151.2070,0,14.0,5\n".getBytes("UTF-8"));
            // Thirty seconds of looper time let any timed refresh the screen schedules fire. The
            // loop below keeps advancing one second at a time until the marker passes -33.8701.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            AppStart.idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return vehicle().getPosition().latitude > -33.8701;
            });
            assertEquals(-33.8700, vehicle().getPosition().latitude, 1e-6);
            assertEquals(151.2070, vehicle().getPosition().longitude, 1e-6);

            // the user's fixes reach the map through the screen's relay, and none while paused
            assertEquals(-33.87, map.getMyLocation().getLatitude(), 1e-6);
            AppStart.giveFix(here, -33.86);
            assertEquals(-33.86, map.getMyLocation().getLatitude(), 1e-6);
            controller.pause();
            AppStart.giveFix(here, -33.85);
            // After pause the -33.85 fix is not relayed, so the map keeps -33.86.
            assertEquals(-33.86, map.getMyLocation().getLatitude(), 1e-6);
        } finally {
            // Stopped even when an assertion fails, so the port is free for the next test.
            server.stop();
        }
    }
}

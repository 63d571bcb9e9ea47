/*
 * Runs the application's realtime update methods against a local PredictionServer that reads a
 * temporary CSV feed, then reads the results back through the content providers. Each test
 * registers the provider it needs and fills it with schedule rows built from the current time. It
 * then calls one of updateDepartures, updateNextTrips, updateTripStops or updateVehiclePosition
 * and checks both the returned count and the stored rows. All four tests share the feed written in
 * setUp. As the assertions show, each arrival line holds the stop, the trip identifier, minutes
 * from now, a status and an occupancy.
 */
package co.weltevan.syd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import co.weltevan.syd.lite.provider.SydDepartureProvider;
import co.weltevan.syd.lite.provider.SydNextTripProvider;
import co.weltevan.syd.lite.provider.SydTripProvider;
import co.weltevan.syd.lite.provider.SydVehicleProvider;

import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.NextTripProvider;
import info.nornevik.core.provider.TripProvider;
import info.nornevik.core.provider.VehicleProvider;
import info.nornevik.core.util.DateUtil;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TimeZoneUtil;
import info.nornevik.core.util.TripDep;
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

@RunWith(RobolectricTestRunner.class)
public class SydApplicationBaseTest {

    /**
     * Zone used for today's midnight and for formatting the vehicle's reported time.
     */
    private static final String TZ = "Australia/Sydney";
    /**
     * Authority prefix; each provider is registered under it plus its own suffix.
     */
    private static final String P = "co.weltevan.syd.lite.provider.";

    private PredictionServer server;
    private SydApplicationBase app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        File feed = File.createTempFile("feed", ".csv");
        feed.deleteOnExit();
        // Stop 200070 gets T1.1001 in 3 minutes with occupancy 2, and T1.1002 with status 103,
        // which the departures test expects to read CANCELLED. Stop 200060 gets one trip 10
        // minutes ahead, one 60 minutes back and one 600 minutes back. The position line is the
        // only vehicle and is 20 seconds old, going by the timestamp check.
        Files.write(feed.toPath(), ("# test feed\n"
            + "arrival,200070,T1.1001,3,0,2\n"
            + "arrival,2000322,T1.1001,1,0,2\n"
            + "arrival,200070,T1.1002,18,103,0\n"
            + "arrival,200060,T1.1003,10,0,1\n"
            + "arrival,200060,T1.1002,-60,0,0\n"
            + "arrival,200060,B333.3001,-600,0,0\n"
            + "position,T1.1001,T1 Waratah,-33.8830,151.2063,90,14.0,20\n").getBytes("UTF-8"));
        server = new PredictionServer(feed.toPath());
        // Every test binds this same port, so tearDown must stop the server before the next setUp
        // runs.
        server.start(8765);
        app = (SydApplicationBase) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs a query and fails the test if no row matches, returning the cursor already on its first
     * row so callers can read columns at once.
     */
    private Cursor one(Uri uri, String[] projection, String selection, String... args) {
        Cursor c = resolver.query(uri, projection, selection, args, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * A departure at stop 200070 toward Emu Plains, given in minutes after the midnight passed to
     * insertTrips; with that midnight, 605 means 10:05.
     */
    private static TripDep dep(String tripIdentifier, int minutes) {
        TripDep t = new TripDep();
        t.tripIdentifier = tripIdentifier;
        t.stopId = "200070";
        t.departure = minutes;
        t.headsign = "Emu Plains";
        return t;
    }

    /**
     * Three trips are scheduled 5, 20 and 30 minutes from now, and the feed predicts the first
     * two. So updateDepartures reports 2 for stop 200070 and 0 for a stop that has no feed lines.
     */
    @Test
    public void updateDeparturesStoresPredictionsAppliedToDepartures() {
        DepartureProvider provider = Robolectric.setupContentProvider(SydDepartureProvider.class, P + "departures");
        long midnight = DateUtil.getMidnight(TZ);
        // Minutes since local midnight; adding 5 to this gives a departure five minutes from now.
        int minute = (int) ((System.currentTimeMillis() - midnight) / 60000);
        provider.insertTrips(new TripDep[]{dep("T1.1001", minute + 5), dep("T1.1002", minute + 20),
            dep("T9.9999", minute + 30)}, midnight, 0);

        assertEquals(2, app.updateDepartures("200070"));
        assertEquals(0, app.updateDepartures("999999"));

        long predicted = one(DepartureProvider.REALTIMES_URI, new String[]{"predicted_departure"},
            "trip_identifier=?", "T1.1001").getLong(0);
        // The feed said 3 minutes, so the stored prediction is about now plus 180000 ms; two
        // minutes of slack allows for the time between writing and reading.
        assertTrue(Math.abs(predicted - (System.currentTimeMillis() + 180000)) < 120000);
        String[] projection = {"departure", "scheduled_departure", "predicted", "vehicle_id", "status", "occupancy"};
        Cursor c = one(DepartureProvider.DEPARTURES_URI, projection, "trip_identifier=?", "T1.1001");
        // A predicted row shows the prediction as its departure, while scheduled_departure keeps
        // the timetable time, midnight + (minute + 5) * 60000.
        assertEquals(predicted, c.getLong(0));
        assertEquals(midnight + (minute + 5) * 60000L, c.getLong(1));
        assertEquals(1, c.getInt(2));
        // vehicle_id is filled with the trip identifier carried by the prediction.
        assertEquals("T1.1001", c.getString(3));
        assertEquals(2, c.getInt(5));
        assertEquals("CANCELLED", one(DepartureProvider.DEPARTURES_URI, projection, "trip_identifier=?",
            "T1.1002").getString(4));
        // T9.9999 has no feed line, so its departure stays equal to its schedule, predicted is 0
        // and no vehicle is set.
        c = one(DepartureProvider.DEPARTURES_URI, projection, "trip_identifier=?", "T9.9999");
        assertEquals(c.getLong(1), c.getLong(0));
        assertEquals(0, c.getInt(2));
        assertNull(c.getString(3));
    }

    /**
     * Stop 200060 has three feed lines but only two are stored. T1.1003, ten minutes ahead, and
     * T1.1002, an hour back, are kept; B333.3001, ten hours back, is not.
     */
    @Test
    public void updateNextTripsKeepsPredictionsOfTheLastEightHoursOn() {
        Robolectric.setupContentProvider(SydNextTripProvider.class, P + "nexttrip");

        assertEquals(2, app.updateNextTrips("200060"));
        assertEquals(0, app.updateNextTrips("999999"));

        // Sorting by identifier gives the two rows a fixed order.
        Cursor c = resolver.query(NextTripProvider.REALTIMES_URI, new String[]{"trip_identifier", "status"},
            null, null, "trip_identifier");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("T1.1002", c.getString(0));
        c.moveToNext();
        assertEquals("T1.1003", c.getString(0));
        assertEquals(0, c.getInt(1));
    }

    @Test
    public void updateTripStopsAppliesPredictedMinutesToTheStops() {
        TripProvider provider = Robolectric.setupContentProvider(SydTripProvider.class, P + "trip");
        long offset = TimeZoneUtil.getOffset(TZ);
        // Minute of the day taken from the zone offset, the unit the trip stops use; the three
        // stops are then scheduled at minute, minute + 4 and minute + 8.
        int minute = (int) ((System.currentTimeMillis() - offset) / 60000 % 1440);
        Stop[] stops = new Stop[3];
        String[] ids = {"2000322", "200070", "2000110"};
        for (int i = 0; i < 3; i++) {
            stops[i] = new Stop();
            stops[i].stopId = ids[i];
            stops[i].sequence = i + 1;
            stops[i].departure = minute + 4 * i;
        }
        provider.insertStops(stops);

        // T1.1001 has feed lines at 2000322 (1 minute) and 200070 (3 minutes), so two of the three
        // stops get a prediction; an unknown trip gives 0.
        assertEquals(2, app.updateTripStops("T1.1001"));
        assertEquals(0, app.updateTripStops("T0.0000"));

        // TripActivity's projection, sorted by sequence
        Cursor c = resolver.query(TripProvider.TRIP_URI, new String[]{"_id", "stop_id", "stop_identifier",
            "stop_name", "stop_identifier", "stop_lat", "stop_lon", "departure", "scheduled_departure", "status",
            "sequence", "boarding", "predicted", "res1"}, null, null, "sequence");
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(12));
        // The first stop now departs about one minute from now; the ±1 absorbs a minute turning
        // between computing minute and running the update.
        assertTrue(Math.abs(c.getInt(7) - (minute + 1)) <= 1);
        c.moveToNext();
        // Index 4 is the second stop_identifier in the projection, and here it reads the stop id
        // 200070.
        assertEquals("200070", c.getString(4));
        assertTrue(Math.abs(c.getInt(7) - (minute + 3)) <= 1);
        // The second stop keeps its schedule of minute + 4 beside the predicted minute + 3.
        assertEquals(minute + 4, c.getInt(8));
        c.moveToNext();
        // Stop 2000110 has no feed line, so its departure equals its schedule and predicted is 0.
        assertEquals(0, c.getInt(12));
        assertEquals(c.getInt(8), c.getInt(7));
    }

    /**
     * Only T1.1001 has a position line, so it alone yields a vehicle row.
     */
    @Test
    public void updateVehiclePositionStoresTheReportedPosition() {
        Robolectric.setupContentProvider(SydVehicleProvider.class, P + "vehicles");

        assertEquals(1, app.updateVehiclePosition("T1.1001"));
        assertEquals(0, app.updateVehiclePosition("T0.0000"));

        // FollowVehicleActivity's projection
        Cursor c = resolver.query(VehicleProvider.VEHICLES_URI, new String[]{"_id", "vehicle_id", "heading",
            "lat", "lon", "route", "destination", "delayed", "next_stop_id", "reported"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("T1.1001", c.getString(1));
        // The heading comes from the sixth field of the position line.
        assertEquals(90f, c.getFloat(2), 0);
        assertEquals(-33.8830, c.getDouble(3), 1e-9);
        assertEquals(151.2063, c.getDouble(4), 1e-9);
        Cursor t = resolver.query(VehicleProvider.VEHICLES_URI, new String[]{"timestamp"}, null, null, null);
        t.moveToFirst();
        // timestamp is in seconds, and the feed's last field, 20, puts it 20 seconds before now;
        // five seconds of slack are allowed.
        assertEquals(System.currentTimeMillis() / 1000 - 20, t.getLong(0), 5);
        // reported is that timestamp formatted as a local time in the zone, in 12 or 24 hour form
        // as the device is set.
        assertEquals(DateUtil.formatTime(t.getLong(0) * 1000, TZ,
            android.text.format.DateFormat.is24HourFormat(app)), c.getString(9));

        // purgeCache, called on a second instance set up under the same authority, empties what
        // the resolver sees.
        Robolectric.setupContentProvider(SydVehicleProvider.class, P + "vehicles").purgeCache();
        assertFalse(resolver.query(VehicleProvider.VEHICLES_URI, null, null, null, null).moveToFirst());
    }
}

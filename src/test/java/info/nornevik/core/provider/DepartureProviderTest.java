/*
 * Exercises DepartureProvider, as registered by SydDepartureProvider, by inserting TripDep arrays
 * for one fixed midnight and reading DEPARTURES_URI back through the resolver. One test covers how
 * the day offset of insertTrips replaces or extends the stored list. Another covers which inserts
 * raise change notifications under each setting of setNotifyFlags. The last covers how applyAlerts
 * copies matching service alerts onto departure rows.
 */
package info.nornevik.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import co.weltevan.syd.lite.provider.SydDepartureProvider;
import co.weltevan.syd.lite.provider.SydServiceAlertProvider;

import info.nornevik.core.util.TripDep;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DepartureProviderTest {

    /**
     * Fixed midnight in epoch milliseconds; every departure is read back as minutes after it.
     */
    private static final long MIDNIGHT = 1781272800000L;

    private DepartureProvider provider;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(SydDepartureProvider.class,
            "co.weltevan.syd.lite.provider.departures");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * All trips are at stop 200070, departing 600, 601 and so on minutes after the midnight given
     * to insertTrips.
     */
    private static TripDep[] trips(String... identifiers) {
        TripDep[] trips = new TripDep[identifiers.length];
        for (int i = 0; i < trips.length; i++) {
            trips[i] = new TripDep();
            trips[i].tripIdentifier = identifiers[i];
            trips[i].stopId = "200070";
            trips[i].departure = 600 + i;
        }
        return trips;
    }

    /**
     * Renders each row as identifier@minutes after MIDNIGHT, so a trip at 600 on offset 1 reads
     * 600 + 1440 = 2040.
     */
    private List<String> departures() {
        List<String> list = new ArrayList<>();
        Cursor c = resolver.query(DepartureProvider.DEPARTURES_URI,
            new String[]{"trip_identifier", "departure"}, null, null, null);
        while (c.moveToNext()) {
            list.add(c.getString(0) + "@" + (c.getLong(1) - MIDNIGHT) / 60000);
        }
        return list;
    }

    @Test
    public void insertTripsReplacesOnOffsetZeroAndAddsLaterDays() {
        // Offset 0 stores today's list; offset 1 adds the next day's trips, shifted by one day.
        provider.insertTrips(trips("A.1", "A.2"), MIDNIGHT, 0);
        provider.insertTrips(trips("B.1"), MIDNIGHT, 1);
        assertEquals("[A.1@600, A.2@601, B.1@2040]", departures().toString());

        // A new offset 0 list drops every earlier row, the added day included.
        provider.insertTrips(trips("C.1"), MIDNIGHT, 0);
        assertEquals("[C.1@600]", departures().toString());
    }

    @Test
    public void notifyFlagsGovernFullAndIncrementalChanges() {
        final List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is false, so only changes reported on DEPARTURES_URI itself are
        // counted.
        resolver.registerContentObserver(DepartureProvider.DEPARTURES_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        // With (false, true), an added day stays silent until a full offset 0 list has been
        // stored; after that, both kinds of insert notify once each.
        provider.setNotifyFlags(false, true);
        provider.insertTrips(trips("A.1"), MIDNIGHT, 1);
        // Idling the main looper delivers any pending notification before the count is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, changes.size());
        provider.insertTrips(trips("A.1"), MIDNIGHT, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, changes.size());
        // the replaced list notified, added days notify again
        provider.insertTrips(trips("A.1"), MIDNIGHT, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, changes.size());

        // With (true, false), replacing the offset 0 list stays silent while a later day still
        // notifies.
        provider.setNotifyFlags(true, false);
        provider.insertTrips(trips("A.1"), MIDNIGHT, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, changes.size());
        provider.insertTrips(trips("A.2"), MIDNIGHT, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, changes.size());
    }

    @Test
    public void appliedAlertShowsItsHeaderOnItsTrip() {
        Robolectric.setupContentProvider(SydServiceAlertProvider.class, "co.weltevan.syd.lite.provider.alerts");
        provider.insertTrips(trips("T1.1001", "T1.1002"), MIDNIGHT, 0);
        long now = System.currentTimeMillis() / 1000;
        // h1 has no window (start and end are 0), h2 ended long ago, and h3 spans now ± 60
        // seconds; h2 and h3 are marked cancelled.
        Object[][] alerts = {{"h1", "T1.1002", "Lift out of order", 0, 0, 0}, {"h2", "T1.1001", "Expired", 1, 1, 2},
            {"h3", "T1.1002", "Trip cancelled", 1, now - 60, now + 60}};
        for (Object[] a : alerts) {
            ContentValues v = new ContentValues();
            v.put("hash", (String) a[0]);
            v.put("route_id", "T1");
            v.put("trip_id", (String) a[1]);
            v.put("header", (String) a[2]);
            v.put("cancelled", (Integer) a[3]);
            // start and end hold Integer or Long values here, so they are read through Number.
            v.put("start", ((Number) a[4]).longValue());
            v.put("end", ((Number) a[5]).longValue());
            resolver.insert(ServiceAlertProvider.ALERTS_URI, v);
        }
        // StopNextTripsFragment's alerts query, applied through the client the way it does
        String selection = "((start=0 AND end=0) OR (start <= " + now + " AND end >= " + now + ") AND trip_id!='')";
        // In SQL, AND binds tighter than OR, so the trip_id test applies only to the timed branch.
        // h1 and h3 pass; h2's end of 2 lies before now, so it does not.
        Cursor c = resolver.query(ServiceAlertProvider.ALERTS_URI,
            new String[]{"_id", "hash", "route_id", "trip_id", "header", "cancelled"}, selection, null, null);
        assertEquals(2, c.getCount());
        ((DepartureProvider) resolver.acquireContentProviderClient(DepartureProvider.DEPALERT_URI)
            .getLocalContentProvider()).applyAlerts(c);

        // T1.1002 matches both h1 and h3. Its row takes h1's hash and header yet has cancelled 1,
        // which only h3 carries. T1.1001's only alert, h2, was filtered out, so that row gets no
        // header.
        c = resolver.query(DepartureProvider.DEPARTURES_URI, new String[]{"trip_identifier", "hash", "header",
            "cancelled"}, null, null, null);
        c.moveToFirst();
        assertNull(c.getString(2));
        assertEquals(0, c.getInt(3));
        c.moveToNext();
        assertEquals("T1.1002", c.getString(0));
        assertEquals("h1", c.getString(1));
        assertEquals("Lift out of order", c.getString(2));
        assertEquals(1, c.getInt(3));
    }
}

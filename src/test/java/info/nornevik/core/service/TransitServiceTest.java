/*
 * Talks to TransitService through a Messenger wrapping its binder, sending requests by message
 * code and reading each reply's obj. Code 5 asks for a stop's departures on a day, 11 for one
 * trip's stops and 25 for the rows of given stops. Replies come back on the main looper, so ask
 * drives that looper until one arrives. The expected counts, trip ids and minutes come from the
 * timetable data the service answers from.
 */
package info.nornevik.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import info.nornevik.core.util.DateUtil;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TripDep;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitServiceTest {

    private Messenger service;

    @Before
    public void bind() {
        // setupService creates the service, and its binder becomes the Messenger that requests are
        // sent to.
        service = new Messenger(Robolectric.setupService(TransitService.class).onBind(null));
    }

    /**
     * Sends msg with a reply Messenger, then waits up to about 10 seconds (1000 rounds of 10 ms)
     * for the answer; it returns null if none comes.
     */
    private Message ask(Message msg) throws InterruptedException {
        final Message[] reply = new Message[1];
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The looper recycles a message once it has been handled, so a copy is kept.
                reply[0] = Message.obtain(m);
            }
        });
        try {
            service.send(msg);
        } catch (android.os.RemoteException e) {
            // A failed send fails the test at once instead of waiting out the loop.
            throw new AssertionError(e);
        }
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            // Sleeping gives the service time to answer, and idling then runs the reply handler
            // queued on the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    /** Request 5 as StopNextTripsFragment.requestTrips builds it, for the day yyyy-mm-dd. */
    private TripDep[] departures(String stopId, int routeId, int y, int m, int d, int offset,
                                 boolean earlier, long midnight) throws InterruptedException {
        Calendar day = Calendar.getInstance();
        // Calendar months count from 0.
        day.set(y, m - 1, d);
        Calendar dayBefore = (Calendar) day.clone();
        // The day before is sent too; the tests below find its trips past midnight in the answer.
        dayBefore.add(Calendar.DATE, -1);
        Bundle b = new Bundle();
        b.putString("stopId", stopId);
        b.putInt("routeId", routeId);
        b.putInt("day", DateUtil.toDayNumber(day));
        b.putInt("dayBefore", DateUtil.toDayNumber(dayBefore));
        b.putByte("dayOfWeek", DateUtil.getDayOfWeek(day));
        b.putByte("dayBeforeOfWeek", DateUtil.getDayOfWeek(dayBefore));
        b.putInt("offset", offset);
        b.putBoolean("earlier", earlier);
        b.putLong("midnight", midnight);
        Message msg = Message.obtain(null, 5);
        msg.setData(b);
        Message reply = ask(msg);
        assertEquals(5, reply.what);
        // arg2 echoes the requested offset, so a reply can be matched to its page.
        assertEquals(offset, reply.arg2);
        return (TripDep[]) reply.obj;
    }

    @Test
    public void answersDeparturesTripStopsAndStopRows() throws Exception {
        // Friday 18 December 2026 at Central platform 22: T1 both ways and T2, from Thursday's 00:20 on
        TripDep[] trips = departures("2000322", 0, 2026, 12, 18, 0, true, 0);
        // Earlier is true with midnight 0, so the whole day is answered, 103 trips starting at
        // minute 20; terminus is 0 on the first trip and 1 on the next.
        assertEquals(103, trips.length);
        TripDep first = trips[0];
        assertEquals(1040, first.tripId);
        assertEquals(20, first.departure);
        assertEquals("T1.1040", first.tripIdentifier);
        assertEquals("T1", first.routeShortName);
        assertEquals(2, first.routeType);
        assertEquals("Chatswood", first.headsign);
        assertEquals("2000322", first.stopId);
        // res1 holds the station name and the platform on two lines.
        assertEquals("Central Station\nPlatform 22", first.res1);
        assertEquals(0, first.terminus);
        assertEquals(1, trips[1].terminus);

        // route filter: T2 only, limited stops, not wheelchair accessible
        TripDep[] t2 = departures("2000322", 2, 2026, 12, 18, 0, true, 0);
        // routeId 2 keeps only T2 trips, 18 of them.
        assertEquals(18, t2.length);
        for (TripDep t : t2) {
            assertEquals("T2", t.routeShortName);
            assertEquals(0x4, t.direction);
            assertEquals(0, t.wheelchair);
        }

        // the trip past midnight, stop by stop
        Message msg = Message.obtain(null, 11, 1041, 0);
        // arg1 carries the trip id, here 1041.
        Message reply = ask(msg);
        assertEquals(11, reply.what);
        Stop[] stops = (Stop[]) reply.obj;
        assertEquals(5, stops.length);
        assertEquals("2000322", stops[0].stopId);
        assertEquals(-33882480, stops[0].lat);
        // Minutes above 1440 continue the service day past midnight, so 1490 is 00:50 the next
        // morning and 1511 is 01:11.
        assertEquals(1490, stops[0].departure);
        assertEquals("Chatswood Station", stops[4].name);
        assertEquals(4, stops[4].sequence);
        assertEquals(1511, stops[4].departure);
        // boarding is 1 at the fourth stop and 0 at the last one.
        assertEquals(1, stops[3].boarding);
        assertEquals(0, stops[4].boarding);

        Bundle b = new Bundle();
        b.putStringArray("stopIds", new String[] { "2000322", "200057" });
        msg = Message.obtain(null, 25);
        msg.setData(b);
        reply = ask(msg);
        Cursor c = (Cursor) reply.obj;
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Column 5 is the stop name and column 6 its parent station, which is null for the street
        // stop.
        assertEquals("Central Station Platform 22", c.getString(5));
        assertEquals("200060", c.getString(6));
        c.moveToNext();
        assertEquals("Park St near George St", c.getString(5));
        assertNull(c.getString(6));

        // The timetable's end date is expected in preferences under expiry.
        assertEquals("2027-06-30", RuntimeEnvironment.getApplication()
                .getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE).getString("expiry", ""));
    }

    @Test
    public void departureRules() throws Exception {
        // first page of today: from the current minute (here 10:00) on
        long midnight = System.currentTimeMillis() - 600 * 60000L;
        // Midnight is set 600 minutes back, so the current minute is 600 (10:00). The first page
        // starts at 608 and leaves out the 30 earlier departures, giving 103 - 30 = 73.
        TripDep[] now = departures("2000322", 0, 2026, 12, 18, 0, false, midnight);
        assertEquals(608, now[0].departure);
        assertEquals(103 - 30, now.length);
        // a later day is whole, from its midnight; the day before's trips after midnight are on the page before
        assertEquals(290, departures("2000322", 0, 2026, 12, 18, 1, false, midnight)[0].departure);

        // the parent station gives its platform's departures
        TripDep[] parent = departures("200060", 0, 2026, 12, 18, 0, true, 0);
        // The parent station answers with its platform's trips: the same 103, carrying the
        // platform's stop id.
        assertEquals(103, parent.length);
        assertEquals("2000322", parent[0].stopId);

        // Monday: the weekday service, and Sunday's last weekend train at 00:30
        TripDep[] monday = departures("2000322", 1, 2026, 12, 21, 0, true, 0);
        // Trip 3020 at minute 30 heads the Monday list for route 1.
        assertEquals(3020, monday[0].tripId);
        assertEquals(30, monday[0].departure);
        assertEquals(41 + 40 + 1, monday.length);

        // past the calendar's end only the day before's trips after midnight are left
        TripDep[] expired = departures("2000322", 0, 2027, 7, 1, 0, true, 0);
        // Four trips remain, the last at minute 51.
        assertEquals(4, expired.length);
        assertEquals(51, expired[3].departure);

        // a stop the timetable lacks
        assertEquals(0, departures("999", 0, 2026, 12, 18, 0, true, 0).length);
    }
}

/*
 * Drives StopNextTripsActivity against a local PredictionServer whose feed file each test
 * rewrites, reading the screen through the cursor behind its list adapter. Predictions are built
 * from the rows' own schedules, so a test can set delays relative to whichever row is next. A
 * pause and resume, a broadcast or an alert insert then makes the screen show the change, and
 * idleUntil waits for it. The tests cover countdown and offset texts, alerts, the footer's next
 * day, the header's earlier trips, the route filter, the tap options and frequency-based rows.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.text.TextUtils;

import co.weltevan.syd.ui.AppStart;

import info.nornevik.core.R;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.util.DateUtil;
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
public class StopNextTripsActivityTest {

    private static final String TZ = "Australia/Sydney";
    private PredictionServer server;
    /**
     * Rewritten by each test to change what the server predicts.
     */
    private File feed;
    private ActivityController<StopNextTripsActivity> controller;
    /**
     * The trips list has one header row and one footer row, so list position p + 1 is cursor
     * position p.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppStart.start();
        // The feed starts empty, so no row has a prediction until a test writes one.
        feed = File.createTempFile("feed", ".csv");
        feed.deleteOnExit();
        server = new PredictionServer(feed.toPath());
        server.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Launches the screen for a stop and an optional route filter. It waits for loading to finish
     * and then for rows, or for none at the unknown stop 999999. Calling it again replaces
     * controller and list.
     */
    private void open(String stopId, int routeId) throws Exception {
        AppStart.clearOfMinuteTurn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StopNextTripsActivity.class)
                .putExtra("stopId", stopId).putExtra("stopName", "Town Hall Station").putExtra("routeId", routeId);
        controller = Robolectric.buildActivity(StopNextTripsActivity.class, i).setup();
        list = (ListView) controller.get().findViewById(R.id.trips);
        View progress = controller.get().findViewById(R.id.progress);
        AppStart.idleUntil(() -> progress.getVisibility() == View.GONE && cursor() != null);
        AppStart.idleUntil(() -> stopId.equals("999999") ? rows() == 0 : rows() > 0);
    }

    private Cursor cursor() {
        // Unwraps the header and footer wrapper to reach the CursorAdapter's cursor.
        return ((android.support.v4.widget.CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
    }

    private int rows() {
        return cursor() == null ? 0 : cursor().getCount();
    }

    /** The row view of cursor position p, bound as the list binds it. */
    private View row(int p) {
        // Passes no view to reuse, so each call binds a fresh row.
        return list.getAdapter().getView(p + 1, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Cursor position of the first departure at least min minutes from now. */
    private int firstAfter(int min) {
        // Column 2 is the departure the row counts down to. Rows are compared in whole minutes,
        // and the method throws when none is min or more ahead.
        Cursor c = cursor();
        long now = System.currentTimeMillis() / 60000;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (c.getLong(2) / 60000 - now >= min) return c.getPosition();
        }
        throw new AssertionError("no departure " + min + " min ahead");
    }

    /** Feed line predicting the departure at p to leave delta minutes off its schedule. */
    private String predict(int p, int delta, int status, int occupancy) {
        // Column 3 is the scheduled time, 12 the stop id and 14 the trip identifier. For example,
        // a row scheduled 14 minutes ahead with delta 3 gives 17 minutes, which the screen shows
        // as 3 mins late.
        Cursor c = cursor();
        c.moveToPosition(p);
        long min = c.getLong(3) / 60000 - System.currentTimeMillis() / 60000 + delta;
        return "arrival," + c.getString(12) + "," + c.getString(14) + "," + min + "," + status + "," + occupancy + "\n";
    }

    /** Taps the footer and waits for the next day's departures to join the list. */
    private void tapFooter() throws Exception {
        // The footer sits after the header and every row, at list position rows() + 1.
        int before = rows();
        list.getAdapter().getView(rows() + 1, null, list).performClick();
        AppStart.idleUntil(() -> rows() > before);
        assertTrue(rows() > before);
    }

    private String identifier(int p) {
        // Moves the shared cursor, so callers must not rely on its position afterwards.
        cursor().moveToPosition(p);
        return cursor().getString(14);
    }

    @Test
    public void listsDeparturesFromNowWithCountdownsThenRealtimeAndAlerts() throws Exception {
        open("200070", 0);
        assertEquals("Town Hall Station", ((android.support.v7.widget.Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle());
        // The list selects the first departure not yet gone, one position past its cursor position
        // because of the header.
        int next = firstAfter(0);
        assertEquals(next + 1, list.getSelectedItemPosition());
        boolean is24 = android.text.format.DateFormat.is24HourFormat(controller.get());
        long now = System.currentTimeMillis() / 60000;
        Cursor c = cursor();
        for (int p = 0; p < rows(); p++) {
            c.moveToPosition(p);
            View v = row(p);
            long diff = c.getLong(2) / 60000 - now;
            // For each row, a departure more than a day ahead shows its date and 0 shows Now. Up
            // to 99 minutes either way the minutes are shown; beyond that, hours rounded half up,
            // so 130 minutes shows 2 and 150 shows 3.
            String expected = diff > 1440 ? DateUtil.formatDate(c.getLong(2), TZ) : diff == 0 ? "Now"
                    : Math.abs(diff) <= 99 ? String.valueOf(diff)
                    : String.valueOf(diff % 60 < 30 ? diff / 60 : diff / 60 + 1);
            assertEquals(expected, text(v, R.id.countdown));
            assertEquals(c.getString(5), text(v, R.id.route));
            assertEquals(c.getString(4), text(v, R.id.headsign));
            assertEquals(DateUtil.formatTime(c.getLong(3), TZ, is24), text(v, R.id.time));
            assertEquals("Train", v.findViewById(R.id.type).getContentDescription());
            // Without a prediction, rows still to come read Scheduled and past ones read nothing.
            assertEquals(diff >= 0 ? "Scheduled" : "", text(v, R.id.offset));
        }
        c.moveToPosition(firstAfter(2));
        long ahead = c.getLong(2) / 60000 - now;
        // The unit under the countdown is empty past a day, hrs beyond 99 minutes, and mins
        // otherwise.
        assertEquals(ahead > 1440 ? "" : ahead > 99 ? "hrs" : "mins", text(row(c.getPosition()), R.id.ago));

        // Takes four consecutive rows from the first one at least a minute ahead, so three more
        // rows must follow it. They become 3 late with occupancy 2, 1 early with occupancy 1, on
        // time with occupancy 0, and status 103 for cancelled.
        int late = firstAfter(1), early = late + 1, onTime = late + 2, cancelled = late + 3;
        Files.write(feed.toPath(), (predict(late, 3, 0, 2) + predict(early, -1, 0, 1)
                + predict(onTime, 0, 0, 0) + predict(cancelled, 0, 103, 0)).getBytes("UTF-8"));
        // An alert on the on-time trip, with no route or time window.
        ContentValues alert = new ContentValues();
        alert.put("hash", "a1");
        alert.put("trip_id", identifier(onTime));
        alert.put("header", "Lift out of service");
        controller.get().getContentResolver().insert(ServiceAlertProvider.ALERTS_URI, alert);
        // Pause and resume make the screen fetch predictions again; the wait also needs the
        // alert's header to reach the cursor.
        controller.pause().resume();
        AppStart.idleUntil(() -> text(row(late), R.id.offset).equals("3 mins late")
                && !TextUtils.isEmpty(cursorHeader(onTime)));

        View v = row(late);
        assertEquals("3 mins late", text(v, R.id.offset));
        assertEquals(View.VISIBLE, v.findViewById(R.id.realtime_icon).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.occupancy).getVisibility());
        assertEquals("1 min early", text(row(early), R.id.offset));
        v = row(onTime);
        assertEquals("on time", text(v, R.id.offset));
        // Occupancy 0 hides the occupancy view.
        assertEquals(View.GONE, v.findViewById(R.id.occupancy).getVisibility());
        // With an alert, the headsign gives way to the status flipper, whose second child carries
        // the header.
        assertEquals(View.GONE, v.findViewById(R.id.headsign).getVisibility());
        android.view.ViewGroup flipper = (android.view.ViewGroup) v.findViewById(R.id.status_flipper);
        assertEquals(View.VISIBLE, flipper.getVisibility());
        assertEquals("Lift out of service", text(flipper.getChildAt(1), R.id.view_flipper_text));
        // Binding again into the same view keeps the flipper at two children, so reuse does not
        // add the alert twice.
        list.getAdapter().getView(onTime + 1, v, list);
        assertEquals(2, flipper.getChildCount());
        v = row(cancelled);
        assertEquals("CANCELLED", text(v, R.id.offset));
        // A cancelled departure shows -- instead of a countdown.
        assertEquals("--", text(v, R.id.countdown));
        assertEquals(View.VISIBLE, v.findViewById(R.id.trip_warning).getVisibility());

        // the last alert withdrawn: its trip shows none
        controller.get().getContentResolver().delete(ServiceAlertProvider.ALERTS_URI, "hash=?", new String[]{"a1"});
        // The header clears without any pause or resume.
        AppStart.idleUntil(() -> TextUtils.isEmpty(cursorHeader(onTime)));
        assertEquals(View.VISIBLE, row(onTime).findViewById(R.id.headsign).getVisibility());
    }

    @Test
    public void footerAddsNextDayHeaderEarlierTripsAndEmptyStop() throws Exception {
        // Stop 2000110; its first departure time is kept to compare with the earlier page.
        open("2000110", 0);
        cursor().moveToFirst();
        long first = cursor().getLong(2);
        tapFooter();
        // each departure once, tonight's ferry after midnight among them
        java.util.Set<String> departures = new java.util.HashSet<>();
        Cursor c = cursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            departures.add(c.getString(14) + "@" + c.getLong(3));
        }
        // Every identifier@scheduled pair is distinct, so adding the next day repeats no row.
        assertEquals(rows(), departures.size());
        // F1.6038 sits exactly at tomorrow's midnight.
        assertTrue(departures.contains("F1.6038@" + (DateUtil.getMidnight(TZ) + 86400000L)));
        c.moveToLast();
        long diff = c.getLong(2) / 60000 - System.currentTimeMillis() / 60000;
        // The last row is more than 1440 minutes ahead, so its countdown shows a date.
        assertTrue(diff > 1440);
        assertEquals(DateUtil.formatDate(c.getLong(2), TZ), text(row(rows() - 1), R.id.countdown));

        // Position 0 is the header; clicking it hides its earlier_trips view and loads departures
        // before the first one.
        View header = list.getAdapter().getView(0, null, list);
        header.performClick();
        assertEquals(View.GONE, header.findViewById(R.id.earlier_trips).getVisibility());
        AppStart.idleUntil(() -> cursor().moveToFirst() && cursor().getLong(2) < first);
        assertTrue(cursor().getLong(2) < first);

        // At a stop with no departures, only the header and footer remain.
        open("999999", 0);
        assertEquals(0, rows());
        assertEquals(2, list.getCount());
    }

    @Test
    public void routeFilterThenShowAllRoutes() throws Exception {
        // routeId 2 limits the rows to T2.
        open("200070", 2);
        Cursor c = cursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            assertEquals("T2", c.getString(5));
        }
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        // Show all routes is offered only while the list is filtered.
        assertTrue(menu.findItem(R.id.item_show_all_routes).isVisible());
        int filtered = rows();
        // Dropping the filter reloads with more rows, T1 among them, and hides the item.
        menu.performIdentifierAction(R.id.item_show_all_routes, 0);
        AppStart.idleUntil(() -> rows() > filtered);
        boolean t1 = false;
        for (c = cursor(), c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            t1 |= c.getString(5).equals("T1");
        }
        assertTrue(t1);
        assertFalse(menu.findItem(R.id.item_show_all_routes).isVisible());

        // then the footer's next day and a new alert show
        tapFooter();
        // After the next day is added, an alert for row 0 still reaches the list with no pause or
        // resume.
        ContentValues alert = new ContentValues();
        alert.put("hash", "a2");
        alert.put("trip_id", identifier(0));
        alert.put("header", "Track work");
        controller.get().getContentResolver().insert(ServiceAlertProvider.ALERTS_URI, alert);
        AppStart.idleUntil(() -> "Track work".equals(cursorHeader(0)));
        assertEquals("Track work", cursorHeader(0));
    }

    @Test
    public void predictionsFetchedAtAnotherStopDoNotShow() throws Exception {
        // Parent station 200060: its rows carry platform stop ids, and predict copies those into
        // the feed lines.
        open("200060", 0);
        int p = firstAfter(1);
        StringBuilder lines = new StringBuilder();
        // Up to six rows from p, all 2 minutes late; Math.min stops at the end of the list.
        for (int q = p; q < Math.min(p + 6, rows()); q++) {
            lines.append(predict(q, 2, 0, 0));
        }
        Files.write(feed.toPath(), lines.toString().getBytes("UTF-8"));
        controller.pause().resume();
        AppStart.idleUntil(() -> text(row(p), R.id.offset).equals("2 mins late"));
        assertEquals("2 mins late", text(row(p), R.id.offset));

        // Empty feed, then a different stop. Waiting for 200070 in column 12 makes sure the new
        // cursor is read, and none of its rows may show the realtime icon.
        Files.write(feed.toPath(), new byte[0]);
        open("200070", 0);
        AppStart.idleUntil(() -> cursor().moveToFirst() && cursor().getString(12).equals("200070"));
        for (int q = 0; q < rows(); q++) {
            assertEquals(View.INVISIBLE, row(q).findViewById(R.id.realtime_icon).getVisibility());
        }
    }

    @Test
    public void tapOpensOptionsForRealtimeDepartureElseTrip() throws Exception {
        open("200070", 0);
        // Only this row gets a prediction, 2 minutes late with occupancy 1.
        int realtime = firstAfter(1);
        Files.write(feed.toPath(), predict(realtime, 2, 0, 1).getBytes("UTF-8"));
        controller.pause().resume();
        AppStart.idleUntil(() -> text(row(realtime), R.id.offset).equals("2 mins late"));
        ShadowActivity activity = shadowOf(controller.get());

        // List position realtime + 2 is the next cursor row, which has no prediction, so tapping
        // it opens TripActivity at once.
        list.performItemClick(row(realtime + 1), realtime + 2, 0);
        Intent trip = activity.getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(identifier(realtime + 1), trip.getStringExtra("tripIdentifier"));

        Intent options = null;
        String[] screens = {TripActivity.class.getName(), TripActivity.class.getName(),
                FollowVehicleActivity.class.getName()};
        for (int choice = 0; choice < 3; choice++) {
            // Tapping the predicted row, at list position realtime + 1, opens the options dialog
            // with the cursor position and type 2.
            list.performItemClick(row(realtime), realtime + 1, 0);
            options = activity.getNextStartedActivity();
            assertEquals(StopNextTripsOptionsDialogActivity.class.getName(), options.getComponent().getClassName());
            assertEquals(realtime, options.getIntExtra("position", -1));
            assertEquals(2, options.getIntExtra("type", -1));
            ActivityController<StopNextTripsOptionsDialogActivity> dialog =
                    Robolectric.buildActivity(StopNextTripsOptionsDialogActivity.class, options).setup();
            ListView optionsList = (ListView) dialog.get().findViewById(R.id.options_list);
            // Three options are offered while a vehicle can be followed.
            assertEquals(3, optionsList.getCount());
            // Choosing option n returns operation n + 1. Operations 1 and 2 open TripActivity with
            // boardingNow true and false; 3 opens FollowVehicleActivity with the trip identifier
            // as vehicle.
            optionsList.performItemClick(optionsList.getAdapter().getView(choice, null, optionsList), choice, choice + 1);
            assertEquals(Activity.RESULT_OK, shadowOf(dialog.get()).getResultCode());
            Intent result = shadowOf(dialog.get()).getResultIntent();
            assertEquals(choice + 1, result.getIntExtra("operation", 0));
            // The result is handed back as if the dialog had returned it, and the screen then
            // starts the chosen activity.
            activity.receiveResult(options, Activity.RESULT_OK, result);
            Intent opened = activity.getNextStartedActivity();
            assertEquals(screens[choice], opened.getComponent().getClassName());
            assertEquals(identifier(realtime), opened.getStringExtra("tripIdentifier"));
            if (choice == 2) {
                assertEquals(identifier(realtime), opened.getStringExtra("vehicle"));
            } else {
                assertEquals(choice == 0, opened.getBooleanExtra("boardingNow", false));
            }
        }
        // With vehicle false, the follow option is left out, leaving two.
        options.putExtra("vehicle", false);
        ListView plain = (ListView) Robolectric.buildActivity(StopNextTripsOptionsDialogActivity.class, options)
                .setup().get().findViewById(R.id.options_list);
        assertEquals(2, plain.getCount());
    }

    @Test
    public void frequencyBasedRealtimeDepartureShowsRealtimeInsteadOfItsTime() throws Exception {
        // Stop 2000441 is served by light rail.
        open("2000441", 0);
        // the next day too, for the late evening after the last tram
        tapFooter();
        int p = firstAfter(1);
        // Before any prediction arrives, the row reads Scheduled.
        assertEquals("Scheduled", text(row(p), R.id.offset));
        Files.write(feed.toPath(), predict(p, 0, 0, 0).getBytes("UTF-8"));
        // The realtime request broadcast refreshes predictions without pausing the screen.
        controller.get().sendBroadcast(new Intent(controller.get().getString(R.string.realtime_request_intent)));
        AppStart.idleUntil(() -> text(row(p), R.id.offset).equals("realtime"));
        View v = row(p);
        // An on-schedule prediction here reads realtime instead of on time, and the clock time is
        // hidden but keeps its space.
        assertEquals("realtime", text(v, R.id.offset));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.wheelchair).getVisibility());
        assertEquals("Light rail", v.findViewById(R.id.type).getContentDescription());
    }

    /**
     * Column 22 holds the alert header applied to the row; callers test it with TextUtils.isEmpty
     * for the no-alert case.
     */
    private String cursorHeader(int p) {
        cursor().moveToPosition(p);
        return cursor().getString(22);
    }
}

/*
 * Runs a bound service whose Messenger feeds one HandlerThread, so requests are answered one at a
 * time, in order, against a timetable database built from a SQL asset. answer() dispatches on
 * msg.what to departures, tripStops or stops and sends the result to msg.replyTo under the same
 * what. On creation a task queued on that thread saves the timetable's last service day to shared
 * preferences. onDestroy queues closing the database and stopping the thread behind the pending
 * requests.
 */
package info.nornevik.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TripDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers timetable requests sent over a Messenger, on a worker thread, from the timetable asset
 * loaded into SQLite on first use: 5 departures at a stop, 11 the stops of a trip, 25 stop rows.
 */
public class TransitService extends Service {

    /**
     * Column 1 is the departure minute relative to the day asked for: start plus offset minus the
     * shift bound to the leading ?, so the day before's trips come out 1440 lower. Column 13 is 1
     * at the pattern's last stop, and column 14 is t.flags.
     */
    private static final String COLUMNS = "t._id, t.start + ps.offset - ?, t.headsign, t.route_id, r.short_name,"
            + " r.type, r.color, r.text_color, ps.seq, s.stop_id, t.identifier, r.agency, t.wheelchair,"
            + " ps.seq = (SELECT MAX(seq) FROM pattern_stops WHERE pattern = t.pattern), t.flags,"
            + " COALESCE(s.res1, s.name)";

    // Departures at the stop or at the stops linked to it (a station's platforms). A trip runs on a
    // day when its service is in date and has the day's weekday bit; only its departures from the
    // given minute on (counted from the day asked for) are taken.
    private static final String DEPARTURES = "SELECT " + COLUMNS
            + " FROM stops s JOIN pattern_stops ps ON ps.stop = s._id JOIN trips t ON t.pattern = ps.pattern"
            + " JOIN routes r ON r._id = t.route_id JOIN calendar c ON c._id = t.service_id"
            + " WHERE (s.stop_id = ? OR s.parent = ?) AND c.start <= ? AND c.end >= ? AND (c.days & ?) != 0"
            + " AND t.start + ps.offset >= ? + ?";

    /**
     * All four are set in onCreate. Every database call runs on this thread's looper.
     */
    private HandlerThread thread;
    private Handler handler;
    private Messenger messenger;
    private TimetableHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new TimetableHelper(this);
        thread = new HandlerThread("TransitService");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer(msg);
            }
        };
        // Clients get this Messenger's binder from onBind, so their messages land in handler on
        // the worker thread.
        messenger = new Messenger(handler);
        // Queued before any client can bind and send, so the expiry is written ahead of the first
        // request.
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeExpiry();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // after the requests already queued
        handler.post(new Runnable() {
            @Override
            public void run() {
                helper.close();
                // quit discards any messages still queued behind this task.
                thread.quit();
            }
        });
        super.onDestroy();
    }

    private void answer(Message msg) {
        // The reply keeps the request's what so the client can tell replies apart.
        Message reply = Message.obtain(null, msg.what);
        Bundle data = msg.getData();
        switch (msg.what) {
            case 5:
                reply.obj = departures(data);
                // offset is echoed in arg2, so the reply says which day page it holds.
                reply.arg2 = data.getInt("offset");
                break;
            case 11:
                reply.obj = tripStops(msg.arg1);
                break;
            case 25:
                reply.obj = stops(data.getStringArray("stopIds"));
                break;
            default:
                // Unknown codes get no reply at all.
                return;
        }
        try {
            // A failed send is printed and the reply dropped.
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The timetable's last day, year-month-day, read by StopNextTripsFragment.computeServiceDay. */
    private void writeExpiry() {
        // calendar.end holds yyyymmdd integers: end / 10000 is the year, end / 100 % 100 the month
        // and end % 100 the day. If the table is empty, MAX gives a null row that getInt reads as
        // 0.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT MAX(end) FROM calendar", null);
        if (c.moveToFirst()) {
            int end = c.getInt(0);
            getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE).edit().putString("expiry",
                    String.format(Locale.US, "%d-%02d-%02d", end / 10000, end / 100 % 100, end % 100)).apply();
        }
        c.close();
    }

    /**
     * Departures of the day, those past midnight included, and on the first day (offset 0), shifted
     * back by 1440 minutes, those of the day before that run past midnight: a later day's are on
     * the page before it. From the current minute on for today's first page (offset 0 without
     * earlier), the whole day otherwise.
     */
    private TripDep[] departures(Bundle b) {
        long from = 0;
        if (b.getInt("offset") == 0 && !b.getBoolean("earlier")) {
            // Minutes since the midnight passed in, floored at 0 so a future midnight never gives
            // a negative bound. Example: 8 hours 30 minutes after midnight gives 510.
            from = Math.max(0, (System.currentTimeMillis() - b.getLong("midnight")) / 60000);
        }
        String stopId = b.getString("stopId");
        int routeId = b.getInt("routeId");
        List<String> args = new ArrayList<>();
        // routeId 0 means every route. Otherwise each SELECT gets its own route condition, and
        // addDay appends one more argument for it.
        String filter = routeId != 0 ? " AND t.route_id = ?" : "";
        // Shift "0" leaves the asked day's minutes as they are, including those past 1440 that run
        // after midnight.
        addDay(args, "0", stopId, b.getInt("day"), b.getByte("dayOfWeek"), from, routeId);
        String sql = DEPARTURES + filter;
        if (b.getInt("offset") == 0) {
            // Only the first page adds the day before, shifted by 1440, and its bound is from +
            // 1440, so only its trips past midnight qualify. Example: a minute of 1470 on that day
            // comes out as 30.
            addDay(args, "1440", stopId, b.getInt("dayBefore"), b.getByte("dayBeforeOfWeek"), from, routeId);
            sql += " UNION ALL " + DEPARTURES + filter;
        }
        // Sorts by relative minute, then trip _id, across both halves of the union.
        sql += " ORDER BY 2, 1";
        Cursor c = helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        // Sized from the row count, and each row fills the slot at its cursor position.
        TripDep[] trips = new TripDep[c.getCount()];
        while (c.moveToNext()) {
            TripDep t = new TripDep();
            t.tripId = c.getInt(0);
            // Minutes from the day asked for, which DepartureProvider.insertTrips turns into
            // milliseconds after that day's midnight.
            t.departure = c.getInt(1);
            t.headsign = c.getString(2);
            t.routeId = c.getInt(3);
            t.routeShortName = c.getString(4);
            t.routeType = c.getInt(5);
            t.routeColor = c.getString(6);
            t.routeColorText = c.getString(7);
            t.sequence = c.getInt(8);
            t.stopId = c.getString(9);
            t.tripIdentifier = c.getString(10);
            t.agencyId = c.getString(11);
            t.wheelchair = c.getInt(12);
            t.terminus = c.getInt(13);
            // t.flags is stored as the departure's direction.
            t.direction = c.getInt(14);
            t.res1 = c.getString(15);
            trips[c.getPosition()] = t;
        }
        c.close();
        return trips;
    }

    private static void addDay(List<String> args, String shift, String stopId, int day, byte dayOfWeek,
                               long from, int routeId) {
        // The order must match the placeholders: shift, the stop twice (for the stop and for stops
        // whose parent it is), the day twice for the calendar range, the weekday mask, then from
        // and shift for the lower bound, and the route last when filtering.
        args.addAll(Arrays.asList(shift, stopId, stopId, String.valueOf(day), String.valueOf(day),
                String.valueOf(dayOfWeek), String.valueOf(from), shift));
        if (routeId != 0) {
            args.add(String.valueOf(routeId));
        }
    }

    private Stop[] tripStops(int tripId) {
        // Returns one row per pattern stop in sequence order. Column 6 is the absolute minute
        // start plus offset, and column 7 is 1 at every stop except the pattern's last. An unknown
        // trip id gives an empty array.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT s._id, s.stop_id, s.name, s.lat, s.lon,"
                + " ps.seq, t.start + ps.offset, ps.seq < (SELECT MAX(seq) FROM pattern_stops WHERE pattern = t.pattern),"
                + " COALESCE(s.res1, s.name) FROM trips t JOIN pattern_stops ps ON ps.pattern = t.pattern"
                + " JOIN stops s ON s._id = ps.stop WHERE t._id = ? ORDER BY ps.seq",
                new String[] { String.valueOf(tripId) });
        Stop[] stops = new Stop[c.getCount()];
        while (c.moveToNext()) {
            Stop s = new Stop();
            s.id = c.getInt(0);
            s.stopId = c.getString(1);
            s.name = c.getString(2);
            s.lat = c.getInt(3);
            s.lon = c.getInt(4);
            s.sequence = c.getInt(5);
            s.departure = c.getInt(6);
            s.boarding = c.getInt(7);
            s.res1 = c.getString(8);
            stops[c.getPosition()] = s;
        }
        c.close();
        return stops;
    }

    /** Columns _id, stop_id, lat, lon, res1, name, parent: 5 the name, 6 the linked stop's id. */
    private Cursor stops(String[] stopIds) {
        // Builds one placeholder per id so the ids are bound as arguments rather than joined into
        // the SQL.
        StringBuilder in = new StringBuilder("?");
        for (int i = 1; i < stopIds.length; i++) {
            in.append(",?");
        }
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT _id, stop_id, lat, lon, res1, name, parent"
                + " FROM stops WHERE stop_id IN (" + in + ")", stopIds);
        // getCount makes the query run now, on the worker thread, before the cursor leaves this
        // method.
        c.getCount();
        // Returned open, so closing it is left to whoever takes it from the reply.
        return c;
    }

    /** The timetable database, created from the asset on first use. */
    private static class TimetableHelper extends SQLiteOpenHelper {
        private final Context context;

        TimetableHelper(Context context) {
            // Version 1 with an empty onUpgrade, so the asset is loaded only when timetable.db
            // does not yet exist.
            super(context, "timetable.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Reads the whole asset into memory, then splits it at each semicolon that ends a
            // line. A statement may span lines, and blank pieces such as the text after the last
            // semicolon are skipped. A read failure becomes an IllegalStateException, which aborts
            // opening the database.
            try (InputStream in = context.getAssets().open("timetable.sql")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                for (String statement : out.toString("UTF-8").split(";\\s*\\n")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("timetable asset", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

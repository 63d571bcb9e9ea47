package info.nornevik.core.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import info.nornevik.core.util.TripDep;

/**
 * Departures at the stop shown, their realtime predictions and alerts. Queries on departures and
 * depview read the joined view: each departure with its prediction applied (departure is the
 * predicted time and predicted 1) and its first alert, cancelled when any of its alerts cancels it.
 */
public class DepartureProvider extends TableProvider {

    public static Uri DEPARTURES_URI;
    public static Uri REALTIMES_URI;
    public static Uri REALTIME_HELPS_URI;
    public static Uri DEPALERT_URI;
    public static Uri DEPVIEW_URI;

    protected static UriMatcher URI_MATCHER;

    // A prediction belongs to the departure of its trip within twelve hours of it.
    static final String[] SCHEMA = {
        "CREATE TABLE departures (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, departure INTEGER,"
            + " headsign TEXT, route_id INTEGER, route_short_name TEXT, route_type INTEGER, route_color TEXT,"
            + " route_color_text TEXT, sequence INTEGER, stop_id TEXT, reverse_stop_id TEXT, trip_identifier TEXT,"
            + " agency_id TEXT, wheelchair INTEGER, terminus INTEGER, direction INTEGER, res1 TEXT)",
        "CREATE TABLE realtimes (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_identifier TEXT UNIQUE,"
            + " predicted_departure INTEGER, vehicle_id TEXT, status, occupancy INTEGER DEFAULT 0)",
        "CREATE TABLE depalert (_id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT, route_id TEXT, trip_id TEXT,"
            + " header TEXT, cancelled INTEGER DEFAULT 0, start INTEGER DEFAULT 0, end INTEGER DEFAULT 0)",
        "CREATE VIEW depview AS SELECT d._id AS _id, d.trip_id AS trip_id,"
            + " IFNULL(r.predicted_departure, d.departure) AS departure, d.departure AS scheduled_departure,"
            + " d.headsign AS headsign, d.route_id AS route_id, d.route_short_name AS route_short_name,"
            + " d.route_type AS route_type, d.route_color AS route_color, d.route_color_text AS route_color_text,"
            + " r._id IS NOT NULL AS predicted, d.sequence AS sequence, r.vehicle_id AS vehicle_id,"
            + " d.stop_id AS stop_id, d.reverse_stop_id AS reverse_stop_id, d.trip_identifier AS trip_identifier,"
            + " d.agency_id AS agency_id, d.wheelchair AS wheelchair, r.status AS status, d.terminus AS terminus,"
            + " a.hash AS hash, a.start AS start, a.end AS end, a.header AS header,"
            + " IFNULL((SELECT MAX(cancelled) FROM depalert WHERE trip_id = d.trip_identifier), 0) AS cancelled,"
            + " d.direction AS direction, IFNULL(r.occupancy, 0) AS occupancy,"
            + " d.res1 AS res1 FROM departures d LEFT JOIN realtimes r ON r.trip_identifier = d.trip_identifier"
            + " AND ABS(r.predicted_departure - d.departure) < 43200000 LEFT JOIN depalert a"
            + " ON a._id = (SELECT MIN(_id) FROM depalert WHERE trip_id = d.trip_identifier)"
    };

    private volatile boolean incrementalNotify = true;
    private volatile boolean fullNotify = true;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected String[] tables() {
        return new String[]{"departures", "realtimes", null, "depalert", "depview"};
    }

    @Override
    protected String readTable(int resource) {
        return resource == 0 ? "depview" : super.readTable(resource);
    }

    @Override
    protected String[] schema() {
        return SCHEMA;
    }

    @Override
    protected String defaultSort(String table) {
        return table.equals("depview") ? "departure" : null;
    }

    /**
     * Full notifications follow a replaced list (offset 0), incremental ones an added day or
     * applied alerts. Incremental ones held back (as after "show all routes") resume once a
     * replaced list has been notified.
     */
    public void setNotifyFlags(boolean incremental, boolean full) {
        incrementalNotify = incremental;
        fullNotify = full;
    }

    /** Offset 0 replaces the departures with this day's; a later offset adds that day. */
    public void insertTrips(TripDep[] trips, long midnight, int offset) {
        long day = midnight + offset * 86400000L;
        db.beginTransaction();
        try {
            if (offset == 0) {
                // The predictions were fetched for the stop of the list replaced: another stop's
                // list drops them, and its realtime request brings its own.
                if (trips.length == 0 || DatabaseUtils.queryNumEntries(db, "departures", "stop_id=?",
                        new String[]{trips[0].stopId}) == 0) {
                    db.delete("realtimes", null, null);
                }
                db.delete("departures", null, null);
            }
            for (TripDep t : trips) {
                ContentValues v = new ContentValues();
                v.put("trip_id", t.tripId);
                v.put("departure", day + t.departure * 60000L);
                v.put("headsign", t.headsign);
                v.put("route_id", t.routeId);
                v.put("route_short_name", t.routeShortName);
                v.put("route_type", t.routeType);
                v.put("route_color", t.routeColor);
                v.put("route_color_text", t.routeColorText);
                v.put("sequence", t.sequence);
                v.put("stop_id", t.stopId);
                v.put("reverse_stop_id", t.reverseStopId);
                v.put("trip_identifier", t.tripIdentifier);
                v.put("agency_id", t.agencyId);
                v.put("wheelchair", t.wheelchair);
                v.put("terminus", t.terminus);
                v.put("direction", t.direction);
                v.put("res1", t.res1);
                db.insert("departures", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (offset == 0 ? fullNotify : incrementalNotify) {
            notifyChange(DEPARTURES_URI, DEPVIEW_URI);
            incrementalNotify = true;
        }
    }

    /** Replaces the stored alerts with the cursor's rows (hash, route_id, trip_id, header, cancelled). */
    public void applyAlerts(Cursor c) {
        db.beginTransaction();
        try {
            db.delete("depalert", null, null);
            for (c.moveToPosition(-1); c.moveToNext(); ) {
                ContentValues v = new ContentValues();
                for (String column : new String[]{"hash", "route_id", "trip_id", "header", "cancelled"}) {
                    v.put(column, c.getString(c.getColumnIndexOrThrow(column)));
                }
                db.insert("depalert", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (incrementalNotify) {
            notifyChange(DEPARTURES_URI, DEPVIEW_URI);
        }
    }
}

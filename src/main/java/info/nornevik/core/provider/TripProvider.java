/*
 * Holds the stops of one trip and realtime predictions keyed by stop identifier, and serves them
 * through a view that applies each prediction. insertStops replaces every stop and prediction in
 * one transaction. Predictions come in through the realtimes resource, after which the view joins
 * them to stops by stop_identifier. The notify flag decides whether insertStops tells trip and
 * tripview observers.
 */
package info.nornevik.core.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.util.Stop;

/**
 * Stops of the trip shown and their realtime predictions (minutes of the day). Queries on trip and
 * tripview read the joined view: each stop with its prediction applied.
 */
public class TripProvider extends TableProvider {

    public static Uri TRIP_URI;
    public static Uri REALTIMES_URI;
    public static Uri REALTIME_HELPS_URI;
    public static Uri TRIPALERT_URI;
    public static Uri TRIPVIEW_URI;

    protected static UriMatcher URI_MATCHER;

    // A prediction more than twelve hours before the schedule is taken as the next day's minute.
    private static final String[] SCHEMA = {
        "CREATE TABLE trip (_id INTEGER PRIMARY KEY AUTOINCREMENT, stop_id INTEGER, stop_identifier TEXT,"
            + " stop_name TEXT, stop_lat INTEGER, stop_lon INTEGER, departure INTEGER, sequence INTEGER,"
            + " boarding INTEGER, res1 TEXT)",
        "CREATE TABLE realtimes (_id INTEGER PRIMARY KEY AUTOINCREMENT, stop_identifier TEXT UNIQUE,"
            + " predicted_departure INTEGER, status TEXT)",
        "CREATE VIEW tripview AS SELECT t._id AS _id, t.stop_id AS stop_id, t.stop_identifier AS stop_identifier,"
            + " t.stop_name AS stop_name, t.stop_lat AS stop_lat, t.stop_lon AS stop_lon,"
            + " CASE WHEN r._id IS NULL THEN t.departure WHEN r.predicted_departure + 720 < t.departure"
            + " THEN r.predicted_departure + 1440 ELSE r.predicted_departure END AS departure,"
            + " t.departure AS scheduled_departure, r.status AS status, t.sequence AS sequence,"
            + " t.boarding AS boarding, r._id IS NOT NULL AS predicted, t.res1 AS res1"
            + " FROM trip t LEFT JOIN realtimes r ON r.stop_identifier = t.stop_identifier"
    };

    /**
     * True by default, so stored stops notify unless updateFlag(false) was called. It stays as set
     * until the next call.
     */
    private volatile boolean notify = true;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected String[] tables() {
        // The entries give trip codes 1 and 2, realtimes codes 3 and 4, and tripview codes 9 and
        // 10. The two null entries make codes 5 to 8 unsupported.
        return new String[]{"trip", "realtimes", null, null, "tripview"};
    }

    @Override
    protected String readTable(int resource) {
        // Reads of the trip resource go to the view while writes still go to trip. Example from
        // the view: with a scheduled 1450 and a prediction of 12, 12 + 720 < 1450, so departure is
        // 1452; a prediction of 1445 stays 1445.
        return resource == 0 ? "tripview" : super.readTable(resource);
    }

    @Override
    protected String[] schema() {
        return SCHEMA;
    }

    @Override
    protected String defaultSort(String table) {
        // The view is ordered by stop sequence, and every other table has no default order.
        return table.equals("tripview") ? "sequence" : null;
    }

    /** Whether storing stops notifies the trip's observers. */
    public void updateFlag(boolean flag) {
        notify = flag;
    }

    /** Replaces the stops, and drops the predictions of the trip shown before. */
    public void insertStops(Stop[] stops) {
        // Any exception before setTransactionSuccessful rolls back both deletes, which leaves the
        // previous trip in place.
        db.beginTransaction();
        try {
            db.delete("trip", null, null);
            // Predictions are matched only by stop identifier, so keeping them could attach the
            // previous trip's times to the new stops.
            db.delete("realtimes", null, null);
            for (Stop s : stops) {
                ContentValues v = new ContentValues();
                v.put("stop_id", s.id);
                v.put("stop_identifier", s.stopId);
                v.put("stop_name", s.name);
                v.put("stop_lat", s.lat);
                v.put("stop_lon", s.lon);
                v.put("departure", s.departure);
                v.put("sequence", s.sequence);
                v.put("boarding", s.boarding);
                v.put("res1", s.res1);
                db.insert("trip", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after the transaction has ended, so a re-query sees the
        // committed rows.
        if (notify) {
            notifyChange(TRIP_URI, TRIPVIEW_URI);
        }
    }
}

/*
 * Caches one row per vehicle and adds a formatted report time when a row is stored. insert derives
 * reported from timestamp before the replacing insert, so a vehicle sent again overwrites its row.
 * Queries default to newest timestamp first, and purgeCache empties the table.
 */
package info.nornevik.core.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.format.DateFormat;

import info.nornevik.core.R;
import info.nornevik.core.util.DateUtil;

/** Reported vehicle positions, one row a vehicle, newest first; reported is the report's time. */
public class VehicleProvider extends TableProvider {

    public static Uri VEHICLES_URI;

    protected static UriMatcher URI_MATCHER;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected String[] tables() {
        return new String[]{"vehicles"};
    }

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE vehicles (_id INTEGER PRIMARY KEY AUTOINCREMENT, vehicle_id TEXT UNIQUE,"
            + " vehicle_label TEXT, heading REAL, lat REAL, lon REAL, speed REAL, timestamp INTEGER,"
            + " route TEXT, destination TEXT, delayed INTEGER DEFAULT 0, next_stop_id TEXT, reported TEXT)"};
    }

    @Override
    protected String defaultSort(String table) {
        // Used for every table, though vehicles is the only one.
        return "timestamp DESC";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // timestamp is taken as epoch seconds and turned into milliseconds. The zone comes from a
        // string resource and the clock style from the device's 24-hour setting. The caller's
        // values gain the reported column, and without a timestamp it is left as given.
        Long timestamp = values.getAsLong("timestamp");
        if (timestamp != null) {
            values.put("reported", DateUtil.formatTime(timestamp * 1000,
                getContext().getString(R.string.timezone), DateFormat.is24HourFormat(getContext())));
        }
        return super.insert(uri, values);
    }

    public void purgeCache() {
        // Deletes directly, bypassing enabled() and without notifyChange, so open cursors do not
        // reload by themselves.
        db.delete("vehicles", null, null);
    }
}

/*
 * Stores service alerts in one table that two URI resources share, each with its own list and item
 * codes.
 */
package info.nornevik.core.provider;

import android.content.UriMatcher;
import android.net.Uri;

/** Service alerts (hash, route_id, trip_id, header, cancelled, start and end in epoch seconds). */
public class ServiceAlertProvider extends TableProvider {

    public static Uri ALERTS_URI;
    public static Uri ALL_ALERTS_URI;

    protected static UriMatcher URI_MATCHER;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected String[] tables() {
        // Both entries name the same table, so codes 1 to 4 all reach alerts, and the resources
        // differ only in the URI that cursors watch and that writes notify.
        return new String[]{"alerts", "alerts"};
    }

    @Override
    protected String[] schema() {
        // Inserting an alert whose hash is already stored replaces that row, and route_id and
        // trip_id default to empty strings rather than null.
        return new String[]{"CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT UNIQUE,"
            + " route_id TEXT DEFAULT '', trip_id TEXT DEFAULT '', header TEXT, cancelled INTEGER DEFAULT 0,"
            + " start INTEGER DEFAULT 0, end INTEGER DEFAULT 0)"};
    }
}

package info.nornevik.core.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Next trips: departures and realtime predictions in the tables and joined view of
 * DepartureProvider; queries on departures read the view.
 */
public class NextTripProvider extends TableProvider {

    public static Uri DEPARTURES_URI;
    public static Uri REALTIMES_URI;
    public static Uri DEPVIEW_URI;

    protected static UriMatcher URI_MATCHER;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected String[] tables() {
        return new String[]{"departures", "realtimes", "depview"};
    }

    @Override
    protected String readTable(int resource) {
        return resource == 0 ? "depview" : super.readTable(resource);
    }

    @Override
    protected String[] schema() {
        return DepartureProvider.SCHEMA;
    }

    @Override
    protected String defaultSort(String table) {
        return table.equals("depview") ? "departure" : null;
    }
}

/*
 * Stores favourite stops in one table, the only resource of TableProvider, so matcher codes 1 and
 * 2 address the list and a single row.
 */
package info.nornevik.core.provider;

import android.content.UriMatcher;
import android.net.Uri;

/** Favourite stops (stop_id, stop_name), in the order added. */
public class FavouriteStopProvider extends TableProvider {

    public static Uri FAVOURITES_URI;

    protected static UriMatcher URI_MATCHER;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected String[] tables() {
        return new String[]{"favourites"};
    }

    @Override
    protected String[] schema() {
        // stop_id is UNIQUE and inserts replace on conflict, so adding a stop twice leaves one row
        // for it.
        return new String[]{"CREATE TABLE favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " stop_id TEXT UNIQUE, stop_name TEXT)"};
    }
}

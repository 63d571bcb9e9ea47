/*
 * Stores favourite routes in one table through TableProvider, and lets the static ENABLED switch
 * turn every query, insert, delete and update into a no-op.
 */
package info.nornevik.core.provider;

import android.content.UriMatcher;
import android.net.Uri;

/** Favourite routes (route_id, route_short_name); while ENABLED is false it stores and returns nothing. */
public class FavouriteRouteProvider extends TableProvider {

    public static Uri FAVOURITES_URI;

    protected static UriMatcher URI_MATCHER;

    /**
     * enabled() reads this on each call, so a change takes effect at once: queries then return an
     * empty cursor, inserts null and deletes or updates 0.
     */
    protected static boolean ENABLED = true;

    @Override
    protected UriMatcher matcher() {
        return URI_MATCHER;
    }

    @Override
    protected boolean enabled() {
        return ENABLED;
    }

    @Override
    protected String[] tables() {
        return new String[]{"favourites"};
    }

    @Override
    protected String[] schema() {
        // route_id is UNIQUE and TableProvider.insert uses CONFLICT_REPLACE, so adding a stored
        // route again replaces its row instead of failing.
        return new String[]{"CREATE TABLE favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " route_id TEXT UNIQUE, route_short_name TEXT)"};
    }
}

/*
 * Gives the inherited favourites URI and matcher the favourites.stops authority during class
 * initialization: favourites yields 1, favourites plus one segment yields 2, and anything deeper
 * gives NO_MATCH.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.FavouriteStopProvider;

public class SydFavouriteStopProvider extends FavouriteStopProvider {

    static {
        FAVOURITES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.favourites.stops/favourites");

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.favourites.stops", "favourites", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.favourites.stops", "favourites/*", 2);
    }
}

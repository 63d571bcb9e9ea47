/*
 * Gives the inherited favourites URI and matcher the favourites.routes authority: favourites
 * yields 1 and favourites with one more segment yields 2.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.FavouriteRouteProvider;

public class SydFavouriteRouteProvider extends FavouriteRouteProvider {

    static {
        FAVOURITES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.favourites.routes/favourites");

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.favourites.routes", "favourites", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.favourites.routes", "favourites/*", 2);
        // Also sets the inherited static ENABLED flag to false; what that flag controls is decided
        // in the base class.
        ENABLED = false;
    }
}

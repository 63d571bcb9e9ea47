/*
 * Points the inherited departure URIs and URI matcher at the
 * co.weltevan.syd.lite.provider.departures authority while the class is initialized, which Java
 * completes before any instance is created. The base class's static setup runs first, so these
 * assignments replace whatever it set.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.DepartureProvider;

public class SydDepartureProvider extends DepartureProvider {

    static {
        DEPARTURES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.departures/departures");
        REALTIMES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.departures/realtimes");
        REALTIME_HELPS_URI = Uri.parse("content://co.weltevan.syd.lite.provider.departures/realtimehelps");
        DEPALERT_URI = Uri.parse("content://co.weltevan.syd.lite.provider.departures/depalert");
        DEPVIEW_URI = Uri.parse("content://co.weltevan.syd.lite.provider.departures/depview");

        // Each bare path gets an odd code, and the same path plus one more segment gets the next
        // even code; the root and any unlisted path give NO_MATCH.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "departures", 1);
        // The * matches exactly one segment: departures/42 gives 2, but departures/42/x gives
        // NO_MATCH.
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "departures/*", 2);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "realtimes", 3);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "realtimes/*", 4);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "realtimehelps", 5);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "realtimehelps/*", 6);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "depalert", 7);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "depalert/*", 8);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "depview", 9);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.departures", "depview/*", 10);
    }
}

/*
 * Sets the inherited trip, realtimes, realtimehelps, tripalert and tripview URIs and the matcher
 * for the co.weltevan.syd.lite.provider.trip authority during class initialization. Because the
 * base class's static setup runs first, these assignments replace its values.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.TripProvider;

public class SydTripProvider extends TripProvider {

    static {
        TRIP_URI = Uri.parse("content://co.weltevan.syd.lite.provider.trip/trip");
        REALTIMES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.trip/realtimes");
        REALTIME_HELPS_URI = Uri.parse("content://co.weltevan.syd.lite.provider.trip/realtimehelps");
        TRIPALERT_URI = Uri.parse("content://co.weltevan.syd.lite.provider.trip/tripalert");
        TRIPVIEW_URI = Uri.parse("content://co.weltevan.syd.lite.provider.trip/tripview");

        // Every path registers twice, odd for the bare path and even for one added segment, giving
        // codes 1 to 10. For example, tripalert/3 yields 8, and tripview alone yields 9.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "trip", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "trip/*", 2);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "realtimes", 3);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "realtimes/*", 4);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "realtimehelps", 5);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "realtimehelps/*", 6);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "tripalert", 7);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "tripalert/*", 8);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "tripview", 9);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.trip", "tripview/*", 10);
    }
}

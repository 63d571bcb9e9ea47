/*
 * Sets the inherited departures, realtimes and depview URIs and the matcher for the
 * co.weltevan.syd.lite.provider.nexttrip authority during class initialization, overriding the
 * base class's static values.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.NextTripProvider;

public class SydNextTripProvider extends NextTripProvider {

    static {
        DEPARTURES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.nexttrip/departures");
        REALTIMES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.nexttrip/realtimes");
        DEPVIEW_URI = Uri.parse("content://co.weltevan.syd.lite.provider.nexttrip/depview");

        // Codes run from 1 to 6 in collection/item pairs, so departures/5 yields 2 and depview
        // yields 5. The departures provider maps depview to 9, so a code only has meaning within
        // its own matcher.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.nexttrip", "departures", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.nexttrip", "departures/*", 2);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.nexttrip", "realtimes", 3);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.nexttrip", "realtimes/*", 4);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.nexttrip", "depview", 5);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.nexttrip", "depview/*", 6);
    }
}

/*
 * Sets the inherited facility config and location URIs and their matcher codes for the
 * co.weltevan.syd.lite.provider.facility authority during class initialization, replacing the base
 * class's static values.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import co.weltevan.syd.provider.SydFacilityBaseProvider;

public class SydFacilityProvider extends SydFacilityBaseProvider {

    static {
        CONFIG_URI = Uri.parse("content://co.weltevan.syd.lite.provider.facility/config");
        LOCATION_URI = Uri.parse("content://co.weltevan.syd.lite.provider.facility/location");

        // For example, config/7 yields 2 and location yields 3.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.facility", "config", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.facility", "config/*", 2);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.facility", "location", 3);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.facility", "location/*", 4);
    }
}

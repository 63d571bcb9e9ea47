/*
 * Sets the inherited opal and suburbs URIs and the matcher for the
 * co.weltevan.syd.lite.provider.opal authority when the class is initialized, replacing the base
 * class's static values.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import co.weltevan.syd.provider.SydOpalBaseProvider;

public class SydOpalProvider extends SydOpalBaseProvider {

    static {
        OPAL_URI = Uri.parse("content://co.weltevan.syd.lite.provider.opal/opal");
        SUBURBS_URI = Uri.parse("content://co.weltevan.syd.lite.provider.opal/suburbs");

        // For example, suburbs yields 3 and suburbs/abc yields 4.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.opal", "opal", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.opal", "opal/*", 2);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.opal", "suburbs", 3);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.opal", "suburbs/*", 4);
    }
}

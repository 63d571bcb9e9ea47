/*
 * Sets the inherited alerts and allalerts URIs and the matcher for the
 * co.weltevan.syd.lite.provider.alerts authority during class initialization, replacing the base
 * class's static values.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.ServiceAlertProvider;

public class SydServiceAlertProvider extends ServiceAlertProvider {

    static {
        ALERTS_URI = Uri.parse("content://co.weltevan.syd.lite.provider.alerts/alerts");
        ALL_ALERTS_URI = Uri.parse("content://co.weltevan.syd.lite.provider.alerts/allalerts");

        // The two paths are matched separately: alerts/9 yields 2, while allalerts/9 yields 4.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.alerts", "alerts", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.alerts", "alerts/*", 2);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.alerts", "allalerts", 3);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.alerts", "allalerts/*", 4);
    }
}

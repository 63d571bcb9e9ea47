/*
 * Points the inherited vehicles URI and matcher at the co.weltevan.syd.lite.provider.vehicles
 * authority: vehicles yields 1, vehicles plus one segment yields 2, and anything else gives
 * NO_MATCH.
 */
package co.weltevan.syd.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.VehicleProvider;

public class SydVehicleProvider extends VehicleProvider {

    static {
        VEHICLES_URI = Uri.parse("content://co.weltevan.syd.lite.provider.vehicles/vehicles");

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.vehicles", "vehicles", 1);
        URI_MATCHER.addURI("co.weltevan.syd.lite.provider.vehicles", "vehicles/*", 2);
    }
}

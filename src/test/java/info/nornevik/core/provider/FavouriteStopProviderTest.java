/*
 * Checks the favourite providers through the resolver. Stops are inserted, listed by _id and
 * deleted by the row URI that insert returned. The route favourites provider of the lite edition
 * accepts no row and lists none.
 */
package info.nornevik.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import co.weltevan.syd.lite.provider.SydFavouriteRouteProvider;
import co.weltevan.syd.lite.provider.SydFavouriteStopProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavouriteStopProviderTest {

    /**
     * Resolver of the application the runner creates for each test; the field initialiser runs for
     * each test instance.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void favouriteStopsAreAddedListedAndRemoved() {
        Robolectric.setupContentProvider(SydFavouriteStopProvider.class,
            "co.weltevan.syd.lite.provider.favourites.stops");
        String[][] stops = {{"200060", "Central Station"}, {"200070", "Town Hall"}};
        Uri first = null;
        for (String[] s : stops) {
            ContentValues v = new ContentValues();
            v.put("stop_id", s[0]);
            v.put("stop_name", s[1]);
            Uri uri = resolver.insert(FavouriteStopProvider.FAVOURITES_URI, v);
            // Keeps only the URI of the first insert, for the delete below.
            first = first == null ? uri : first;
        }
        Cursor c = resolver.query(FavouriteStopProvider.FAVOURITES_URI, new String[]{"stop_id", "stop_name"},
            null, null, "_id");
        assertEquals(2, c.getCount());
        // Sorted by _id, the last row is the second insert.
        c.moveToLast();
        assertEquals("Town Hall", c.getString(1));

        // Deleting by Central Station's row URI removes exactly that row, leaving Town Hall's
        // 200070.
        assertEquals(1, resolver.delete(first, null, null));
        c = resolver.query(FavouriteStopProvider.FAVOURITES_URI, new String[]{"stop_id"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("200070", c.getString(0));
    }

    @Test
    public void favouriteRoutesStoreNothingInTheLiteEdition() {
        Robolectric.setupContentProvider(SydFavouriteRouteProvider.class,
            "co.weltevan.syd.lite.provider.favourites.routes");
        ContentValues v = new ContentValues();
        v.put("route_id", "T1");
        // insert answers null rather than a row URI, and nothing is stored.
        assertNull(resolver.insert(FavouriteRouteProvider.FAVOURITES_URI, v));
        assertEquals(0, resolver.query(FavouriteRouteProvider.FAVOURITES_URI, new String[]{"route_id"},
            null, null, null).getCount());
    }
}

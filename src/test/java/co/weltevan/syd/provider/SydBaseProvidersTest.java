/*
 * Registers the lite outlet and facility content providers under their authorities and queries
 * them through the application's ContentResolver. The tests check the suburb list, outlet rows
 * filtered and sorted by name, location rows looked up by tsn, the ordering of facility config
 * rows, and that an insert and a delete each throw SQLException. The URIs come from the base
 * provider classes, while the classes registered with Robolectric are the lite ones.
 */
package co.weltevan.syd.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import co.weltevan.syd.lite.provider.SydFacilityProvider;
import co.weltevan.syd.lite.provider.SydOpalProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SydBaseProvidersTest {

    /**
     * Reads column i of every remaining row into a list and closes the cursor, so callers pass a
     * fresh cursor and must not use it afterwards; an empty cursor gives an empty list.
     */
    private static List<String> column(Cursor c, int i) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(i));
        c.close();
        return values;
    }

    @Test
    public void opalProviderAnswersSuburbsAndTheirOutlets() {
        // Creates the provider and binds it to this authority, so the resolver can route the
        // provider's URIs to it.
        Robolectric.setupContentProvider(SydOpalProvider.class, "co.weltevan.syd.lite.provider.opal");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Index 1 is the suburb column of the projection. The expected list is alphabetical with
        // each suburb once, even though Newtown has two outlets.
        List<String> suburbs = column(resolver.query(SydOpalBaseProvider.SUBURBS_URI,
                new String[] {"_id", "suburb"}, null, null, null), 1);
        assertEquals("[Bondi Junction, Newtown, Parramatta, Penrith, Surry Hills, Sydney]", suburbs.toString());

        // The suburb is bound as a selection argument, and ordering by name makes the first of the
        // two matching rows predictable.
        Cursor c = resolver.query(SydOpalBaseProvider.OPAL_URI,
                new String[] {"_id", "name", "address", "lat", "lon", "toilets"},
                "suburb=?", new String[] {"Newtown"}, "name");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Enmore Rd Convenience", c.getString(1));
        assertEquals("12 Enmore Rd, Newtown NSW, Australia", c.getString(2));
        // The lat and lon columns are read as doubles and compared within 1e-9.
        assertEquals(-33.8983, c.getDouble(3), 1e-9);
        assertEquals(151.1770, c.getDouble(4), 1e-9);
        assertEquals("yes", c.getString(5));
        c.close();
    }

    @Test
    public void facilityProviderAnswersRowsAndRefusesWrites() {
        Robolectric.setupContentProvider(SydFacilityProvider.class, "co.weltevan.syd.lite.provider.facility");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Two tsn values are asked for, but only one row comes back, so only one of the ids has a
        // location row.
        Cursor loc = resolver.query(SydFacilityBaseProvider.LOCATION_URI,
                new String[] {"_id", "location_name", "facilities", "access", "transport"},
                "tsn=? OR tsn=?", new String[] {"2000322", "200060"}, null);
        assertEquals(1, loc.getCount());
        loc.moveToFirst();
        assertEquals("Central Station", loc.getString(1));
        // Index 3 is the access column, which holds a comma-separated list of ids.
        assertEquals("1,2,3,4,5", loc.getString(3));
        loc.close();
        // A null projection asks for all columns; a tsn with no location row gives an empty
        // cursor, with a count of 0.
        assertEquals(0, resolver.query(SydFacilityBaseProvider.LOCATION_URI, null,
                "tsn=?", new String[] {"200057"}, null).getCount());

        // The result order comes from sorting by type and then ord, not from the order of the ids
        // in the IN list.
        List<String> types = column(resolver.query(SydFacilityBaseProvider.CONFIG_URI,
                new String[] {"_id", "fac_id", "fac_desc", "type", "ord"},
                "fac_id IN (13,4,20)", null, "type,ord"), 2);
        assertEquals("[Tactile ground surface indicators, Opal top up, Bus interchange]", types.toString());

        // Reaching fail() would mean the insert on the config URI was accepted instead of throwing
        // SQLException.
        try {
            resolver.insert(SydFacilityBaseProvider.CONFIG_URI, new ContentValues());
            fail();
        } catch (SQLException expected) {
        }
        // A delete on the outlet URI must be refused in the same way, so writes fail on both
        // providers.
        try {
            resolver.delete(SydOpalBaseProvider.OPAL_URI, null, null);
            fail();
        } catch (SQLException expected) {
        }
    }
}

/*
 * Switches the main activity to its map tab, gets the GoogleMap once the MapView is ready, and
 * checks clustering at the starting zoom, zooming in on a cluster click, the info window, and the
 * intent started from it. The map field is set only by the onMapReady callback, so every step
 * after the second settle depends on that callback having run. markersByTitle keys the markers by
 * title in sorted order, with an untitled cluster under the string "null".
 */
package co.weltevan.syd.ui;

import static co.weltevan.syd.ui.OpalListFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import co.weltevan.syd.lite.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpalMapFragmentTest {

    private GoogleMap map;

    private Map<String, Marker> markersByTitle() {
        Map<String, Marker> markers = new TreeMap<>();
        // String.valueOf turns a null title into "null", and TreeMap keys are unique, so two
        // untitled markers would collapse into one entry.
        for (Marker marker : map.getMarkers()) markers.put(String.valueOf(marker.getTitle()), marker);
        return markers;
    }

    @Test
    public void showsOutletsInViewAndOpensOptionsFromTheInfoWindow() throws Exception {
        AppStart.start();
        MainOpalActivity activity = AppStart.launch().get();
        ((TabLayout) activity.findViewById(R.id.tab_bar)).getTabAt(1).select();
        settle();
        ((MapView) activity.findViewById(R.id.opal_map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // Gives the map callback time to run before map is used.
        settle();

        // Zoom 12 over central Sydney: the five city outlets form one cluster marker (no title),
        // the Newtown and Bondi Junction ones stand alone, Parramatta and Penrith are out of view.
        assertEquals("[Enmore Rd Convenience, Interchange News, King St Newsagency, Oxford St Mini Mart, null]",
                markersByTitle().keySet().toString());

        // Clicking the cluster, keyed "null", moves the camera one zoom level in, from 12 to 13,
        // where its outlets show as separate markers.
        map.performMarkerClick(markersByTitle().get("null"));
        settle();
        assertEquals(13f, map.getCameraPosition().zoom, 0f);
        // containsAll allows other markers to be present as well; only these five are required.
        assertTrue(markersByTitle().keySet().containsAll(java.util.Arrays.asList("Central Newsagency",
                "Crown St Newsagency", "Foveaux Mini Mart", "Quay Kiosk", "Town Hall Convenience")));

        Marker quay = markersByTitle().get("Quay Kiosk");
        // Clicking a titled marker opens its info window, which has title, subtitle and hint
        // views.
        map.performMarkerClick(quay);
        View window = map.getInfoWindow();
        assertEquals("Quay Kiosk", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // The subtitle shows the stored address in full, unlike the two-line form used in the
        // list.
        assertEquals("Wharf 4, Circular Quay, Sydney NSW, Australia",
                ((TextView) window.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("Tap for options", ((TextView) window.findViewById(R.id.hint)).getText().toString());

        // Acts on the window that is currently open, the one for this marker.
        map.performInfoWindowClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketOptionsDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(-33.8612, started.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(151.2108, started.getDoubleExtra("lon", 0), 1e-9);
    }
}

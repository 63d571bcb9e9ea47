/*
 * Opens TicketOptionsDialogActivity with coordinates as the lat and lon extras, then checks its
 * two rows and the VIEW intents they start. Walking directions go out as a Google Maps web URL and
 * Street View as a google.streetview URI, each carrying the coordinates joined by a comma.
 */
package co.weltevan.syd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import co.weltevan.syd.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketOptionsDialogActivityTest {

    @Test
    public void rowsStartWalkingDirectionsAndStreetView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketOptionsDialogActivity.class)
                .putExtra("lat", -33.8612).putExtra("lon", 151.2108);
        TicketOptionsDialogActivity activity = Robolectric.buildActivity(TicketOptionsDialogActivity.class, intent)
                .setup().get();
        ListView options = activity.findViewById(R.id.options_list);
        // Rows are read by child index, which works because setup has laid out the list.
        assertEquals("Walking directions", ((TextView) options.getChildAt(0).findViewById(R.id.text)).getText());
        assertEquals("Street View", ((TextView) options.getChildAt(1).findViewById(R.id.text)).getText());

        options.performItemClick(options.getChildAt(0), 0, 0);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is left empty and dirflg is w, with the coordinates as daddr.
        assertEquals("http://maps.google.com/maps?saddr=&daddr=-33.8612,151.2108&dirflg=w",
                directions.getDataString());

        // getNextStartedActivity consumes each intent, so this call returns the Street View intent
        // rather than the directions one again.
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent streetView = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, streetView.getAction());
        assertEquals("google.streetview:cbll=-33.8612,151.2108", streetView.getDataString());
    }
}

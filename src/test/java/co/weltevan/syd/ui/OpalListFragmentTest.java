/*
 * Launches the main activity, lets the list load, and checks the expandable list of suburbs. The
 * test then expands one group to see its outlets and clicks an outlet, which should start the
 * options dialog with that outlet's coordinates. settle is shared with the map test: it runs 20
 * rounds of 20 ms of looper time plus a 10 ms sleep, about 400 ms of looper time in total.
 */
package co.weltevan.syd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.weltevan.syd.lite.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpalListFragmentTest {

    /** Lets the loaders' background threads and the main looper run until things settle. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Only rows that exist as child views are read, so rows off screen are missed; rows without
     * the given id are skipped, which separates group rows from child rows.
     */
    private static List<String> texts(ExpandableListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void listsSuburbsAndOpensOptionsForAnOutlet() throws Exception {
        AppStart.start();
        MainOpalActivity activity = AppStart.launch().get();
        settle();

        ExpandableListView list = activity.findViewById(R.id.opal_list);
        // Group rows show the suburbs in upper case, while the provider returns them in mixed
        // case.
        assertEquals("[BONDI JUNCTION, NEWTOWN, PARRAMATTA, PENRITH, SURRY HILLS, SYDNEY]",
                texts(list, R.id.suburb).toString());

        // Flat position 1 is the second group, and clicking a group row expands it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        settle();
        // The two outlets appear in name order, at flat positions 2 and 3 below the expanded
        // group.
        assertEquals("[Enmore Rd Convenience, King St Newsagency]", texts(list, R.id.name).toString());
        View enmore = list.getChildAt(2);
        // The address is split over two lines: the street part, then the suburb, without the rest
        // of the stored value.
        assertEquals("12 Enmore Rd\nNewtown", ((TextView) enmore.findViewById(R.id.address)).getText().toString());
        // The toilet icon follows the toilets column: it is shown for the first outlet, whose
        // value is "yes" in the provider test, and hidden for the second.
        assertEquals(View.VISIBLE, enmore.findViewById(R.id.toilet).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.toilet).getVisibility());

        // Clicking a child row starts an activity instead of expanding anything.
        list.performItemClick(enmore, 2, list.getItemIdAtPosition(2));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketOptionsDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(-33.8983, started.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(151.1770, started.getDoubleExtra("lon", 0), 1e-9);
    }
}

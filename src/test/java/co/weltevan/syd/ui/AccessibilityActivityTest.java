/*
 * Opens AccessibilityActivity through the app's accessibility action intent, waits for its list to
 * load, and checks the title, the facility rows grouped under type headers, and the no-info state
 * for a stop without facility data. The open helper first resolves the intent through the package
 * manager, so the test also checks that the manifest routes the action to this activity.
 * AppStart.start must run before it, so that the providers and the bound service exist.
 */
package co.weltevan.syd.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.weltevan.syd.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActivityTest {

    private static AccessibilityActivity open(String stopId, String stopName) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app.getString(R.string.view_accessibility_action))
                .putExtra("stopId", stopId).putExtra("stopName", stopName);
        assertEquals(AccessibilityActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup runs the activity through create, start and resume, so its loaders have begun by
        // the time it returns.
        return Robolectric.buildActivity(AccessibilityActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void facilitiesByTypeWithTheLinkedStationsAndNoInfoWithout() throws Exception {
        AppStart.start();
        final AccessibilityActivity platform = open("2000322", "Platform 22");
        final ListView list = platform.findViewById(R.id.facilities_list);
        // Loading happens off the main thread, so the looper is pumped until the adapter has rows,
        // for at most 20 s.
        AppStart.idleUntil(() -> list.getAdapter().getCount() > 0);

        // title from the stop row; the rows are those of Central Station, the platform's station
        assertEquals("Central Station Platform 22", platform.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, platform.findViewById(R.id.no_info).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // There are 15 rows, and the group headers sit at positions 0, 5 and 11, so ACCESS holds 5
        // rows, AMENITIES 6 and TRANSPORT 4.
        assertEquals(15, list.getAdapter().getCount());
        // A null entry means the row at that position must keep its header hidden.
        String[] headers = new String[15];
        headers[0] = "ACCESS";
        headers[5] = "AMENITIES";
        headers[11] = "TRANSPORT";
        for (int i = 0; i < 15; i++) {
            // A null convertView makes the adapter build a fresh view for each row.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.header).getVisibility());
            if (headers[i] != null) {
                assertEquals(headers[i], text(row, R.id.type));
            }
        }
        assertEquals("Lift", text(list.getAdapter().getView(0, null, list), R.id.facility));
        assertEquals("Toilets", text(list.getAdapter().getView(5, null, list), R.id.facility));

        // The provider test shows that 200057 has no location row, so this stop should end up
        // showing the no-info view instead of the list.
        final AccessibilityActivity bus = open("200057", "Park St");
        AppStart.idleUntil(() -> bus.findViewById(R.id.no_info).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bus.findViewById(R.id.no_info).getVisibility());
        assertEquals(View.GONE, bus.findViewById(R.id.facilities_list).getVisibility());
        assertEquals("Park St near George St", bus.getSupportActionBar().getTitle().toString());
    }
}

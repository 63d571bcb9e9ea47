/*
 * Launches MainOpalActivity through the launcher intent and checks its two tabs, that the
 * toolbar's navigation button opens the drawer showing one checked item, and that choosing that
 * item closes the drawer. It also checks that the selected tab survives destroying the activity
 * and launching it again. slide pumps the looper and calls computeScroll fifty times, 50 × 20 ms,
 * about one second of looper time, so the drawer's settle animation can reach its end position.
 */
package co.weltevan.syd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;

import co.weltevan.syd.lite.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainOpalActivityTest {

    /** Lets the drawer slide: Robolectric draws nothing, so the drawing pass's scroll step is run here. */
    private static void slide(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerFromTheToolbarAndTheTabKeptAcrossStarts() throws Exception {
        AppStart.start();
        ActivityController<MainOpalActivity> controller = AppStart.launch();
        MainOpalActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_bar);
        assertEquals(2, tabs.getTabCount());
        assertEquals("List", tabs.getTabAt(0).getText().toString());
        assertEquals("Map", tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation button is found by type rather than by id: each ImageButton among the
        // toolbar's children is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(R.id.nav_opal);
        assertEquals(1, nav.getMenu().size());
        assertEquals("Ticket outlets", item.getTitle().toString());
        assertTrue(item.isChecked());
        // Selecting the item that is already checked must still close the drawer.
        activity.onNavigationItemSelected(item);
        slide(drawer);
        // isDrawerVisible is false only once the drawer is fully off screen, which is a stricter
        // check than not being open.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        tabs.getTabAt(1).select();
        // The second launch comes with no saved instance state, so the tab choice has to be kept
        // outside the destroyed activity.
        controller.pause().stop().destroy();
        MainOpalActivity again = AppStart.launch().get();
        // Runs work that was posted during setup before the tab bar and the pager are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((TabLayout) again.findViewById(R.id.tab_bar)).getSelectedTabPosition());
        // The tab bar and the pager must agree, both at position 1.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }
}

/*
 * Main screen of the opal section: a toolbar, a two-page pager with list and map fragments, a
 * navigation drawer and an optional floating button. The selected tab is kept in selectedTab by a
 * tab listener. It is restored from preferences under "opalTab" in onCreate and written back in
 * onPause, so the screen reopens on the last tab. The toolbar, drawerLayout, navigationView,
 * preferences and checkedNavItemId fields come from the base activity.
 */
package co.weltevan.syd.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import co.weltevan.syd.lite.R;

import info.nornevik.core.ui.MainBaseActivity;

public class MainOpalActivity extends MainBaseActivity {

    /**
     * Index of the current tab: 0 is the list and 1 is the map.
     */
    private int selectedTab = 0;

    @Override
    protected void handleResponse(Message msg) {
        // No operation
    }

    @Override
    protected void onReady() {
        // No operation
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_opal);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(tabsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_bar);
        // Only onTabSelected records the selection; the other two do nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do nothing
            }
        });
        // Builds the tabs from the adapter's count and titles, so getTabAt below works only after
        // this call.
        tabLayout.setupWithViewPager(viewPager);

        // Restore the last selected tab
        selectedTab = preferences.getInt("opalTab", selectedTab);
        // Selecting the tab moves the pager to it and fires onTabSelected, which keeps selectedTab
        // in step.
        tabLayout.getTabAt(selectedTab).select();

        // Navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button is optional in the layout; the null check lets layouts without it load.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                }
            });
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The listener is this activity, which the base class must let act as the navigation item
        // listener.
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // Highlights the item recorded by the base activity.
            navigationView.setCheckedItem(checkedNavItemId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // commit writes synchronously, so the tab is stored before onPause returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("opalTab", selectedTab);
        editor.commit();
    }

    /**
     * Two fixed pages. A new fragment is built only when the pager has none for that position yet.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are read when the adapter is built, which needs the enclosing activity's
         * resources, hence an inner class.
         */
        private String tabTitles[] = new String[] { getString(R.string.tab_list), getString(R.string.tab_map) };

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets the list; any other position gets the map.
            return position == 0 ? new OpalListFragment() : new OpalMapFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be 0 or 1 to match getCount.
            return tabTitles[position];
        }
    }
}

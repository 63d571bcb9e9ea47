package info.nornevik.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import info.nornevik.core.R;

/**
 * A screen with the navigation drawer. The subclass sets its content and fills in toolbar,
 * drawerLayout and navigationView in onCreate; the drawer is toggled from the toolbar and the
 * shown screen's item (checkedNavItemId) is checked.
 */
public abstract class MainBaseActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    protected Toolbar toolbar = null;
    protected DrawerLayout drawerLayout = null;
    protected NavigationView navigationView = null;
    protected SharedPreferences preferences = null;
    /** The drawer item of the screen shown; this edition has the ticket outlets screen only. */
    protected int checkedNavItemId = R.id.nav_opal;

    private ActionBarDrawerToggle drawerToggle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Only the shown screen is in this edition's menu: choosing it closes the drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
        return item.getItemId() == checkedNavItemId;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}

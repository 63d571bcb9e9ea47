/*
 * Shows the upcoming departures at one stop by hosting StopNextTripsFragment, with stop id, name
 * and optional route id read from the launching intent. The route filter, 0 meaning none, is kept
 * across recreation. The show all routes action clears it and tells the fragment through a local
 * broadcast.
 */
package info.nornevik.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import info.nornevik.core.R;

/**
 * Hosts StopNextTripsFragment for the stop and optional route of its intent, titled with the
 * stop's name. While a route filter is set, the show all routes action clears it.
 */
public class StopNextTripsActivity extends AppCompatActivity {

    /**
     * 0 means no route filter; the show all routes action is visible only when this is nonzero.
     */
    private int routeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_next_trips);
        Intent intent = getIntent();
        routeId = intent.getIntExtra("routeId", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(intent.getStringExtra("stopName"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it with its arguments, so only routeId is restored here.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("stopId", intent.getStringExtra("stopId"));
            args.putInt("routeId", routeId);
            StopNextTripsFragment fragment = new StopNextTripsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            // Read from saved state, not the intent, so a cleared filter stays cleared: intent
            // route 7, show all tapped, rotate, and routeId stays 0.
            routeId = savedInstanceState.getInt("routeId", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("routeId", routeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stop_next_trips, menu);
        menu.findItem(R.id.item_show_all_routes).setVisible(routeId != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_show_all_routes) {
            routeId = 0;
            // The fragment learns of the change through a local broadcast; the action string comes
            // from resources, so sender and receiver use the same one.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(getString(R.string.broadcast_show_all_routes)));
            // Rebuilds the menu so onCreateOptionsMenu hides the action now that routeId is 0.
            invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

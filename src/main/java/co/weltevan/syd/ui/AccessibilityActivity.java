/*
 * Screen that lists the accessibility facilities of one stop. onCreate reads the stop id and name,
 * then sends request 25. handleResponse may take a linked stop id and title from the reply, then
 * starts loader 2 on the location table. When loader 2 finishes, loadFacilityIds joins that row's
 * three code lists into facilityIds and starts loader 1 on the config table. FacilityAdapter shows
 * the loaded rows grouped under type headers. The fields stopId, linkedStopId and facilityIds are
 * read by the where builders whenever a loader is created, so each must be set before its loader
 * starts.
 */
package co.weltevan.syd.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.weltevan.syd.lite.R;
import co.weltevan.syd.provider.SydFacilityBaseProvider;

import info.nornevik.core.ui.BaseActivity;

public class AccessibilityActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Stop id from the intent; location rows match it through their tsn column.
     */
    private String stopId = null;
    /**
     * Set from the stop-info reply. When present, the location query also matches this id.
     */
    private String linkedStopId = null;
    private String stopName = null;

    private LayoutInflater layoutInflater = null;

    private TextView noInfoView = null;
    private ListView facilitiesList = null;

    /**
     * Comma-joined facility codes from the location row, placed verbatim in the config query's IN
     * list. While empty, no facility query is started.
     */
    private String facilityIds = "";
    private FacilityAdapter facilityAdapter;
    /**
     * Both stay null until first started; later runs restart them so that their where clauses are
     * rebuilt.
     */
    private Loader<Cursor> facilityLoader = null;
    private Loader<Cursor> locationLoader = null;

    private ActionBar actionBar = null;

    @Override
    protected void handleResponse(Message msg) {
        Cursor cursor;

        // Only reply 25 is read here; any other message still falls through to starting the
        // location loader.
        switch (msg.what) {
            case 25:
                if (msg.obj != null) {
                    cursor = (Cursor) msg.obj;
                    // In the reply cursor, column 5 holds the display name and column 6 the linked
                    // stop id.
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // This local shadows the field, so the name taken from the intent stays
                        // unchanged.
                        String stopName = cursor.getString(5);
                        linkedStopId = cursor.getString(6);
                        if (!TextUtils.isEmpty(stopName)) {
                            actionBar.setTitle(stopName);
                        }
                    }
                }
                break;
        }

        // Started only after the reply, so that getLocationWhere sees linkedStopId. restartLoader
        // forces a fresh query with the new clause, whereas initLoader would reuse the existing
        // loader.
        if (locationLoader == null) {
            locationLoader = getSupportLoaderManager().initLoader(2, null, this);
        } else {
            locationLoader = getSupportLoaderManager().restartLoader(2, null, this);
        }
    }

    private void loadFacilityIds(Cursor cursor) {
        // Only the first row is read, even when both stop ids match a location row.
        if (cursor != null && cursor.moveToFirst()) {
            // _id, location_name, facilities, access, transport
            String facilities = cursor.getString(2);
            String access = cursor.getString(3);
            String transport = cursor.getString(4);

            // For example, facilities "1,2", an empty access and transport "7" give "1,2,7". Empty
            // parts add no stray commas.
            facilityIds = facilities;
            if (!TextUtils.isEmpty(access)) {
                if (TextUtils.isEmpty(facilityIds)) {
                    facilityIds = access;
                } else {
                    facilityIds = facilityIds + "," + access;
                }
            }
            if (!TextUtils.isEmpty(transport)) {
                if (TextUtils.isEmpty(facilityIds)) {
                    facilityIds = transport;
                } else {
                    facilityIds = facilityIds + "," + transport;
                }
            }

            // With no codes at all, loader 1 is not started and the list keeps whatever cursor it
            // already had.
            if (!TextUtils.isEmpty(facilityIds)) {
                if (facilityLoader == null) {
                    facilityLoader = getSupportLoaderManager().initLoader(1, null, this);
                } else {
                    facilityLoader = getSupportLoaderManager().restartLoader(1, null, this);
                }
            }
        }
    }

    /**
     * Routes each result by loader id: loader 2 fills facilityIds and sets which view is visible,
     * and loader 1 feeds the list adapter.
     */
    public void handleLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader != null) {
            if (loader.getId() == 2) {
                loadFacilityIds(data);

                // Visibility depends on whether a location row exists, not on whether that row
                // lists any facilities.
                if (data != null && data.getCount() > 0) {
                    noInfoView.setVisibility(View.GONE);
                    facilitiesList.setVisibility(View.VISIBLE);
                } else {
                    noInfoView.setVisibility(View.VISIBLE);
                    facilitiesList.setVisibility(View.GONE);
                }

            } else if (loader.getId() == 1) {
                // swapCursor hands back the old cursor without closing it; the loader owns its
                // cursors.
                facilityAdapter.swapCursor(data);
            }
        }
    }

    @Override
    protected void onReady() {
        // No operation
    }

    /**
     * Does nothing for a null or empty array; the reply arrives later through handleResponse.
     */
    public void requestStopInfo(String[] stopIds) {
        if (stopIds != null && stopIds.length > 0) {
            Bundle stopIdsParams = new Bundle();
            stopIdsParams.putStringArray("stopIds", stopIds);
            sendRequest(25, stopIdsParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accessibility);

        layoutInflater = getLayoutInflater();

        Intent intent = getIntent();
        stopId = intent.getStringExtra("stopId");
        stopName = intent.getStringExtra("stopName");

        actionBar = getSupportActionBar();
        // The theme must supply an action bar, since it is used here without a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(stopName);

        noInfoView = (TextView) findViewById(R.id.no_info);
        facilitiesList = (ListView) findViewById(R.id.facilities_list);

        // Starts with no cursor; rows appear once loader 1 finishes.
        facilityAdapter = new FacilityAdapter(this, null, 0);
        facilitiesList.setAdapter(facilityAdapter);

        // Query the location data and/or facility data for this stop
        requestStopInfo(new String[] { stopId });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        // Returns null for id 2 when stopId is empty, and for any id other than 1 or 2.
        if (id == 2 && !TextUtils.isEmpty(stopId)) {
            loader = new CursorLoader(this, SydFacilityBaseProvider.LOCATION_URI,
                new String[] { "_id", "location_name", "facilities", "access", "transport" },
                getLocationWhere(), null, null);
        } else if (id == 1) {
            loader = new CursorLoader(this, SydFacilityBaseProvider.CONFIG_URI,
                new String[] { "_id", "fac_id", "fac_desc", "type", "ord" },
                getFacilityWhere(), null, "type,ord");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        //noinspection unchecked
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private String getLocationWhere() {
        String where;
        // Both ids are escaped and quoted. For example, stops 200 and 201 give tsn='200' OR
        // tsn='201'.
        if (!TextUtils.isEmpty(linkedStopId)) {
            // Also match the linked stop
            where = "tsn=" + DatabaseUtils.sqlEscapeString(stopId)
                + " OR tsn=" + DatabaseUtils.sqlEscapeString(linkedStopId);
        } else {
            where = "tsn=" + DatabaseUtils.sqlEscapeString(stopId);
        }
        return where;
    }

    private String getFacilityWhere() {
        // Gives, for example, fac_id IN (1,2,7). It is called only after facilityIds has been
        // checked as non-empty.
        return "fac_id IN (" + facilityIds + ")";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Binds config rows from loader 1's projection (_id, fac_id, fac_desc, type, ord) into list
     * items.
     */
    private class FacilityAdapter extends CursorAdapter implements View.OnClickListener {
        public FacilityAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null) {
                TextView facilityView = (TextView) view.findViewById(R.id.facility);
                // Column 2 is fac_desc.
                facilityView.setText(cursor.getString(2));

                int position = cursor.getPosition();

                LinearLayout header = (LinearLayout) view.findViewById(R.id.header);
                TextView typeView = (TextView) view.findViewById(R.id.type);
                // Hidden first because rows are recycled and may still show a header from an
                // earlier position.
                header.setVisibility(View.GONE);

                // Show a type header on the first row of each type
                if (position == 0) {
                    typeView.setText(cursor.getString(3).toUpperCase());
                    header.setVisibility(View.VISIBLE);
                } else if (position > 0) {
                    String type = cursor.getString(3);
                    // The cursor is moved back one row to read the previous type. For example,
                    // types A, A, B show headers at positions 0 and 2 only.
                    if (cursor.moveToPosition(position - 1) && !type.equals(cursor.getString(3))) {
                        typeView.setText(type.toUpperCase());
                        header.setVisibility(View.VISIBLE);
                    }
                }

                view.setOnClickListener(this);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row; filling it happens in bindView.
            return layoutInflater.inflate(R.layout.list_item_facility, parent, false);
        }

        @Override
        public void onClick(View view) {
        }
    }
}

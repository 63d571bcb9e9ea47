/*
 * Shows an expandable list of suburbs from SUBURBS_URI, each opening to its rows from OPAL_URI
 * sorted by name. Loader 0 fills the group cursor. When CursorTreeAdapter asks for a group's
 * children, getChildrenCursor returns null and starts loader position plus one. That loader's
 * onCreateLoader reads the suburb from the current group cursor, and bindCursor later routes the
 * result back by its id. Tapping a child reads the LatLng stored on its view by bindChildView and
 * opens TicketOptionsDialogActivity with lat and lon extras.
 */
package co.weltevan.syd.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.weltevan.syd.lite.R;
import co.weltevan.syd.provider.SydOpalBaseProvider;

import com.google.android.gms.maps.model.LatLng;

/**
 * Expandable list with one group per suburb, each expanding to the rows from OPAL_URI in that
 * suburb. The groups and every group's children come from separate loaders on one LoaderManager.
 */
public class OpalListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    /**
     * Created in onCreateView; both bindCursor and the creation of child loaders use it, so
     * neither may run before then.
     */
    private SuburbAdapter adapter;
    /**
     * Saved in onCreateView and used by the adapter to inflate group and child rows.
     */
    private LayoutInflater inflater = null;

    /**
     * Passes the tapped location as double extras "lat" and "lon"; if no activity handles the
     * intent, the exception is caught and the tap has no further effect.
     */
    private void showOptionsDialog(double lat, double lon) {
        try {
            Intent optionsIntent = new Intent(getActivity(), TicketOptionsDialogActivity.class);
            optionsIntent.putExtra("lat", lat);
            optionsIntent.putExtra("lon", lon);
            startActivity(optionsIntent);
        } catch (ActivityNotFoundException e) {
            // dialog not available
        }
    }

    /**
     * initLoader is used when no loader exists for the id, or when isReset() holds. Otherwise
     * restartLoader runs onCreateLoader again, which reads the group row at that moment. For
     * example, id 3 queries the suburb in group row 2.
     */
    public void startLoader(int id) {
        Loader loader = getLoaderManager().getLoader(id);
        if (loader == null || loader.isReset()) {
            getLoaderManager().initLoader(id, null, this);
        } else {
            getLoaderManager().restartLoader(id, null, this);
        }
    }

    /**
     * A getId() of 0 replaces the group cursor. Any other value v fills the children of group v - 1,
     * reversing the plus-one offset used in getChildrenCursor.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            adapter.setGroupCursor(data);
        } else
            adapter.setChildrenCursor(loader.getId() - 1, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the loader (load groups)
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Id 0 is the suburb list, and every other id is the child query for one group.
        if (id == 0) {
            String[] projectionGroups = {
                    "_id",
                    "suburb"};

            cursorLoader = new CursorLoader(
                    getActivity(),
                    SydOpalBaseProvider.SUBURBS_URI,
                    projectionGroups,
                    null,
                    null,
                    null);
        } else {
            // The suburb is read from the group cursor as it is when this loader is created, so a
            // child loader keeps its old selection until startLoader restarts it.
            Cursor cursor = adapter.getCursor();
            String selection;
            // If the group cursor is null or has no row at id - 1, the selection compares suburb
            // against an empty string.
            String suburb = "";
            // child loader ids are the group position plus one
            if (cursor != null && cursor.moveToPosition(id - 1)) {
                suburb = cursor.getString(1);
            }
            // sqlEscapeString wraps the value in single quotes and doubles any inner quote, so
            // O'Connell becomes 'O''Connell' in the selection.
            selection = "suburb=" + DatabaseUtils.sqlEscapeString(suburb);
            String[] projectionChild = {
                    "_id",
                    "name",
                    "address",
                    "lat",
                    "lon",
                    "toilets"};
            cursorLoader = new CursorLoader(
                    getActivity(),
                    SydOpalBaseProvider.OPAL_URI,
                    projectionChild,
                    selection,
                    null,
                    "name");

        }
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment_opal_list, null);

        // Starts with no group cursor; bindCursor supplies one when loader 0 finishes.
        adapter = new SuburbAdapter(null, getActivity());

        ExpandableListView view = (ExpandableListView) rootView.findViewById(R.id.opal_list);

        view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The tag is the LatLng set in bindChildView; a row without one is reported as
                // unhandled.
                LatLng position = (LatLng) v.getTag();
                boolean handled = false;
                if (position != null) {
                    showOptionsDialog(position.latitude, position.longitude);
                    handled = true;
                }
                return handled;
            }
        });

        view.setAdapter(adapter);

        return rootView;
    }


    /**
     * The cast holds because onCreateLoader only ever builds CursorLoaders.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private class SuburbAdapter extends CursorTreeAdapter {

        public SuburbAdapter(Cursor cursor, Context context) {
            super(cursor, context);
        }

        /**
         * Returns null, so a group opens with no children at first; the loader started here
         * delivers them later through bindCursor and setChildrenCursor. groupCursor is positioned
         * on the group being opened, so its position picks the loader id, e.g. group 2 uses loader
         * 3.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            if (groupCursor != null) {
                final int position = groupCursor.getPosition();
                // loader id 0 loads the groups, so children use the position plus one
                startLoader(position + 1);
            }
            return null;
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            return inflater.inflate(R.layout.list_item_ticket_group, parent, false);
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return inflater.inflate(R.layout.list_item_ticket_child, parent, false);

        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            if (cursor != null) {
                TextView name = (TextView) view.findViewById(R.id.suburb);
                String sub = cursor.getString(1);
                // Column 1 is suburb in the group projection; a null or empty value is set as it
                // is, and any other value is shown upper-cased.
                if (!TextUtils.isEmpty(sub)) {
                    sub = sub.toUpperCase();
                }
                name.setText(sub);
            }

        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            if (cursor != null) {
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(cursor.getString(1));

                TextView address = (TextView) view.findViewById(R.id.address);
                // Drops " NSW, Australia" and puts each remaining comma-separated part on its own
                // line, so "1 George St, Sydney NSW, Australia" becomes "1 George St" and "Sydney"
                // on two lines.
                String text = cursor.getString(2).replaceAll(" NSW, Australia", "").replaceAll(", ", "\n");
                address.setText(text);
                String toilets = cursor.getString(5);
                if (toilets != null && toilets.length() > 0) {
                    // The icon shows when the lower-cased value is a suffix of "yes", as with
                    // "Yes" or "YES". Every branch sets the visibility, because a recycled child
                    // view may still show the icon from an earlier row.
                    if ("yes".endsWith(toilets.toLowerCase())) {
                        view.findViewById(R.id.toilet).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.toilet).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.toilet).setVisibility(View.GONE);
                }

                // Columns 3 and 4 are lat and lon; the pair becomes the view tag that the child
                // click listener reads.
                double lat = cursor.getDouble(3);
                double lon = cursor.getDouble(4);
                LatLng latLng = new LatLng(lat, lon);
                view.setTag(latLng);
            }
        }
    }

}

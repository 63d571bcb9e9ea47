/*
 * Lists the actions for one departure and returns the chosen one to the caller. The intent
 * supplies the route type for the icons and the departure's list position to send back. It also
 * says whether a vehicle is known, which adds a third row. A tap ends the activity with the row's
 * operation code.
 */
package info.nornevik.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.nornevik.core.R;

/**
 * Options for a realtime departure: board now, view the trip and, with a vehicle, follow it. A
 * choice returns RESULT_OK with operation 1, 2 or 3 and the departure's position.
 */
public class StopNextTripsOptionsDialogActivity extends AppCompatActivity {

    /**
     * Indexed by row; a row's id, and so the returned operation, is its index plus one.
     */
    private static final int[] TEXTS = {R.string.board_now, R.string.view_trip, R.string.follow_vehicle};
    /**
     * Indexed by the route type from the intent; types outside this table fall back to the bus
     * icon.
     */
    private static final int[] TYPE_ICONS = {R.drawable.ic_route_tram, R.drawable.ic_route_metro,
            R.drawable.ic_route_rail, R.drawable.ic_route_bus, R.drawable.ic_route_ferry,
            R.drawable.ic_route_cablecar, R.drawable.ic_route_gondola, R.drawable.ic_route_cablecar};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_next_trips_options_dialog);
        // Without these extras, type 3 picks the bus icon and position 0 is returned.
        final int type = getIntent().getIntExtra("type", 3);
        final int position = getIntent().getIntExtra("position", 0);
        // Without a vehicle the list stops at two rows, so follow vehicle is not offered.
        final int count = getIntent().getBooleanExtra("vehicle", false) ? 3 : 2;

        ListView optionsList = (ListView) findViewById(R.id.options_list);
        optionsList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int i) {
                return TEXTS[i];
            }

            @Override
            public long getItemId(int i) {
                // The id is the operation code: row 0 gives 1 (board now), row 2 gives 3 (follow
                // vehicle).
                return i + 1;
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                // A recycled row is reused, so its text and icon are both set again. Row 2 always
                // shows the vehicle pointer; the other rows show the route type's icon, for
                // example type 1 the metro icon.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.list_item_ticket_option, parent, false);
                }
                ((TextView) view.findViewById(R.id.text)).setText(TEXTS[i]);
                ((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(i == 2
                        ? R.drawable.ic_vehicle_pointer
                        : type >= 0 && type < TYPE_ICONS.length ? TYPE_ICONS[type] : R.drawable.ic_route_bus);
                return view;
            }
        });
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The id passed to the click comes from getItemId, so it is the operation code;
                // position is echoed back so the caller knows which departure it applies to.
                setResult(RESULT_OK, new Intent().putExtra("operation", (int) id)
                        .putExtra("position", position));
                finish();
            }
        });
    }
}

/*
 * Dialog-style screen that offers two actions for the point given by the "lat" and "lon" extras.
 * Item 0 opens walking directions through a maps URL, and item 1 opens a Street View URI. In both
 * cases an ACTION_VIEW intent is started; if no app handles it, the error is only logged.
 * OptionsAdapter supplies the two rows, and their positions match the branches in the click
 * listener.
 */
package co.weltevan.syd.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.weltevan.syd.lite.R;

public class TicketOptionsDialogActivity extends FragmentActivity {

    private LayoutInflater layoutInflater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stop_next_trips_options_dialog);

        layoutInflater = getLayoutInflater();

        Intent intent = getIntent();
        // Missing extras default to 0.0, so both options would then point at 0,0.
        final double lat = intent.getDoubleExtra("lat", 0.0);
        final double lon = intent.getDoubleExtra("lon", 0.0);

        ListView optionsList = (ListView) findViewById(R.id.options_list);
        optionsList.setAdapter(new OptionsAdapter(this));
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is directions, matching the adapter; any other position opens Street
                // View.
                if (position == 0) {
                    // Google map walking directions
                    try {
                        String point = String.valueOf(lat) + "," + String.valueOf(lon);
                        // The empty saddr gives no start point, and dirflg=w selects walking. For
                        // example, lat -33.8 and lon 151.2 give daddr=-33.8,151.2.
                        String uri = "http://maps.google.com/maps?" + "saddr=&daddr=" + point + "&dirflg=w";
                        Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(navigation);
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                } else {
                    // Google maps streetview
                    try {
                        // Needs an app that handles the google.streetview scheme; cbll takes the
                        // position as lat,lon.
                        String uri = "google.streetview:cbll=" + lat + "," + lon;
                        Intent streetView = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(streetView);
                    } catch (ActivityNotFoundException anfe2) {
                        anfe2.printStackTrace();
                    }
                }
            }
        });
    }

    private class OptionsAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public OptionsAdapter(Context context) {
            // Built from the context passed in, not from the activity's layoutInflater field.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is fixed at two, so only positions 0 and 1 reach getView.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused, and every call sets both the text and the icon, so a
            // reused row never keeps the other option's content.
            if (view == null) {
                // Inflated with a null parent, so the layout params of the row's root are not
                // applied.
                view = inflater.inflate(R.layout.list_item_ticket_option, null);
            }

            if (position == 0) {
                TextView text = (TextView) view.findViewById(R.id.text);
                text.setText(getString(R.string.walking_directions));
                AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_directions);
            } else {
                TextView text = (TextView) view.findViewById(R.id.text);
                text.setText(getString(R.string.streetview));
                AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_streetview);
            }

            return view;
        }
    }
}

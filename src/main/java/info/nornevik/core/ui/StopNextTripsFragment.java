package info.nornevik.core.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.nornevik.core.R;
import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.service.TransitService;
import info.nornevik.core.ui.widget.CustomListView;
import info.nornevik.core.ui.widget.CustomViewFlipper;
import info.nornevik.core.util.DateUtil;
import info.nornevik.core.util.TripDep;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Lists the next departures at one stop. Trips are requested from TransitService over a Messenger,
 * written into DepartureProvider on worker threads, and shown through a CursorLoader. The
 * countdowns are refreshed every minute.
 */
public class StopNextTripsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    // messenger to receive messages from the service
    private final Messenger replyMessenger = new Messenger(new TripsMessageHandler(this));

    private final Handler handler = new Handler();

    private Messenger serviceMessenger = null;
    /**
     * Holds a request made before the service connected. Only the latest one is kept, and it is
     * sent from onServiceConnected.
     */
    private Message pendingMessage = null;
    private Context appContext = null;

    // stop parameters
    private int offset = 0;
    private int selectedPosition = 0;
    private int routeId = 0;
    private int tripsLoaderId = 1;
    private int alertsLoaderId = 2;
    private long midnight = 0;
    private boolean firstLoad = true;
    private boolean loading = false;
    private boolean hasRealtime = false;
    private boolean flingScroll = true;
    private boolean userScrolling = false;
    private boolean serviceBound = false;
    private boolean optionsDialogOpen = false;
    private String stopId = "";
    private String timezone = "";
    private Calendar serviceDay = null;

    private Toast toast = null;

    // views
    private CustomListView tripList = null;
    private TextView earlierTripsView = null;
    private TextView nextDayView = null;
    private ProgressBar progressBar = null;

    private Loader<Cursor> alertsLoader = null;
    private Loader<Cursor> tripsLoader = null;
    private LayoutInflater layoutInflater = null;
    private NextTripsAdapter adapter = null;
    private SharedPreferences prefs = null;

    // runnable to refresh the trips on the minute boundary
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            long wallTime = System.currentTimeMillis();
            long uptime = SystemClock.uptimeMillis();
            // Seconds past the wall-clock minute decide when the next run is due, so refreshes
            // land near each minute change. Example: at 12:00:45, seconds = 45 and the next run is
            // 15 s later. At exactly :00 it waits the full 60 s. postAtTime counts on the uptime
            // clock, so the delay is added to uptimeMillis, not to wall time.
            int seconds = (int) (wallTime / 1000) % 60;
            int nextTime = 60 - seconds;
            // Rescheduled before the refresh work so the minute cycle keeps running. onPause
            // removes it and onResume starts it again.
            handler.postAtTime(this, uptime + (nextTime * 1000));
            adapter.notifyDataSetChanged();
            scrollToNextTrip();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            serviceBound = true;
            if (pendingMessage != null) {
                try {
                    serviceMessenger.send(pendingMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                pendingMessage = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceMessenger = null;
        }
    };

    /**
     * Clears the route filter and goes back to day offset 0. It shows the "earlier trips" header
     * again and reloads.
     */
    private BroadcastReceiver showAllRoutesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            routeId = 0;
            offset = 0;
            setProviderFlags(false, true);
            earlierTripsView.setVisibility(View.VISIBLE);
            userScrolling = false;
            requestTrips(offset, false);
        }
    };


    /**
     * Works out the service day from the "expiry" preference, read as year-month-day split on '-'.
     * Once today is past that date, the day is moved back by whole weeks so it lands on or before
     * the expiry date and keeps the same weekday. The incoming calendar has its time cut to
     * midnight. The serviceDay field is what is returned, so prefs and serviceDay must be set
     * first. An empty preference, a wrong number of parts or a non-numeric part leaves the day
     * unchanged.
     */
    private Calendar computeServiceDay(Calendar calendar) {
        String expiry = prefs.getString("expiry", "");
        if (!TextUtils.isEmpty(expiry)) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Calendar expiryDate = (Calendar) calendar.clone();
            String[] parts = expiry.split("-");
            if (parts != null && parts.length == 3) {
                try {
                    expiryDate.set(Calendar.YEAR, Integer.valueOf(parts[0]));
                    // The string month is 1-based and Calendar.MONTH is 0-based.
                    expiryDate.set(Calendar.MONTH, Integer.valueOf(parts[1]) - 1);
                    expiryDate.set(Calendar.DAY_OF_MONTH, Integer.valueOf(parts[2]));
                    long millis = calendar.getTimeInMillis();
                    long expiryMillis = expiryDate.getTimeInMillis();
                    long diff = millis - expiryMillis;
                    if (diff > 0) {
                        // A week in milliseconds is 604,800,000, which still fits in an int. The
                        // shift is always at least one week. Example: 10 days past expiry gives
                        // 10/7 = 1, so (1+1)*7 = 14 days back, 4 days before expiry. Exactly 7
                        // days past also gives 14 days back. On the expiry day itself diff is 0
                        // and nothing moves.
                        long rightWeek = ((diff / (7 * 24 * 3600 * 1000)) + 1) * (7 * 24 * 3600 * 1000);
                        serviceDay.setTimeInMillis(millis - rightWeek);
                    }
                } catch (NumberFormatException nfe) {
                    // leave the service day unchanged
                }
            }
        }
        return serviceDay;
    }

    private class NextTripsAdapter extends CursorAdapter {
        private boolean is24Hour = false;
        private Drawable redDot = null;
        private Drawable greenDot = null;
        private Drawable blueDot = null;
        private Drawable yellowDot = null;
        private VectorDrawableCompat flag2Icon = null;
        private VectorDrawableCompat flag3Icon = null;

        private String defaultServiceMessage = "";

        NextTripsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            is24Hour = DateFormat.is24HourFormat(context);
            Resources res = context.getResources();
            int dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, res.getDisplayMetrics());
            int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    16, res.getDisplayMetrics());

            // dot drawables
            redDot = ContextCompat.getDrawable(context, R.drawable.dot_red);
            redDot.setBounds(0, 0, dotSize, dotSize);
            greenDot = ContextCompat.getDrawable(context, R.drawable.dot_green);
            greenDot.setBounds(0, 0, dotSize, dotSize);
            blueDot = ContextCompat.getDrawable(context, R.drawable.dot_blue);
            blueDot.setBounds(0, 0, dotSize, dotSize);
            yellowDot = ContextCompat.getDrawable(context, R.drawable.dot_yellow);
            yellowDot.setBounds(0, 0, dotSize, dotSize);

            // flag icons
            flag2Icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_flag2, null);
            flag2Icon.setBounds(0, 0, iconSize, iconSize);
            flag3Icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_flag3, null);
            flag3Icon.setBounds(0, 0, iconSize, iconSize);

            defaultServiceMessage = getString(R.string.default_service_message);
        }

        private boolean updateCountdown(long arrivalTime, LinearLayout countdownLayout,
                                        TextView countdown, TextView ago) {
            // Both times are cut to whole minutes before subtracting, so the countdown changes
            // only on minute boundaries, in step with refreshRunnable. Example: now 10:00:59 and
            // departure 10:01:00 gives 1 min.
            long currentTime = System.currentTimeMillis() / 1000 / 60;
            long arrivalTimeMinutes = arrivalTime / 1000 / 60;
            long timeDiff = arrivalTimeMinutes - currentTime;
            // Rows are recycled, so the default background is set first and replaced below only
            // when a colour band applies.
            countdownLayout.setBackgroundResource(R.color.countdown_default);
            boolean inPast = timeDiff < 0;
            // Departures up to 1440 minutes (24 h) ahead get a countdown, and so does every past
            // departure. Anything later shows its formatted date instead.
            if (timeDiff <= 1440) {
                // set the ago text field
                ago.setVisibility(View.VISIBLE);
                // Beyond 99 minutes the value is shown in hours, rounded up from a remainder of 30
                // minutes. Example: 130 min gives remainder 10 and 2 hrs, 150 min gives remainder
                // 30 and 3 hrs. Java's remainder is negative for negative values, so past times
                // are truncated toward zero: -130 gives -2.
                if (Math.abs(timeDiff) > 99) {
                    long hours;
                    if (timeDiff % 60 < 30) {
                        hours = timeDiff / 60;
                    } else {
                        hours = timeDiff / 60 + 1;
                    }
                    // set the countdown value
                    countdown.setText(String.valueOf(hours));
                    if (hours == 1 || hours == -1) {
                        ago.setText(getString(R.string.hr));
                    } else {
                        ago.setText(getString(R.string.hrs));
                    }
                } else {
                    if (timeDiff == 0) {
                        // set the countdown value
                        countdown.setText(getString(R.string.now));
                        ago.setVisibility(View.GONE);
                        ago.setText("");
                    } else if (timeDiff == 1 || timeDiff == -1) {
                        // set the countdown value
                        countdown.setText(String.valueOf(timeDiff));
                        ago.setText(getString(R.string.min));
                    } else {
                        // set the countdown value
                        countdown.setText(String.valueOf(timeDiff));
                        ago.setText(getString(R.string.mins));
                    }
                    // set the background based on the time until departure
                    if (timeDiff >= 0 && timeDiff <= 5) {
                        countdownLayout.setBackgroundResource(R.color.countdown_0);
                    } else if (timeDiff > 5 && timeDiff <= 10) {
                        countdownLayout.setBackgroundResource(R.color.countdown_1);
                    } else if (timeDiff > 10 && timeDiff <= 15) {
                        countdownLayout.setBackgroundResource(R.color.countdown_2);
                    } else if (timeDiff > 15 && timeDiff <= 20) {
                        countdownLayout.setBackgroundResource(R.color.countdown_3);
                    } else if (timeDiff > 20 && timeDiff <= 25) {
                        countdownLayout.setBackgroundResource(R.color.countdown_4);
                    } else if (timeDiff > 25 && timeDiff <= 30) {
                        countdownLayout.setBackgroundResource(R.color.countdown_5);
                    } else if (timeDiff > 30 && timeDiff <= 35) {
                        countdownLayout.setBackgroundResource(R.color.countdown_6);
                    } else if (timeDiff > 35 && timeDiff <= 40) {
                        countdownLayout.setBackgroundResource(R.color.countdown_7);
                    } else if (timeDiff > 40 && timeDiff <= 45) {
                        countdownLayout.setBackgroundResource(R.color.countdown_8);
                    } else if (timeDiff > 45 && timeDiff <= 60) {
                        countdownLayout.setBackgroundResource(R.color.countdown_9);
                    }
                }
            } else {
                // exact departure time
                countdown.setText(DateUtil.formatDate(arrivalTime, timezone));
                // hide the ago text field
                ago.setVisibility(View.GONE);
                ago.setText("");
            }
            // True when the departure minute is before the current minute. bindView uses this to
            // keep the default service message off past scheduled rows.
            return inPast;
        }

        /**
         * Returns the list position of the first departure whose minute is not before now. It
         * falls back to the first row when the cursor is empty or every departure has passed. The
         * header count is added because list positions include the header view.
         */
        int findNextTripPosition() {
            int nextTripPosition = 0;
            Cursor c = getCursor();
            if (c != null && c.moveToFirst()) {
                long currentTime = System.currentTimeMillis() / 1000 / 60;
                long arrivalTimeMinutes;
                do {
                    long arrivalTime = c.getLong(2);
                    arrivalTimeMinutes = arrivalTime / 1000 / 60;
                    long timeDiff = arrivalTimeMinutes - currentTime;
                    if (timeDiff >= 0) {
                        nextTripPosition = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
            return nextTripPosition + tripList.getHeaderViewsCount();
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            if (c != null && view != null) {

                // Column indexes follow the order of the trips projection in onCreateLoader: 2
                // departure, 3 scheduled_departure, 4 headsign, 5 route_short_name, 6 route_type,
                // 9 predicted, 11 vehicle_id, 16 wheelchair, 17 status, 19 hash, 22 header, 23
                // cancelled, 24 direction, 25 occupancy, 26 res1. Reordering that projection
                // changes what every index here reads.
                int type = c.getInt(6);
                // The trip flag bits tested below (0x2, 0x4, 0x8, 0x10) are read from column 24.
                int tripFlags = c.getInt(24);
                String subname = c.getString(26);

                // determine realtime, location based, and service message trip statuses
                boolean realtime = false;
                boolean locationBased = false;
                boolean serviceMessage = false;
                // The predicted column picks one status: 1 realtime, 2 service message, 3
                // location-based. Any other value is treated as a scheduled trip.
                if (c.getInt(9) == 1) {
                    realtime = true;
                } else if (c.getInt(9) == 2) {
                    serviceMessage = true;
                } else if (c.getInt(9) == 3) {
                    locationBased = true;
                }


                boolean inPast = false;
                // set the countdown values based on the arrival time
                LinearLayout countdownLayout = (LinearLayout) view.findViewById(R.id.countdown_layout);
                ImageView realtimeIcon = (ImageView) view.findViewById(R.id.realtime_icon);
                TextView ago = (TextView) view.findViewById(R.id.ago);
                TextView countdown = (TextView) view.findViewById(R.id.countdown);
                inPast = updateCountdown(c.getLong(2),
                        countdownLayout, countdown, ago);
                String countdownText = countdown.getText().toString();
                String agoText = ago.getText().toString();

                // realtime or location-based trip
                if (realtime) {
                    realtimeIcon.setVisibility(View.VISIBLE);
                    // These tags are read by the item click listener. tag_0 > 0 together with a
                    // non-empty tag_1 (vehicle id) opens the options dialog, and tag_2 (route
                    // type) is passed on to it.
                    view.setTag(R.id.tag_0, 1);
                    view.setTag(R.id.tag_1, c.getString(11));
                    // type of trip
                    view.setTag(R.id.tag_2, type);
                } else if (locationBased) {
                    view.setTag(R.id.tag_0, 1);
                    view.setTag(R.id.tag_1, c.getString(11));
                    // type of trip
                    view.setTag(R.id.tag_2, type);
                } else {
                    realtimeIcon.setVisibility(View.INVISIBLE);
                    view.setTag(R.id.tag_0, 0);
                }

                // determine whether there is a warning or not
                boolean hasWarning = false;
                if (c.getString(19) != null &&
                        c.getString(19).length() > 0) {
                    view.setTag(R.id.tag_3, 1);
                    hasWarning = true;
                }

                // route short name
                TextView routeShortName = (TextView) view.findViewById(R.id.route);
                String route = c.getString(5);
                String routeAccessibility = route;
                routeShortName.setText(route);

                // set the subname
                TextView subnameView = (TextView) view.findViewById(R.id.subname);
                // Only the text after the first newline is shown. Without a newline the subname
                // view is hidden.
                if (!TextUtils.isEmpty(subname) && subname.contains("\n")) {
                    subnameView.setVisibility(View.VISIBLE);
                    try {
                        subnameView.setText(subname.substring(subname.indexOf("\n") + 1));
                    } catch (Exception e) {
                        // do nothing
                    }
                } else {
                    subnameView.setVisibility(View.GONE);
                    subnameView.setText("");
                }

                // set the scheduled departure time; hide if it's a realtime trip
                TextView time = (TextView) view.findViewById(R.id.time);
                TextView service = (TextView) view.findViewById(R.id.service);
                // frequency based service; must be a realtime trip
                String timeText = "";
                // Bit 0x10 marks frequency-based service. It hides the scheduled time only for
                // realtime rows, which then show "realtime" rather than minutes early or late.
                if ((tripFlags & 0x10) == 0x10 && realtime) {
                    time.setVisibility(View.INVISIBLE);
                    service.setVisibility(View.INVISIBLE);
                } else {
                    timeText = DateUtil.formatTime(c.getLong(3), timezone, is24Hour);
                    time.setText(timeText);
                    time.setVisibility(View.VISIBLE);
                    service.setVisibility(View.VISIBLE);
                }

                // schedule deviation text
                TextView offset = (TextView) view.findViewById(R.id.offset);
                String offsetContentDesc = "";
                if (realtime) {
                    offset.setVisibility(View.VISIBLE);
                    if ((tripFlags & 0x10) == 0x10) {
                        offset.setText("realtime");
                        offset.setCompoundDrawables(null, null, greenDot, null);
                        offset.setVisibility(View.VISIBLE);
                        offsetContentDesc ="realtime";
                    } else if (c.getLong(2) != c.getLong(3)) {
                        // Deviation is actual minus scheduled departure in whole minutes,
                        // truncated. Example: 3 min 40 s later than scheduled gives "3 mins late".
                        long diff = (c.getLong(2) - c.getLong(3)) / 1000 / 60;
                        if (diff > 0) {
                            if (diff == 1) {
                                offsetContentDesc = diff + " min late";
                                offset.setText(offsetContentDesc);
                            } else {
                                offsetContentDesc = diff + " mins late";
                                offset.setText(offsetContentDesc);
                            }
                            offset.setCompoundDrawables(null, null, redDot, null);
                        } else {
                            diff = Math.abs(diff);
                            if (diff == 1) {
                                offsetContentDesc = diff + " min early";
                                offset.setText(offsetContentDesc);
                            } else {
                                offsetContentDesc = diff + " mins early";
                                offset.setText(offsetContentDesc);
                            }
                            offset.setCompoundDrawables(null, null, blueDot, null);
                        }
                    } else {
                        offsetContentDesc = "on time";
                        offset.setText(offsetContentDesc);
                        offset.setCompoundDrawables(null, null, greenDot, null);
                    }
                } else if (serviceMessage) {
                    offset.setText(defaultServiceMessage);
                    offsetContentDesc = defaultServiceMessage;
                    offset.setCompoundDrawables(null, null, yellowDot, null);
                    offset.setVisibility(View.VISIBLE);
                } else if (locationBased) {
                    offset.setText("location only");
                    offsetContentDesc = "location only";
                    offset.setCompoundDrawables(null, null, yellowDot, null);
                    offset.setVisibility(View.VISIBLE);
                } else {
                    // no realtime, no location based, do we have realtime at all?
                    if (hasRealtime && !inPast) {
                        offset.setText(defaultServiceMessage);
                        offsetContentDesc = defaultServiceMessage;
                        offset.setCompoundDrawables(null, null, yellowDot, null);
                        offset.setVisibility(View.VISIBLE);
                    } else {
                        offset.setText("");
                        offset.setCompoundDrawables(null, null, null, null);
                        offset.setVisibility(View.GONE);
                    }
                }

                AppCompatImageView occupancy = (AppCompatImageView) view.findViewById(R.id.occupancy);
                int occupancyStatus = c.getInt(25);
                // occupancy status
                switch (occupancyStatus) {
                    case 0:
                        occupancy.setVisibility(View.GONE);
                        break;
                    case 1:
                        occupancy.setImageResource(R.drawable.ic_occupancy_1);
                        occupancy.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        occupancy.setImageResource(R.drawable.ic_occupancy_2);
                        occupancy.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        occupancy.setImageResource(R.drawable.ic_occupancy_3);
                        occupancy.setVisibility(View.VISIBLE);
                        break;
                    default:
                        occupancy.setVisibility(View.GONE);
                        break;
                }

                // transit service type icon
                String typeContentDesc = "";
                AppCompatImageView typeIcon = (AppCompatImageView) view.findViewById(R.id.type);
                switch (type) {
                    case 0: { // tram
                        typeContentDesc = getString(R.string.acc_tram);
                        typeIcon.setImageResource(R.drawable.ic_route_tram);
                        break;
                    }
                    case 1: { // metro
                        typeContentDesc = getString(R.string.acc_metro);
                        typeIcon.setImageResource(R.drawable.ic_route_metro);
                        break;
                    }
                    case 2: { // rail
                        typeContentDesc = getString(R.string.acc_rail);
                        typeIcon.setImageResource(R.drawable.ic_route_rail);
                        break;
                    }
                    case 3: { // bus
                        typeContentDesc = getString(R.string.acc_bus);
                        typeIcon.setImageResource(R.drawable.ic_route_bus);
                        break;
                    }
                    case 4: { // ferry
                        typeContentDesc = getString(R.string.acc_ferry);
                        typeIcon.setImageResource(R.drawable.ic_route_ferry);
                        break;
                    }
                    case 5: { // cablecar
                        typeContentDesc = getString(R.string.acc_cablecar);
                        typeIcon.setImageResource(R.drawable.ic_route_cablecar);
                        break;
                    }
                    case 6: { // gondola
                        typeContentDesc = getString(R.string.acc_gondola);
                        typeIcon.setImageResource(R.drawable.ic_route_gondola);
                        break;
                    }
                    case 7: { // funicular
                        typeContentDesc = getString(R.string.acc_funicular);
                        typeIcon.setImageResource(R.drawable.ic_route_cablecar);
                        break;
                    }
                    default: {
                        typeIcon.setImageDrawable(null);
                        break;
                    }
                }
                typeIcon.setContentDescription(typeContentDesc);

                if (hasWarning) {
                    view.findViewById(R.id.trip_warning).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.trip_warning).setVisibility(View.GONE);
                }

                // wheelchair icon based on the trip or stop flags
                TextView headsign = (TextView) view.findViewById(R.id.headsign);
                String wcAccessibility = "";
                // The wheelchair icon shows when trip flag 0x2 is set or the wheelchair column
                // equals 1.
                if ((tripFlags & 0x2) != 0x2 && c.getInt(16) != 1) {
                    view.findViewById(R.id.wheelchair).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.wheelchair).setVisibility(View.VISIBLE);
                    wcAccessibility = getString(R.string.acc_wheelchair);
                }

                String flagAccessibility = "";
                // Flag 0x4 takes precedence over 0x8 when both are set.
                if ((tripFlags & 0x4) == 0x4) {
                    headsign.setCompoundDrawables(flag2Icon, null, null, null);
                    flagAccessibility = getString(R.string.acc_flag2);
                } else if ((tripFlags & 0x8) == 0x8) {
                    headsign.setCompoundDrawables(flag3Icon, null, null, null);
                    flagAccessibility = getString(R.string.acc_flag3);
                } else {
                    headsign.setCompoundDrawables(null, null, null, null);
                }

                String headsignAccessibility = "";
                CustomViewFlipper statusFlipper = (CustomViewFlipper) view.findViewById(R.id.status_flipper);
                boolean hasAlert = false;
                // A non-empty header column (index 22) counts as an alert. The headsign then moves
                // into the flipper, which alternates it with the alert text.
                if (!TextUtils.isEmpty(c.getString(22))) {
                    hasAlert = true;
                }
                if (!hasAlert) {
                    headsign.setText(c.getString(4));
                    headsignAccessibility = getString(R.string.to) + " " +
                            c.getString(4);
                    // hide the flipper and show the headsign
                    statusFlipper.setVisibility(View.GONE);
                    headsign.setVisibility(View.VISIBLE);
                } else {
                    headsign.setVisibility(View.GONE);
                    View item = layoutInflater.inflate(
                            R.layout.list_item_view_flipper, null);
                    TextView text = (TextView) item.findViewById(R.id.view_flipper_text);
                    text.setText(c.getString(4));
                    statusFlipper.addView(item);
                    if (hasAlert) {
                        item = layoutInflater.inflate(
                                R.layout.list_item_view_flipper, null);
                        text = (TextView) item.findViewById(R.id.view_flipper_text);
                        text.setText(c.getString(22));
                        statusFlipper.addView(item);
                    }
                    // Set in animation and out animation
                    statusFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in));
                    statusFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out));
                    statusFlipper.setVisibility(View.VISIBLE);
                    statusFlipper.startFlipping();
                }

                // cancelled trip
                if (c.getInt(23) == 1 ||
                        (c.getString(17) != null &&
                                c.getString(17).toLowerCase().equals("cancelled"))) {
                    view.findViewById(R.id.trip_warning).setVisibility(View.VISIBLE);
                    countdown.setText("--");
                    countdownLayout.setBackgroundResource(R.color.countdown_default);
                    realtimeIcon.setVisibility(View.INVISIBLE);
                    offsetContentDesc = "CANCELLED";
                    offset.setText("CANCELLED");
                    offset.setCompoundDrawables(null, null, null, null);
                    ago.setVisibility(View.GONE);
                    agoText = "";
                    countdownText = "";
                }

                LinearLayout item = (LinearLayout) view.findViewById(R.id.item);
                // The spoken description for the row is put together from the pieces gathered
                // above.
                item.setContentDescription(countdownText + " " + agoText + " " + routeAccessibility
                        + " " + typeContentDesc + " " + wcAccessibility + " " + flagAccessibility
                        + "  " + headsignAccessibility + "  " + timeText + " service  " + offsetContentDesc);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return layoutInflater.inflate(R.layout.list_item_nexttrip, parent, false);
        }
    }

    /**
     * The position is a cursor position with the header already removed. An out-of-range position
     * or a missing cursor does nothing.
     */
    private void openFollowVehicle(int position) {
        Cursor cursor = adapter.getCursor();
        if (position >= 0 && cursor != null && cursor.moveToPosition(position)) {
            try {
                Intent trip = new Intent(appContext, FollowVehicleActivity.class);
                trip.putExtra("tripId", cursor.getInt(1));
                trip.putExtra("route", cursor.getString(5));
                trip.putExtra("headsign", cursor.getString(4));
                trip.putExtra("tripIdentifier",
                        cursor.getString(14));
                trip.putExtra("vehicle", cursor.getString(11));
                trip.putExtra("stopSequence", cursor.getInt(10));
                trip.putExtra("type", cursor.getInt(6));
                startActivity(trip);
            } catch (ActivityNotFoundException e) {
                return;
            }
        }
    }

    /**
     * Runs off the main thread. getLocalContentProvider returns the provider only when it lives in
     * this process; otherwise nothing is applied. An empty cursor clears the stored alerts, and
     * errors are ignored.
     */
    private void storeAlerts(final Cursor c) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (c != null) {
                    try {
                        ContentResolver resolver = getActivity().getContentResolver();
                        ContentProviderClient client = resolver != null ?
                                resolver.acquireContentProviderClient(
                                        DepartureProvider.DEPALERT_URI) : null;
                        if (client != null) {
                            DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                            if (provider != null) {
                                provider.applyAlerts(c);
                            }
                            client.release();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Clears loading before storing so the next request is not blocked. arg2 from the reply is
     * passed on as the offset to storeTrips.
     */
    private void handleTripsResult(Message msg) {
        loading = false;
        if (msg.obj != null) {
            storeTrips((TripDep[]) msg.obj, msg.arg2);
        }
        showProgress(false);
    }

    /**
     * The progress bar and the next-day label are never visible together.
     */
    private void showProgress(boolean show) {
        if (show) {
            nextDayView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            nextDayView.setVisibility(View.VISIBLE);
        }
    }

    private void setProviderFlags(final boolean incrementalNotifications,
                                  final boolean fullNotify) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentResolver resolver = getActivity().getContentResolver();
                    if (resolver != null) {
                        ContentProviderClient client = resolver.acquireContentProviderClient(
                                DepartureProvider.DEPARTURES_URI);
                        if (client != null) {
                            DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                            if (provider != null) {
                                provider.setNotifyFlags(incrementalNotifications,
                                        fullNotify);
                            }
                            // On API 24 and above close() replaces the deprecated release().
                            if (android.os.Build.VERSION.SDK_INT >= android.
                                    os.Build.VERSION_CODES.N) {
                                client.close();
                            } else {
                                client.release();
                            }
                        }
                    }

                } catch (Exception e) {
                    // do nothing
                }
            }
        });
        thread.start();
    }

    /**
     * Inserts the trips relative to midnight for the given offset, then broadcasts a realtime
     * request. This happens only after an insert through a local provider. firstLoad is cleared by
     * the first such insert and kept in the saved state.
     */
    private void storeTrips(final TripDep[] trips, final int offset) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (trips != null) {
                    try {
                        ContentResolver resolver = getActivity().getContentResolver();
                        if (resolver != null) {
                            ContentProviderClient client = resolver.
                                    acquireContentProviderClient(DepartureProvider.DEPARTURES_URI);
                            if (client != null) {
                                DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                                if (provider != null) {
                                    provider.insertTrips(trips, midnight, offset);
                                    if (firstLoad) {
                                        firstLoad = false;
                                    }
                                    sendRealtimeRequest();
                                }
                                client.release();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Moves forward one day per call and is ignored while a request is in flight.
     */
    private void loadMore() {
        if (!loading) {
            offset++;
            requestTrips(offset, false);
        }
    }

    private void openTrip(int position, boolean following) {
        Cursor cursor = adapter.getCursor();
        if (position >= 0 && cursor != null && cursor.moveToPosition(position)) {
            try {
                Intent trip = new Intent(appContext, TripActivity.class);
                trip.putExtra("tripId", cursor.getInt(1));
                trip.putExtra("route", cursor.getString(5));
                trip.putExtra("headsign", cursor.
                        getString(4));
                trip.putExtra("tripIdentifier", cursor.
                        getString(14));
                trip.putExtra("stopSequence", cursor.
                        getInt(10));
                trip.putExtra("boardingNow", following);
                trip.putExtra("freqencyBased", (cursor.getInt(24) & 0x10) ==
                        0x10);
                startActivity(trip);
            } catch (ActivityNotFoundException e) {
                return;
            }
        }
    }

    /**
     * Holds the fragment weakly so a queued reply does not keep it alive. Replies that arrive
     * after it has been collected are dropped.
     */
    private static class TripsMessageHandler extends Handler {
        private final WeakReference<StopNextTripsFragment> fragmentRef;

        TripsMessageHandler(StopNextTripsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StopNextTripsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            // Only what == 5 is handled, the code requestTrips sends.
            case 5: {
                handleTripsResult(msg);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Auto-scrolling stops once the user touch-scrolls. It resumes after onResume, a header click
     * or a show-all-routes broadcast.
     */
    private void scrollToNextTrip() {
        if (!userScrolling) {
            selectedPosition = adapter.findNextTripPosition();
            tripList.setSelection(selectedPosition);
        }
    }


    public void sendRealtimeRequest() {
        String realtime = getString(R.string.realtime_request_intent);
        if (!TextUtils.isEmpty(realtime)) {
            Intent intent = new Intent(realtime);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Ignored without a stop id or while a request is in flight. loading stays true until the
     * reply arrives.
     */
    public void requestTrips(int offset, boolean earlier) {
        if (TextUtils.isEmpty(stopId) || loading) {
            return;
        }
        loading = true;
        showProgress(true);

        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = 5;
        msg.arg2 = 0;

        // service days
        Calendar day = (Calendar) serviceDay.clone();
        Calendar dayBefore = (Calendar) serviceDay.clone();

        if (offset != 0) {
            day.add(Calendar.DATE, offset);
        }
        dayBefore.add(Calendar.DATE, offset - 1);

        Bundle b = new Bundle();
        b.putString("stopId", stopId);
        b.putInt("routeId", routeId);
        b.putInt("day", DateUtil.toDayNumber(day));
        b.putInt("dayBefore", DateUtil.toDayNumber(dayBefore));
        b.putByte("dayOfWeek", DateUtil.getDayOfWeek(day));
        b.putByte("dayBeforeOfWeek", DateUtil.getDayOfWeek(dayBefore));
        // This is the field, while day and dayBefore use the parameter. Every caller passes the
        // field, so they agree.
        b.putInt("offset", this.offset); // request trips from offset
        b.putBoolean("earlier", earlier);
        b.putLong("midnight", midnight);

        msg.setData(b);
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // delay the message until after the service has attached
            pendingMessage = msg;
        }
    }

    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
        if (loader != null) {
            // The trips cursor replaces the list contents. The alerts cursor is written into the
            // departures instead of being shown.
            if (loader.getId() == tripsLoaderId) {
                adapter.swapCursor(cursor);
                scrollToNextTrip();
            } else if (loader.getId() == alertsLoaderId) {
                storeAlerts(cursor);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 matches the options dialog started from the item click. Operation 1 opens
        // the trip as boarding now, 2 opens it normally, and 3 follows the vehicle.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
            int operation = data.getIntExtra("operation", 0);
            int position = data.getIntExtra("position", 0);
            switch(operation) {
                case 1: {
                    openTrip(position, true);
                    break;
                }

                case 2: {
                    openTrip(position, false);
                    break;
                }

                case 3: {
                    openFollowVehicle(position);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext().getApplicationContext();
        setProviderFlags(true, true);
        prefs = getActivity().getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(showAllRoutesReceiver,
                new IntentFilter(getString(R.string.broadcast_show_all_routes)));
        timezone = getString(R.string.timezone);
        midnight = DateUtil.getMidnight(timezone);
        serviceDay = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        serviceDay = computeServiceDay(serviceDay);
        if (savedInstanceState != null) {
            firstLoad = savedInstanceState.getBoolean("firstLoad", true);
        }

        // arguments
        Bundle args = getArguments();
        stopId = args.getString("stopId");
        routeId = args.getInt("routeId", 0);

        // loader
        if (tripsLoader == null) {
            tripsLoader = getLoaderManager().initLoader(tripsLoaderId, null, this);
        } else {
            tripsLoader = getLoaderManager().restartLoader(tripsLoaderId, null, this);
        }
        // realtime
        hasRealtime = getResources().getBoolean(R.bool.has_realtime);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == tripsLoaderId) {
            String[] projection = {
                    "_id",
                    "trip_id",
                    "departure",
                    "scheduled_departure",
                    "headsign",
                    "route_short_name",
                    "route_type",
                    "route_color",
                    "route_color_text",
                    "predicted",
                    "sequence",
                    "vehicle_id",
                    "stop_id",
                    "reverse_stop_id",
                    "trip_identifier",
                    "agency_id",
                    "wheelchair",
                    "status",
                    "terminus",
                    "hash",
                    "start",
                    "end",
                    "header",
                    "cancelled",
                    "direction",
                    "occupancy",
                    "res1",
            };
            loader = new CursorLoader(getActivity(),
                    DepartureProvider.DEPARTURES_URI, projection, null, null, null);
        } else if (id == alertsLoaderId) {
            String[] projection = {
                    "_id",
                    "hash",
                    "route_id",
                    "trip_id",
                    "header",
                    "cancelled"
            };
            long currentTime = System.currentTimeMillis() / 1000;
            // Alert start and end are compared as epoch seconds. The window is fixed when the
            // loader is created, and onResume restarts the loader to refresh it.
            String selection = "((start=0 AND end=0) OR (start <= " + currentTime + " AND end >= " +
                    currentTime + ")) AND trip_id!=''";
            loader = new CursorLoader(getActivity(),
                    ServiceAlertProvider.ALERTS_URI, projection, selection, null, null);
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        View root = inflater.inflate(R.layout.fragment_stop_next_trips, container, false);
        tripList = (CustomListView) root.findViewById(R.id.trips);

        // header view
        View header = inflater.inflate(R.layout.list_item_nexttrip_header, null);
        earlierTripsView = (TextView) header.findViewById(R.id.earlier_trips);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                earlierTripsView.setVisibility(View.GONE);
                offset = 0;
                userScrolling = false;
                showProgress(true);
                requestTrips(offset, true);
            }
        });

        // footer view
        View footer = inflater.inflate(R.layout.list_item_nexttrip_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        tripList.addHeaderView(header, null, true);
        tripList.addFooterView(footer, null, true);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new NextTripsAdapter(getActivity(), null, 0);
        tripList.setAdapter(adapter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tripList.setNestedScrollingEnabled(true);
        }

        tripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // List positions include the header view, so it is removed to get the cursor
                // position.
                position = position - tripList.getHeaderViewsCount();
                Integer realtimeTag = (Integer) view.getTag(R.id.tag_0);
                String vehicleId = (String) view.getTag(R.id.tag_1);
                Integer type = (Integer) view.getTag(R.id.tag_2);
                if (realtimeTag != null && realtimeTag > 0 && vehicleId != null &&
                        vehicleId.length() > 0) {
                    // Makes onPause pass fullNotify false while the dialog is up. onResume clears
                    // it.
                    optionsDialogOpen = true;
                    try {
                        Intent options = new Intent(getActivity(), StopNextTripsOptionsDialogActivity.class);
                        options.putExtra("type", type);
                        options.putExtra("position", position);
                        options.putExtra("vehicle", true);
                        startActivityForResult(options, 3);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    openTrip(position, false);
                }
            }
        });

        tripList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolling = true;
                }
                // load more trips when the end of the list is reached
                if (flingScroll) {
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // check for end of list
                        if(tripList.getCount() - 1 == tripList.getLastVisiblePosition()) {
                            loadMore();
                        }
                    } else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        // check for end of list
                        if (tripList.getCount() - 1 == tripList.getLastVisiblePosition()) {
                            loadMore();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // do nothing
            }
        });

        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        nextDayView = (TextView) root.findViewById(R.id.next_day);

        if (savedInstanceState != null) {
            // The saved route filter overrides the one read from the arguments in onCreate.
            routeId = savedInstanceState.getInt("routeId", 0);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(showAllRoutesReceiver);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        deliverCursor(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader != null && loader.getId() == tripsLoaderId) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel the refresh runnable
        handler.removeCallbacks(refreshRunnable);
        setProviderFlags(true, !optionsDialogOpen);
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        optionsDialogOpen = false;
        userScrolling = false;
        SharedPreferences pref = appContext.getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
        flingScroll = pref.getBoolean("flingScroll", flingScroll);
        handler.removeCallbacks(refreshRunnable);
        // start the refresh runnable
        handler.postDelayed(refreshRunnable, 200);
        // Every resume reloads from the service day, dropping days loaded earlier.
        offset = 0;
        if (!TextUtils.isEmpty(stopId)) {
            requestTrips(offset, false);
        }
        if (alertsLoader == null) {
            alertsLoader = getLoaderManager().initLoader(alertsLoaderId, null, this);
        } else {
            alertsLoader = getLoaderManager().restartLoader(alertsLoaderId, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("routeId", routeId);
        outState.putBoolean("firstLoad", firstLoad);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // bind to service
        Intent intent = new Intent(appContext, TransitService.class);
        serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // serviceBound is set when bindService succeeds and stays through a disconnect.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}

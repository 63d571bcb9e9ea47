/*
 * Drives the app screen by screen with native graphics, saving each decor view as a PNG after
 * giving loaders and realtime requests time to run. The test starts PredictionServer on port 8765
 * with a copy of the feed, appends arrival and position lines for the next departures it finds,
 * and broadcasts a realtime request so the departures screen picks them up. It then taps departure
 * rows in order until it has opened a TripActivity and gone through the options dialog to
 * FollowVehicleActivity. Last, it uses a trip stop's overflow menu to reach the facilities screen,
 * and the server is stopped in finally.
 */
package co.weltevan.syd.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import info.nornevik.core.R;
import info.nornevik.core.ui.FollowVehicleActivity;
import info.nornevik.core.ui.StopNextTripsActivity;
import info.nornevik.core.ui.StopNextTripsOptionsDialogActivity;
import info.nornevik.core.ui.TripActivity;
import info.nornevik.realtime.server.PredictionServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (the manifest's providers, the realtime stand-in on the feed
 * stubs/feed.csv), opens the launcher and, from the timetable stop Town Hall Station, its next
 * departures, the options of a realtime departure, the trip, the followed vehicle and a stop's
 * facilities, and writes each screen to target/screens/NAME.png. Not part of the normal test run:
 * mvn -q -B test -Dtest=AppScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreens {

    /**
     * Builds and sets up the activity, then waits and saves it through the overload below.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent, String name) throws Exception {
        return open(Robolectric.buildActivity(type, intent).setup().get(), name);
    }

    /** Saves the activity once its loaders and the realtime requests have had three seconds. */
    private static <T extends Activity> T open(T activity, String name) throws Exception {
        // idleUntil gives up only after its 20 s limit, so this always waits the full three
        // seconds of wall time.
        long shown = System.currentTimeMillis() + 3000;
        AppStart.idleUntil(() -> System.currentTimeMillis() > shown);
        return save(activity, name);
    }

    private static <T extends Activity> T save(T activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be set up;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream fails
        // instead.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
        return activity;
    }

    /** Taps the list row of the departure at the cursor position p as a user would. */
    private static Intent tap(Activity activity, ListView list, int p) {
        // The list has a header row ahead of the cursor rows, so cursor position p is list
        // position p + 1; a fresh row view is built with getView and passed as the clicked view.
        list.performItemClick(list.getAdapter().getView(p + 1, null, list), p + 1, 0);
        // Returns and consumes the intent that the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        // The stand-in reads stubs/feed.csv and, once the stop's departures are listed, predictions
        // and positions for the next of them.
        Path feed = Paths.get("target/screens/feed.csv");
        Files.createDirectories(feed.getParent());
        // The feed is copied under target, so the lines appended below never touch stubs/feed.csv;
        // REPLACE_EXISTING resets the copy on each run.
        Files.copy(Paths.get("stubs/feed.csv"), feed, StandardCopyOption.REPLACE_EXISTING);
        PredictionServer server = new PredictionServer(feed);
        // Port 8765 must be free; the server stays up until the finally block.
        server.start(8765);
        try {
            AppStart.start();
            // launch returns a controller that is already set up, so get gives the resumed
            // launcher activity.
            save(AppStart.launch().get(), "launcher");

            Intent stop = new Intent(RuntimeEnvironment.getApplication(), StopNextTripsActivity.class)
                    .putExtra("stopId", "200070").putExtra("stopName", "Town Hall Station");
            StopNextTripsActivity departures = Robolectric.buildActivity(StopNextTripsActivity.class, stop).setup().get();
            ListView list = (ListView) departures.findViewById(R.id.trips);
            // Waits until the list has more than two rows and has scrolled off position 0; the
            // first visible position minus one is then used as the cursor position of the next
            // departure.
            AppStart.idleUntil(() -> list.getCount() > 2 && list.getFirstVisiblePosition() > 0);
            // Unwraps the header adapter to reach the CursorAdapter and its cursor, whose rows are
            // the departures.
            Cursor c = ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
            StringBuilder lines = new StringBuilder();
            // Starts at the first visible departure and writes lines for at most three departures,
            // with delay 2, 1 and 0; the loop also ends when the cursor runs out of rows.
            for (int p = list.getFirstVisiblePosition() - 1, delay = 2; c.moveToPosition(p) && delay >= 0; p++, delay--) {
                // Column 3 is read as epoch milliseconds, both sides are cut to whole minutes
                // before subtracting, and then the delay is added; for example, a departure 5
                // minutes ahead with delay 2 gives 7.
                long min = c.getLong(3) / 60000 - System.currentTimeMillis() / 60000 + delay;
                // Column 14 is the key in both the arrival line and the position line; the last
                // arrival field is delay + 1, so it is 3, 2 and 1 in turn.
                lines.append("arrival,200070,").append(c.getString(14)).append(',').append(min).append(",0,").append(delay + 1)
                        .append("\nposition,").append(c.getString(14)).append(",T,-33.8760,151.2068,180,10,30\n");
            }
            Files.write(feed, lines.toString().getBytes("UTF-8"), StandardOpenOption.APPEND);
            // The request is broadcast only after the lines are written, so the fetch it triggers
            // can find them.
            departures.sendBroadcast(new Intent(departures.getString(R.string.realtime_request_intent)));
            open(departures, "next_departures");

            TripActivity tripActivity = null;
            boolean followed = false;
            // Cursor position of the first visible departure, the first one that received lines
            // above.
            int next = list.getFirstVisiblePosition() - 1;
            // The loop ends once both a trip screen and the follow flow have been opened, or when
            // the rows run out.
            for (int p = 0; p < list.getCount() - 2 && (!followed || tripActivity == null); p++) {
                Intent options = tap(departures, list, p);
                // A row that starts TripActivity directly is used only from position next onward,
                // and only for the first such row.
                if (tripActivity == null && p >= next && options.getComponent().getClassName().equals(TripActivity.class.getName())) {
                    tripActivity = open(TripActivity.class, options, "trip");
                } else if (!followed && options.getComponent().getClassName().equals(StopNextTripsOptionsDialogActivity.class.getName())) {
                    StopNextTripsOptionsDialogActivity dialog = open(StopNextTripsOptionsDialogActivity.class,
                            options, "departure_options");
                    ListView choices = (ListView) dialog.findViewById(R.id.options_list);
                    // Options row 2 is clicked with id 3, after which the dialog holds a result
                    // intent.
                    choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 3);
                    // Robolectric does not deliver activity results by itself, so the dialog's
                    // result is handed to departures under the intent that started the dialog.
                    shadowOf(departures).receiveResult(options, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
                    // The activity that departures starts in response to the result is opened as
                    // FollowVehicleActivity and saved.
                    open(FollowVehicleActivity.class, shadowOf(departures).getNextStartedActivity(), "follow_vehicle");
                    followed = true;
                }
            }

            ListView stops = (ListView) tripActivity.findViewById(R.id.stops);
            // Clicking the overflow button of the trip's first stop row shows a popup menu.
            stops.getAdapter().getView(0, null, stops).findViewById(R.id.overflow).performClick();
            // The latest popup's content view is read as a ListView through the application
            // shadow, and its first item is clicked.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
            Intent facilities = shadowOf(tripActivity).getNextStartedActivity();
            // Gives the started intent the explicit class that the manifest resolves it to, as the
            // platform would do when starting it.
            facilities.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                    .getPackageManager().resolveActivity(facilities, 0).activityInfo.name);
            open(AccessibilityActivity.class, facilities, "stop_facilities");
        } finally {
            // Runs even when a step above throws, so the server is always stopped and the port
            // released.
            server.stop();
        }
    }
}

package info.nornevik.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.util.TMApplication;

/**
 * Answers the realtime request broadcast sent once departures are stored: off the main thread, it
 * reads the stop of the stored departures and has the application fetch that stop's predictions.
 */
public class RealtimeRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String stopId = null;
                Cursor c = context.getContentResolver().query(DepartureProvider.DEPARTURES_URI,
                        new String[]{"stop_id"}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        stopId = c.getString(0);
                    }
                    c.close();
                }
                if (stopId != null) {
                    ((TMApplication) context.getApplicationContext()).updateDepartures(stopId);
                }
                result.finish();
            }
        }).start();
    }
}

package info.nornevik.core.util;

import android.app.Application;

/**
 * The transit application: fetches realtime data and stores it in the providers. Each update
 * returns the number of rows stored.
 */
public abstract class TMApplication extends Application {

    public abstract void closeChannel();

    public abstract int updateDepartures(String stopIdentifier);

    public abstract int updateNextTrips(String stopIdentifier);

    public abstract int updateTripStops(String tripIdentifier);

    public abstract int updateVehiclePosition(String vehicleIdentifier);
}

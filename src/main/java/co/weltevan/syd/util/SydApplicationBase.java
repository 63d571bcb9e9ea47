/*
 * Extends TMApplication to fill local content providers with realtime data fetched over HTTP. Each
 * update override forwards to a sync method. The sync method builds a URL from the
 * prediction_host_leg string resource plus a path and an identifier, downloads the body with
 * fetchBytes and parses it as a protobuf message. It then inserts one row per arrival, stop or
 * position into the matching provider, reached through a ContentProviderClient whose local
 * provider object is cast to its concrete class. Observers are notified once after the inserts,
 * and each sync returns how many rows it inserted.
 */
package co.weltevan.syd.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;

import co.weltevan.syd.lite.R;

import com.google.protobuf.InvalidProtocolBufferException;

import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.NextTripProvider;
import info.nornevik.core.provider.TripProvider;
import info.nornevik.core.provider.VehicleProvider;
import info.nornevik.core.util.TMApplication;
import info.nornevik.core.util.TimeZoneUtil;
import info.nornevik.realtime.proto.Arrival;
import info.nornevik.realtime.proto.ArrivalsResponse;
import info.nornevik.realtime.proto.TripResponse;
import info.nornevik.realtime.proto.VehiclePosition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SydApplicationBase extends TMApplication {

    /**
     * gRPC channel released by closeChannel; shutdown is called only when the field holds a
     * channel.
     */
    private io.grpc.ManagedChannel channel = null;

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1, then returns
     * the collected bytes. A body of zero bytes yields an empty array, which every sync method
     * treats the same as a failed fetch.
     */
    private byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            bo.write(buffer, 0, bytesRead);
        }

        byte[] responseBytes;
        if (bo != null) {
            try {
                responseBytes = bo.toByteArray();
                bo.close();
            } catch (IOException e) {
                responseBytes = null;
                e.printStackTrace();
            }
        } else {
            responseBytes = null;
        }
        return responseBytes;
    }

    private HttpURLConnection openConnection(String path) throws IOException {
        URL url = new URL(path);
        HttpURLConnection connection;
        if (path.startsWith("https://")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        return connection;
    }

    /**
     * Performs a GET, the default method of HttpURLConnection, and returns the body. It returns
     * null when opening, connecting or reading throws IOException, and getInputStream throws for
     * HTTP error statuses.
     */
    private byte[] fetchBytes(String path) {
        byte[] result = null;
        InputStream is = null;
        HttpURLConnection connection = null;

        try {
            connection = openConnection(path);
            is = connection.getInputStream();
            result = readStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cleanup runs whether or not the read succeeded; a failure to close is ignored because
        // the bytes, if any, have already been read.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
        if (connection != null) {
            connection.disconnect();
        }

        return result;
    }

    @Override
    public void closeChannel() {
        if (channel != null) {
            channel.shutdown();
        }
    }

    @Override
    public int updateDepartures(String stopIdentifier) {
        // Delegates so the same provider-filling logic can also be called directly as
        // syncDepartures.
        return syncDepartures(stopIdentifier);
    }

    /**
     * Returns the number of rows inserted. It is 0 when the fetch fails, the body is empty,
     * parsing throws InvalidProtocolBufferException, or the provider is not available in this process.
     */
    public int syncDepartures(String stopIdentifier) {
        int numberOfDepartures = 0;
        byte[] result = fetchBytes(getString(R.string.prediction_host_leg) + "/arrivals/" + stopIdentifier);

        if (result != null && result.length > 0) {
            try {
                ArrivalsResponse arrivals = ArrivalsResponse.parseFrom(result);
                if (arrivals != null) {
                    ContentResolver resolver = getContentResolver();
                    ContentProviderClient client = resolver.acquireContentProviderClient(DepartureProvider.REALTIMES_URI);
                    if (client != null) {
                        // getLocalContentProvider returns null when the provider runs in another
                        // process, so the cast and the inserts below happen only for an in-process
                        // provider.
                        DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                        if (provider != null) {
                            for (Arrival departure : arrivals.getArrivalsList()) {
                                // Example: a predicted time of 1700000125 s becomes 1700000125000
                                // ms and is truncated to 1700000100000 ms, dropping the 25
                                // seconds.
                                long predictedDeparture = departure.getPredictedTime();
                                // predictedDeparture is in seconds
                                predictedDeparture = predictedDeparture * 1000;
                                // ensure the predicted departure has no seconds by truncating it to the minute
                                predictedDeparture = (predictedDeparture / 60000) * 60000;

                                ContentValues values = new ContentValues();
                                values.put("trip_identifier", departure.getTripIdentifier());
                                values.put("predicted_departure", predictedDeparture);
                                values.put("vehicle_id", departure.getTripIdentifier());
                                // Only status 103 writes a status value, as the text CANCELLED;
                                // any other status leaves the column out of the row.
                                if (departure.getStatus() == 103) {
                                    values.put("status", "CANCELLED");
                                }
                                values.put("occupancy", departure.getOccupancy());
                                provider.insert(DepartureProvider.REALTIMES_URI, values);
                                ++numberOfDepartures;
                            }
                            // The departures list and the joined view are notified once, after all
                            // rows are in, rather than once per insert.
                            resolver.notifyChange(DepartureProvider.DEPARTURES_URI, null);
                            resolver.notifyChange(DepartureProvider.DEPVIEW_URI, null);
                        }
                        // close() exists from API level 24 (N); older releases use release(). The
                        // client is released even when the local provider was null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            client.close();
                        } else {
                            client.release();
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        return numberOfDepartures;
    }

    @Override
    public int updateNextTrips(String stopIdentifier) {
        return syncNextTrips(stopIdentifier);
    }

    /**
     * Fills NextTripProvider from the same arrivals endpoint as syncDepartures and returns the
     * number of rows inserted, 0 in the same failure cases. Unlike syncDepartures, it skips old
     * departures, stores the raw numeric status and writes no occupancy.
     */
    public int syncNextTrips(String stopIdentifier) {
        int numberOfDepartures = 0;
        byte[] result = fetchBytes(getString(R.string.prediction_host_leg) + "/arrivals/" + stopIdentifier);

        if (result != null && result.length > 0) {
            try {
                ArrivalsResponse arrivals = ArrivalsResponse.parseFrom(result);
                if (arrivals != null) {
                    ContentResolver resolver = getContentResolver();
                    ContentProviderClient client = resolver.acquireContentProviderClient(NextTripProvider.REALTIMES_URI);
                    if (client != null) {
                        NextTripProvider provider = (NextTripProvider) client.getLocalContentProvider();
                        if (provider != null) {
                            for (Arrival departure : arrivals.getArrivalsList()) {
                                long predictedDeparture = departure.getPredictedTime();
                                // predictedDeparture is in seconds
                                predictedDeparture = predictedDeparture * 1000;
                                // ensure the predicted departure has no seconds by truncating it to the minute
                                predictedDeparture = (predictedDeparture / 60000) * 60000;
                                // departures more than eight hours in the past are not stored
                                if (predictedDeparture < System.currentTimeMillis() - 8 * 60 * 60 * 1000L) {
                                    // Example: at a current time of 1700030000000 ms the cutoff is
                                    // 1700030000000 - 28800000 = 1700001200000 ms, so a departure
                                    // at 1700000100000 ms is skipped and not counted.
                                    continue;
                                }

                                ContentValues values = new ContentValues();
                                values.put("trip_identifier", departure.getTripIdentifier());
                                values.put("predicted_departure", predictedDeparture);
                                values.put("vehicle_id", departure.getTripIdentifier());
                                // The status is written as the integer from the message, without
                                // the CANCELLED mapping used for departures and trip stops.
                                values.put("status", departure.getStatus());
                                provider.insert(NextTripProvider.REALTIMES_URI, values);
                                ++numberOfDepartures;
                            }
                            // Notified once after the loop, even when every departure was skipped
                            // and nothing was inserted.
                            resolver.notifyChange(NextTripProvider.DEPARTURES_URI, null);
                            resolver.notifyChange(NextTripProvider.DEPVIEW_URI, null);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            client.close();
                        } else {
                            client.release();
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        return numberOfDepartures;
    }

    @Override
    public int updateTripStops(String tripIdentifier) {
        return syncTripStops(tripIdentifier);
    }

    /**
     * Fills TripProvider with one row per stop of the trip and stores each predicted time as
     * minutes since local midnight rather than epoch milliseconds. Returns the number of rows
     * inserted, or 0 when the fetch, the parse or the provider lookup fails.
     */
    public int syncTripStops(String tripIdentifier) {
        int numberOfStops = 0;
        // The offset for the zone named by the timezone resource is computed once before the loop
        // and subtracted from each epoch millisecond value below.
        final long tzOffset = TimeZoneUtil.getOffset(getString(R.string.timezone));
        byte[] result = fetchBytes(getString(R.string.prediction_host_leg) + "/trip/" + tripIdentifier);

        if (result != null && result.length > 0) {
            try {
                TripResponse trip = TripResponse.parseFrom(result);
                if (trip != null) {
                    ContentResolver resolver = getContentResolver();
                    ContentProviderClient client = resolver.acquireContentProviderClient(TripProvider.REALTIMES_URI);
                    if (client != null) {
                        TripProvider provider = (TripProvider) client.getLocalContentProvider();
                        if (provider != null) {
                            for (Arrival stop : trip.getStopsList()) {
                                // Example with an offset of 0: 1700000125 s becomes 1700000100000
                                // ms, which is 28333335 whole minutes, and 28333335 % 1440 is
                                // 1335, that is 22:15.
                                long predictedDeparture = stop.getPredictedTime();

                                // predicted departure is in seconds (epoch)
                                predictedDeparture = predictedDeparture * 1000;
                                // ensure the predicted departure has no seconds by truncating it to the minute
                                predictedDeparture = (predictedDeparture / 60000) * 60000;
                                // convert epoch time to minutes since midnight
                                predictedDeparture = (predictedDeparture - tzOffset) / 60000 % 1440;

                                ContentValues values = new ContentValues();
                                values.put("stop_identifier", stop.getStopIdentifier());
                                values.put("predicted_departure", predictedDeparture);
                                // As in syncDepartures, only status 103 adds a status value.
                                if (stop.getStatus() == 103) {
                                    values.put("status", "CANCELLED");
                                }
                                provider.insert(TripProvider.REALTIMES_URI, values);
                                ++numberOfStops;
                            }
                            // The trip list and the joined trip view are notified once, after all
                            // stops are inserted.
                            resolver.notifyChange(TripProvider.TRIP_URI, null);
                            resolver.notifyChange(TripProvider.TRIPVIEW_URI, null);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            client.close();
                        } else {
                            client.release();
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        return numberOfStops;
    }

    @Override
    public int updateVehiclePosition(String vehicleIdentifier) {
        return syncVehiclePosition(vehicleIdentifier);
    }

    /**
     * Stores the single position message returned for the vehicle, so the result is 1 after an
     * insert and 0 otherwise.
     */
    public int syncVehiclePosition(String vehicleIdentifier) {
        int numberOfPositions = 0;
        byte[] result = fetchBytes(getString(R.string.prediction_host_leg) + "/position/" + vehicleIdentifier);

        if (result != null && result.length > 0) {
            try {
                VehiclePosition vehicle = VehiclePosition.parseFrom(result);
                if (vehicle != null) {
                    ContentResolver resolver = getContentResolver();
                    // VEHICLES_URI is used to acquire the client, to insert the row and to notify
                    // observers.
                    ContentProviderClient client = resolver.acquireContentProviderClient(VehicleProvider.VEHICLES_URI);
                    if (client != null) {
                        VehicleProvider provider = (VehicleProvider) client.getLocalContentProvider();
                        if (provider != null) {
                            ContentValues values = new ContentValues();
                            values.put("vehicle_id", vehicle.getVehicleId());
                            values.put("vehicle_label", vehicle.getVehicleLabel());
                            values.put("lat", vehicle.getLatitude());
                            values.put("lon", vehicle.getLongitude());
                            values.put("heading", vehicle.getHeading());
                            values.put("speed", vehicle.getSpeed());
                            values.put("timestamp", vehicle.getTimestamp());
                            provider.insert(VehicleProvider.VEHICLES_URI, values);
                            ++numberOfPositions;

                            // Notifies VEHICLES_URI, whereas the list-based sync methods notify
                            // their list and joined URIs.
                            resolver.notifyChange(VehicleProvider.VEHICLES_URI, null);
                        }
                        // Same API-level split as the other sync methods; the client is released
                        // whether or not the insert ran.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            client.close();
                        } else {
                            client.release();
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        return numberOfPositions;
    }

}

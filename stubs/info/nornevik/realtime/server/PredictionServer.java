// Stand-in for the realtime prediction server: GET /arrivals/{stopId}, /trip/{tripIdentifier} and
// /position/{vehicleId} answer with protobuf bodies computed from a feed file (see stubs/feed.csv).
package info.nornevik.realtime.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import info.nornevik.realtime.proto.Arrival;
import info.nornevik.realtime.proto.ArrivalsResponse;
import info.nornevik.realtime.proto.TripResponse;
import info.nornevik.realtime.proto.VehiclePosition;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Feed lines, read on every request, times relative to the moment of the answer:
 * {@code arrival,stopId,tripIdentifier,minutesFromNow,status,occupancy} and
 * {@code position,vehicleId,label,latitude,longitude,heading,speed,secondsAgo}; '#' starts a comment.
 * An arrival line is a prediction for both its stop's arrivals and its trip's stops.
 */
public class PredictionServer {

    private final Path feed;
    private HttpServer server;

    public PredictionServer(Path feed) {
        this.feed = feed;
    }

    public static void main(String[] args) throws IOException {
        Path feed = Paths.get(args.length > 0 ? args[0] : "stubs/feed.csv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new PredictionServer(feed).start(port);
        System.out.println("Prediction server on port " + port + ", feed " + feed.toAbsolutePath());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = path.length == 3 && "GET".equals(exchange.getRequestMethod()) ? answer(path[1], path[2]) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The body for /kind/id, or null when the feed holds nothing for it. */
    byte[] answer(String kind, String id) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        List<Arrival> arrivals = new ArrayList<>();
        for (String line : Files.readAllLines(feed, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (f[0].equals("arrival") && (kind.equals("arrivals") && f[1].equals(id)
                    || kind.equals("trip") && f[2].equals(id))) {
                arrivals.add(Arrival.newBuilder().setStopIdentifier(f[1]).setTripIdentifier(f[2])
                    .setPredictedTime(now + Long.parseLong(f[3]) * 60).setStatus(Integer.parseInt(f[4]))
                    .setOccupancy(Integer.parseInt(f[5])).build());
            } else if (f[0].equals("position") && kind.equals("position") && f[1].equals(id)) {
                return VehiclePosition.newBuilder().setVehicleId(f[1]).setVehicleLabel(f[2])
                    .setLatitude(Double.parseDouble(f[3])).setLongitude(Double.parseDouble(f[4]))
                    .setHeading(Float.parseFloat(f[5])).setSpeed(Float.parseFloat(f[6]))
                    .setTimestamp(now - Long.parseLong(f[7])).build().toByteArray();
            }
        }
        if (arrivals.isEmpty()) {
            return null;
        }
        arrivals.sort(Comparator.comparingLong(Arrival::getPredictedTime));
        return kind.equals("trip") ? TripResponse.newBuilder().addAllStops(arrivals).build().toByteArray()
            : ArrivalsResponse.newBuilder().addAllArrivals(arrivals).build().toByteArray();
    }
}

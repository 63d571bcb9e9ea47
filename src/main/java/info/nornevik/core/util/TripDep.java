package info.nornevik.core.util;

/**
 * One departure at a stop, as TransitService answers request 5 and DepartureProvider.insertTrips
 * stores it.
 */
public class TripDep {
    public int tripId;
    /** Scheduled departure in minutes from midnight of the day asked for; past 1440 after it. */
    public int departure;
    public String headsign;
    public int routeId;
    public String routeShortName;
    public int routeType;
    public String routeColor;
    public String routeColorText;
    /** Stop sequence of this stop on the trip. */
    public int sequence;
    public String stopId;
    public String reverseStopId;
    /** Realtime identifier of the trip. */
    public String tripIdentifier;
    public String agencyId;
    /** 1 when the trip is wheelchair accessible. */
    public int wheelchair;
    /** 1 when this stop ends the trip. */
    public int terminus;
    /** Trip flags: 0x2 no default service message, 0x10 frequency based, and the direction. */
    public int direction;
    /** Platform or stand description. */
    public String res1;
}

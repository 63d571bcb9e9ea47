package info.nornevik.core.util;

/**
 * One stop of a trip, as TransitService answers request 11 and TripProvider.insertStops stores it.
 */
public class Stop {
    /** Timetable row id of the stop. */
    public int id;
    /** Public stop identifier, the one realtime predictions and facilities name. */
    public String stopId;
    public String name;
    /** Latitude and longitude in millionths of a degree. */
    public int lat;
    public int lon;
    public int sequence;
    /** Scheduled departure in minutes from the trip's service-day midnight. */
    public int departure;
    /** 1 when passengers may board here. */
    public int boarding;
    /** Platform or stand description. */
    public String res1;
}

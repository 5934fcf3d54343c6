/*
 * Gson maps the router's snake_case keys directly onto the public fields. The lists start empty,
 * so a walk leg, which carries no stops, reads as an empty list rather than null. route_type is an
 * Integer and stays null when absent.
 */
package com.cyrotia.audioguide.data.transport.graphhopper;

import java.util.ArrayList;
import java.util.List;

/**
 * A leg of a transit path as the router writes it: type "walk" or "pt", ISO departure and
 * arrival times, its line ([lng, lat] points); a ride adds its line's id, GTFS route type,
 * headsign and stops.
 */
public class Leg {

    public String type;
    public String departure_time;
    public String arrival_time;
    public double distance;
    public Geometry geometry;
    public String route_id;
    public Integer route_type;
    public String trip_headsign;
    public List<Stop> stops = new ArrayList<>();

    public String getType() {
        return type;
    }

    public static class Geometry {
        /**
         * Each inner list is one point, longitude first: [13.4, 52.5] is lon 13.4, lat 52.5.
         */
        public List<List<Double>> coordinates = new ArrayList<>();
    }

    public static class Stop {
        public String stop_name;
        public StopGeometry geometry;
    }

    public static class StopGeometry {
        public List<Double> coordinates = new ArrayList<>();
    }
}

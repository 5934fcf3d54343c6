/*
 * Converts a GraphHopper transit Graph into the map's TransportGraph, with one itinerary per path
 * and one leg per router leg. It also passes the app's transport flags through to TransportStyles.
 * For each leg, the times are parsed from ISO-8601 instants into epoch milliseconds, and the mode
 * comes from walk or the GTFS route type. The geometry is flattened into a text of "lon lat;"
 * pairs after the "POINTS" prefix. An itinerary's start and end are taken from its first and last
 * legs.
 */
package routing;

import app.ui.listeners.TransportStyles;

import com.cyrotia.audioguide.data.transport.From;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.LegGeometry;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.data.transport.To;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.data.transport.graphhopper.Graph;
import com.cyrotia.audioguide.data.transport.graphhopper.Leg;
import com.cyrotia.audioguide.data.transport.graphhopper.Path;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The transit router's answer in the map's itinerary form, as GraphHopperHelper builds it from the local graph. */
public final class TransportUtils {

    private TransportUtils() {
    }

    /** The router's pt.blocked_route_types for the app's transport flags. */
    public static int getBlockedRouteTypes(int flags) {
        return TransportStyles.toBlockedRouteTypes(flags);
    }

    /** WALK for a walk, else the mode of the ride's GTFS route type. */
    public static String getLegType(Leg leg) {
        // A null route_type is passed on as -1, so TransportStyles receives an unknown type
        // instead of the unboxing throwing NullPointerException.
        return "walk".equals(leg.type) ? "WALK" : TransportStyles.getMode(leg.route_type == null ? -1 : leg.route_type);
    }

    public static boolean isTypeAllowed(int flags, String type) {
        return TransportStyles.isModeEnabled(flags, type);
    }

    public static TransportGraph toTransportGraph(Graph graph) {
        ArrayList<Itinerary> itineraries = new ArrayList<>();
        for (Path path : graph.getPaths()) {
            Itinerary itinerary = new Itinerary();
            List<com.cyrotia.audioguide.data.transport.Leg> legs = new ArrayList<>();
            for (Leg l : path.getLegs()) {
                com.cyrotia.audioguide.data.transport.Leg leg = new com.cyrotia.audioguide.data.transport.Leg();
                // Instant.parse accepts only ISO-8601 instant text. Anything else throws
                // DateTimeParseException, which stops the whole conversion.
                leg.setStartTime(Instant.parse(l.departure_time).toEpochMilli());
                leg.setEndTime(Instant.parse(l.arrival_time).toEpochMilli());
                // Truncates to whole seconds, so 90,500 ms becomes 90 s.
                leg.setDuration(TimeUnit.MILLISECONDS.toSeconds(leg.getEndTime() - leg.getStartTime()));
                leg.setDistance(l.distance);
                leg.setMode(getLegType(l));
                // The coordinates are GeoJSON pairs in [lon, lat] order, which is why index 0 goes
                // to setLon. When the geometry is missing, the line is empty and from and to get
                // no coordinates.
                List<List<Double>> line = l.geometry == null ? new ArrayList<>() : l.geometry.coordinates;
                From from = new From();
                To to = new To();
                if (!line.isEmpty()) {
                    from.setLon(line.get(0).get(0));
                    from.setLat(line.get(0).get(1));
                    to.setLon(line.get(line.size() - 1).get(0));
                    to.setLat(line.get(line.size() - 1).get(1));
                }
                // from always starts at stop sequence 0. to gets a sequence only for rides, where
                // it is the index of the last stop.
                from.setStopSequence(0);
                StringBuilder points = new StringBuilder("POINTS");
                if ("pt".equals(l.type)) {
                    leg.setRoute(l.route_id);
                    leg.setHeadsign(l.trip_headsign);
                    // For a ride with stops s0 to s3, this gives 3.
                    to.setStopSequence(l.stops.size() - 1);
                    if (!l.stops.isEmpty()) {
                        from.setName(l.stops.get(0).stop_name);
                        to.setName(l.stops.get(l.stops.size() - 1).stop_name);
                    }
                    // Rides are drawn through their stops, walks along their line.
                    for (Leg.Stop stop : l.stops) {
                        // Each stop adds its own lon and lat in the same order as a line point.
                        // For example, two stops give "POINTS30.3 59.9;30.4 59.95;".
                        points.append(stop.geometry.coordinates.get(0)).append(" ").append(stop.geometry.coordinates.get(1)).append(";");
                    }
                } else {
                    for (List<Double> c : line) points.append(c.get(0)).append(" ").append(c.get(1)).append(";");
                }
                leg.setFrom(from);
                leg.setTo(to);
                LegGeometry geometry = new LegGeometry();
                geometry.setPoints(points.toString());
                // The length counts the coordinates of the leg's line even for rides, whose points
                // text was built from the stops, so it can differ from the number of pairs in that
                // text.
                geometry.setLength(line.size());
                leg.setLegGeometry(geometry);
                legs.add(leg);
            }
            // A path with no legs leaves the itinerary's times at their defaults, and the duration
            // below is then computed from those defaults.
            if (!legs.isEmpty()) {
                itinerary.setStartTime(legs.get(0).getStartTime());
                itinerary.setEndTime(legs.get(legs.size() - 1).getEndTime());
            }
            // Whole seconds from the first departure to the last arrival, waits between legs
            // included. A first departure at 10:00 and a last arrival at 10:25 give 1500.
            itinerary.setDuration(TimeUnit.MILLISECONDS.toSeconds(itinerary.getEndTime() - itinerary.getStartTime()));
            itinerary.setLegs(legs);
            itineraries.add(itinerary);
        }
        Plan plan = new Plan();
        plan.setItineraries(itineraries);
        TransportGraph transportGraph = new TransportGraph();
        transportGraph.setPlan(plan);
        return transportGraph;
    }
}

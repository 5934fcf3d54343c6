/*
 * Translates between the app's transport bit flags, GTFS route types and mode names, and picks map
 * colours for legs. getMode names a leg, isModeEnabled checks a mode name against the flags, and
 * toBlockedRouteTypes turns the flags into the mask of blocked route types.
 */
package app.ui.listeners;

import com.conveyal.gtfs.GTFSFeed;
import com.conveyal.gtfs.model.Route;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.graphhopper.Trip;
import com.graphhopper.gtfs.GraphHopperGtfs;

/**
 * Transport modes of the map's routes. The app's transport flags hold one bit per GTFS route
 * type 0..6, bit (type + 1) set when that type may be used: 254 allows all of them.
 */
public final class TransportStyles {

    /** Modes by GTFS route type (0 tram, 1 subway, 2 rail, 3 bus, 4 ferry, 5 cable car, 6 gondola). */
    private static final String[] MODES = {"TRAM", "SUBWAY", "RAIL", "BUS", "FERRY", "FUNICULAR", "FUNICULAR"};

    private TransportStyles() {
    }

    /** GraphHopper's blocked route types (bit n blocks type n) for the app's flags. */
    public static int toBlockedRouteTypes(int flags) {
        // Shifts the flags down one bit, inverts them and keeps seven bits. 254 gives 0, so
        // nothing is blocked; 238, which has the bus bit 16 clear, gives 8, which blocks route
        // type 3.
        return ~(flags >> 1) & 0x7F;
    }

    /** WALK for a walking leg, else the mode of its line's GTFS route type (BUS when unknown). */
    public static String getMode(Trip.Leg leg) {
        if (!(leg instanceof Trip.PtLeg)) {
            return "WALK";
        }
        Trip.PtLeg ptLeg = (Trip.PtLeg) leg;
        GraphHopperGtfs hopper = GraphHopperHelper.getInstance().getCurrentHopper();
        // A missing hopper, feed or route falls through as type -1, which getMode turns into BUS.
        GTFSFeed feed = hopper == null ? null : hopper.getGtfsStorage().getGtfsFeeds().get(ptLeg.feed_id);
        Route route = feed == null ? null : feed.routes.get(ptLeg.route_id);
        return getMode(route == null ? -1 : route.route_type);
    }

    /** The mode of a GTFS route type, BUS when unknown. */
    public static String getMode(int routeType) {
        return routeType < 0 || routeType >= MODES.length ? "BUS" : MODES[routeType];
    }

    /** Walking is always allowed; a transit mode when the flag of one of its route types is set. */
    public static boolean isModeEnabled(int flags, String mode) {
        if ("WALK".equals(mode)) {
            return true;
        }
        for (int type = 0; type < MODES.length; type++) {
            // Both cable car types map to FUNICULAR, so that mode is on when bit 6 or bit 7 is
            // set. For BUS with flags 238, bit 4 is clear and the result is false.
            if (MODES[type].equals(mode) && (flags & (1 << (type + 1))) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The line colour of a leg on the map: violet for walking as the walking route, one colour a transit mode. */
    public static int getLegColor(android.content.Context context, com.cyrotia.audioguide.data.transport.Leg leg) {
        // A null mode counts as walking, and BUS or any unknown mode gets the default colour.
        String mode = leg.getMode() == null ? "WALK" : leg.getMode();
        switch (mode) {
            case "WALK":
                return context.getResources().getColor(com.cyrotia.audioguide.spb.R.color.color_violet);
            case "TRAM":
                return 0xFFE53935;
            case "SUBWAY":
                return 0xFF1E88E5;
            case "RAIL":
                return 0xFF5D4037;
            case "FERRY":
                return 0xFF00ACC1;
            case "FUNICULAR":
                return 0xFFFB8C00;
            default:
                return 0xFF43A047;
        }
    }
}

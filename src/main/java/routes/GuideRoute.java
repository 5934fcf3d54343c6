/*
 * Turns a backend route into a tours-panel route with map points, walking minutes and metres, and
 * formats the last two for display. The constructor treats a missing path as empty and turns each
 * row of the path into a LatLng.
 */
package routes;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.Locale;

/** A guide route of the destination: its path, walking time (minutes) and length (metres). */
public class GuideRoute extends Route {

    private final LatLng[] points;
    private final int duration;
    private final double distance;

    public GuideRoute(int id, com.cyrotia.mtg.model.mobile.Route route) {
        super(id, route.getName(), route.getSummary(), route.getPhoto());
        double[][] path = route.getPoints() == null ? new double[0][] : route.getPoints();
        points = new LatLng[path.length];
        // Each row's [0] and [1] become the LatLng constructor's first and second arguments. A row
        // shorter than two entries throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < path.length; i++) points[i] = new LatLng(path[i][0], path[i][1]);
        duration = route.getDuration();
        distance = route.getDistance();
    }

    public LatLng[] getPoints() {
        return points;
    }

    public LatLng[] getPathPoints() {
        return points;
    }

    public int getDuration() {
        return duration;
    }

    public double getDistance() {
        return distance;
    }

    /** "45 min", "1 h" or "1 h 30 min". */
    public String getDurationText() {
        // Integer division and remainder split the minutes. 90 gives 1 and 30, so "1 h 30 min". 45
        // gives "45 min", 120 gives "2 h" and 0 gives "0 min".
        int hours = duration / 60, minutes = duration % 60;
        if (hours == 0) return minutes + " min";
        return minutes == 0 ? hours + " h" : hours + " h " + minutes + " min";
    }

    /** In kilometres with one decimal in the locale's form, e.g. "2.4 km". */
    public String getDistanceText(Locale locale) {
        // Metres are divided by 1000 and rounded to one decimal, so 2400 gives 2.4. The locale
        // picks the decimal mark, so a German locale prints "2,4 km".
        return String.format(locale, "%.1f km", distance / 1000);
    }
}

/*
 * Only holds the Snapshot type; the private constructor keeps the holder itself from being made.
 */
package bus;

import com.cyrotia.audioguide.data.AppData;

import java.util.ArrayList;
import java.util.List;

import poi.PoiItem;
import routes.Route;

/** The guide route that the event bus holds for the map, as snapshots of it are taken. */
public final class RouteHolder {

    private RouteHolder() {
    }

    /** The route selected when the snapshot was taken, with the destination's POIs shown along it. */
    public static final class Snapshot {
        private final Route route;
        private final List<PoiItem> items;

        public Snapshot(Route route) {
            this.route = route;
            // With no route the list is empty. With any route it is the destination's located
            // points at that moment, not limited to the route, in a list built fresh by getPOIs.
            this.items = route == null ? new ArrayList<PoiItem>() : AppData.getInstance().getPOIs(false);
        }

        public List<PoiItem> getItems() {
            return items;
        }
    }
}

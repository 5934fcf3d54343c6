/*
 * Runnable that may run on any thread and moves its work onto the activity's UI thread. There it
 * adds the given markers to the map and clears transport markers. When the map is the VTM adapter,
 * it also draws a route preview through the points of all the adapter's markers, then redraws the
 * map.
 */
package app.listeners;

import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;
import poi.PoiItem;

import java.util.ArrayList;

public final class MarkerUpdateTask implements Runnable {
    public final FastMapActivity activity;
    public final ArrayList<Marker> markers;

    public MarkerUpdateTask(FastMapActivity activity, ArrayList<Marker> markers) {
        this.activity = activity;
        this.markers = markers;
    }

    @Override
    public void run() {
        // The map view is changed only inside this inner runnable, so all view updates happen on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Marker marker : markers) {
                    activity.mapView.addMarker(marker);
                }
                boolean gpsRequested = FastMapActivity.isGpsRequested;
                activity.clearTransportMarkers();
                if (activity.mapView instanceof VtmMapViewAdapter) {
                    ArrayList<LatLng> pointsList = new ArrayList<>();
                    for (Marker marker : ((VtmMapViewAdapter) activity.mapView).getMarkers().keySet()) {
                        // Markers whose related object is a PoiItem with the id "hotel_location"
                        // are left out of the preview. Markers with no related object, or with one
                        // of another type, are kept.
                        if (marker.getRelatedObject() == null || !(marker.getRelatedObject() instanceof PoiItem) || !((PoiItem) marker.getRelatedObject()).poi.getId().equals("hotel_location")) {
                            pointsList.add(marker.getPoint());
                        }
                    }
                    activity.drawRoutePreview(pointsList);
                }
                activity.mapView.invalidate();
            }
        });
    }
}

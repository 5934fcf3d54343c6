/*
 * A TimerTask, so run executes on the Timer's thread and calls updateMap(true) on the view's map
 * each time it fires.
 */
package app.ui.listeners;

import com.cyrotia.audioguide.ui.components.MapView;

import java.util.TimerTask;

/** Asks a map view's map to draw again, so that markers and lines changed since show. */
public class MapRefreshTask extends TimerTask {

    private final MapView mapView;

    public MapRefreshTask(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void run() {
        mapView.getMap().updateMap(true);
    }
}

/*
 * A single-method callback in which the zoom level is a float.
 */
package app.ui.listeners;

/** Told the zoom level a map view reached when it fitted a path on the screen. */
public interface RouteZoomCallback {

    void onZoomChanged(float zoomLevel);
}

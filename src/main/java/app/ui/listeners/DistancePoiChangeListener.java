/*
 * A single-method callback with no arguments, so it only signals that a switch happened.
 */
package app.ui.listeners;

/** Told when the strip switches distances between the distance POI and GPS. */
public interface DistancePoiChangeListener {

    void onDistancePoiChanged();
}

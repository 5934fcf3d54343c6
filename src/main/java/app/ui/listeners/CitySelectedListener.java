/*
 * A single-method callback that receives the chosen city's id.
 */
package app.ui.listeners;

/** Told when a city marker is chosen on the destination map. */
public interface CitySelectedListener {
    void onCitySelected(String id);
}

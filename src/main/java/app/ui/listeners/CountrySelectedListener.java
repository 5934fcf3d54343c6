/*
 * A single-method callback in which zoom is an integer level and target a LatLng.
 */
package app.ui.listeners;

import com.cyrotia.mtg.model.mobile.LatLng;

/** Told when a country marker is chosen on the destination map, with the zoom and centre to show. */
public interface CountrySelectedListener {
    void onCountrySelected(int zoom, LatLng target, String id);
}

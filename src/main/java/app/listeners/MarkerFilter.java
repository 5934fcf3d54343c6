/*
 * A predicate deciding whether a map marker at a given position is accepted.
 */
package app.listeners;

import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.mtg.model.mobile.LatLng;

public interface MarkerFilter {
    boolean accept(LatLng position, Marker marker);
}

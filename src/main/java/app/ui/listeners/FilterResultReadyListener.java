/*
 * A single-method callback that receives the filtered POI list.
 */
package app.ui.listeners;

import java.util.List;

import poi.PoiItem;

/** Handed the POIs that the filter view's tags and search word let through. */
public interface FilterResultReadyListener {

    void onFilterResultReady(List<PoiItem> result);
}

/*
 * Callbacks of MapView. Each one gets the view that fired it, so one listener can serve several
 * maps, and the marker callbacks pass the Marker itself, whose related object tells what was hit.
 */
package com.cyrotia.audioguide.data.map;

import com.cyrotia.audioguide.ui.components.MapView;
import com.cyrotia.mtg.model.mobile.LatLng;

/** Told what the user does on a map view: moving and turning it, and taps and long presses on markers and on the map. */
public interface MapViewListener {

    void onMapMove(MapView mapView);

    void onMapRotate(MapView mapView, float degrees);

    void onShowMarker(MapView mapView, Marker marker);

    void onHideMarker(MapView mapView, Marker marker);

    void onTapMarker(MapView mapView, Marker marker);

    void onTapMap(MapView mapView, LatLng position);

    void onLongPressMarker(MapView mapView, Marker marker);

    void onLongPressMap(MapView mapView, LatLng position);
}

/*
 * Runnable that adds one POI marker to the route map. It takes the list item at the stored index,
 * casts it to PoiItem and passes it with the flag to the map fragment.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import poi.PoiItem;

import java.util.List;

public final class RouteMarkerRunnable implements Runnable {
    public final HotelInfoRouteActivity activity;
    public final List items;
    public final int index;
    public final boolean flag;

    public RouteMarkerRunnable(HotelInfoRouteActivity activity, List list, int i, boolean flag) {
        this.activity = activity;
        this.items = list;
        this.index = i;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Any exception, such as an index past the end of the list or an element that is not a
        // PoiItem, is caught and dropped, so that marker is simply not added.
        try {
            PoiItem poi = (PoiItem) this.items.get(this.index);
            activity.mapFragment.addPoiMarker(activity.mapFragment.mapView, poi, this.flag);
        } catch (Exception e) {
        }
    }
}

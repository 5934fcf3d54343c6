/*
 * Filter popup listener that carries the route activity and one filter group entry, both fixed at
 * construction; its class body adds no methods of its own.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.hotels.filter.FilterEntry;
import app.hotels.filter.FullScreenFilterPopup;

public final class RouteItemCallback implements FullScreenFilterPopup.FullScreenFilterListener {
    public final HotelInfoRouteActivity activity;
    public final FilterEntry item;

    public RouteItemCallback(HotelInfoRouteActivity activity, FilterEntry groupItem) {
        this.activity = activity;
        this.item = groupItem;
    }
}

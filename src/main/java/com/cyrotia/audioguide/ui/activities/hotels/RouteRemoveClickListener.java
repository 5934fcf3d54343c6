/*
 * Confirm handler for removing a route entry. The entry leaves routeItems and the route panel only
 * when none of its children is selected. In every case the selection is cleared, the panel
 * container is hidden when a panel exists, and the confirm dialog is dismissed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterEntry;

public final class RouteRemoveClickListener implements View.OnClickListener {
    public final HotelInfoRouteActivity activity;
    public final FilterEntry item;


    public RouteRemoveClickListener(HotelInfoRouteActivity activity1, FilterEntry fe) {
        this.activity = activity1;
        this.item = fe;
    }

    @Override
    public final void onClick(View v) {
        // Starts true, so an entry with no children counts as removable.
        boolean b = true;
        for (FilterEntry kid : this.item.getChildren()) {
            if (kid.selected) {
                b = false;
                break;
            }
        }
        if (b) {
            this.activity.routeItems.remove(this.item.key);
            this.activity.routePanel.removeItem(this.item.key);
        }
        this.activity.selectedItem = null;
        if (this.activity.routePanel != null) {
            this.activity.routePanel.container.setVisibility(View.GONE);
        }
        this.activity.confirmDialog.dialog.dismiss();
    }
}

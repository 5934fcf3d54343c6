/*
 * Runs when the route editor panel closes: it clears the route selection, takes every drawn route
 * and the start and end markers off the map, puts the calculated walking route back, and sets the
 * add button's visibility from favorites mode.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;

/**
 * Told by the map's route editor panel when it closes: the map drops the shown route's path and
 * its start and end markers, and keeps a calculated walking route.
 */
public final class RoutePanelCloseListener {
    public final FastMapActivity activity;

    public RoutePanelCloseListener(FastMapActivity activity) {
        this.activity = activity;
    }

    public void onPanelClosed() {
        AppData.getInstance().setSelectedRouteId(-1);
        activity.selectedRoute = null;
        // clearRoutes removes every drawn route, the calculated one included, so that route has to
        // be added again below; when none was calculated the map is left without a route.
        activity.mapView.clearRoutes();
        activity.mapView.removeMarker(AppData.getInstance().getStartPoint());
        activity.mapView.removeMarker(AppData.getInstance().getEndPoint());
        if (AppData.getInstance().getCalculatedRoutePath() != null) {
            activity.mapView.addRoute(AppData.getInstance().getCalculatedRoutePath());
        }
        // The add button is shown only in favorites mode and is otherwise removed from the layout.
        activity.addFab.setVisibility(AppData.getInstance().isFavoritesMode() ? View.VISIBLE : View.GONE);
    }
}

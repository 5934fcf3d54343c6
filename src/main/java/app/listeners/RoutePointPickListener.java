/*
 * Starts picking a map location for a route point. It centres the map on the edited route's first
 * point, or on the current map centre when the route is null or has no points, shows a tip for one
 * second and installs a position selector. On its first call, the selector removes itself, moves
 * the held point to the picked location, refreshes the route panel and the map points, saves the
 * route to favorites and reapplies the current zoom.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

public final class RoutePointPickListener implements View.OnClickListener {

    public final Point point;
    public final RouteActivity routeActivity;

    public RoutePointPickListener(RouteActivity activity, Point point) {
        this.routeActivity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View v) {
        UserRoute r = AppData.getInstance().getEditedUserRoute();
        if (r != null && !r.getPoints().isEmpty()) {
            // This local point is only the centring target; the selector below writes to the
            // listener's point field.
            Point point = r.getPoints().get(0);
            routeActivity.moveMapTo(new LatLng(point.getLat().doubleValue(), point.getLng().doubleValue()));
        } else {
            routeActivity.moveMapTo(routeActivity.mapFragment.mapView.getMapCenter());
        }

        routeActivity.editPanel.hideMenu();
        routeActivity.showTimedDialog(1000L, routeActivity.getString(R.string.planning_tool_select_point_tip));
        AppData.getInstance().setPositionSelector(new MarkerFilter() {
            @Override
            public final boolean accept(LatLng location, Marker marker) {
                // Clearing the selector before anything else makes it a one-shot pick.
                AppData.getInstance().setPositionSelector(null);
                point.setLat(location.getLat());
                point.setLng(location.getLng());
                routeActivity.routeEditorPanel.setRoute(AppData.getInstance().getEditedUserRoute());
                routeActivity.refreshRoutePoints();
                FavoritesHelper.addFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                RouteMapFragment mapFragment = routeActivity.mapFragment;
                mapFragment.onZoomChanged(mapFragment.mapView.getZoomLevel());
                return false;
            }
        });
    }
}

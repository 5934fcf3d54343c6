/*
 * Click handler that lets the user move one point of the route being edited by picking a new spot
 * on the map. It draws the calculation area around the first route point, or around the map center
 * when there is no route or the route is empty. It then hides the edit panel, shows a tip and
 * installs a one-shot position selector. On the next pick, the selector removes itself, writes the
 * picked coordinates into the point, refreshes the editor panel and route area, and saves the
 * route as a favorite.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

public final class EditRoutePointClickListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final Point point;

    public EditRoutePointClickListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick(View v) {
        UserRoute route = AppData.getInstance().getEditedUserRoute();
        // Short-circuiting keeps getPoints() from being called on a null route.
        if (route == null || route.getPoints().isEmpty()) {
            activity.drawCalculationArea(activity.mapView.getMapCenter());
        } else {
            Point first = route.getPoints().get(0);
            LatLng start = new LatLng(first.getLat().doubleValue(), first.getLng().doubleValue());
            boolean gpsRequested = FastMapActivity.isGpsRequested;
            activity.drawCalculationArea(start);
        }
        activity.editPanel.hidePanel();
        activity.showTimedDialog(3000L, activity.getString(R.string.planning_tool_select_point_tip));
        AppData.getInstance().setPositionSelector(new MarkerFilter() {
            @Override
            public boolean accept(LatLng latLng, Marker marker) {
                // The selector is cleared first, so it fires only once, even if a later step
                // throws.
                AppData.getInstance().setPositionSelector(null);
                point.setLat(latLng.getLat());
                point.setLng(latLng.getLng());
                // The edited route is read again here instead of reusing the earlier local, so the
                // panel gets whatever route is current when the pick happens.
                activity.routeEditorPanel.setRoute(AppData.getInstance().getEditedUserRoute());
                FastMapActivity.refreshRouteArea(activity);
                FavoritesHelper.addFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                activity.mapView.getZoomLevel();
                return false;
            }
        });
    }
}

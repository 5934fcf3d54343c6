/*
 * Click handler on the route screen that hides the edit panel's menu, turns on edit mode for that
 * panel and shows the held point in it.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class RoutePointEditListener implements View.OnClickListener {

    public final Point point;
    public final RouteActivity routeActivity;

    public RoutePointEditListener(RouteActivity activity, Point point) {
        this.routeActivity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View v) {
        routeActivity.editPanel.hideMenu();
        routeActivity.editPanel.setEditMode(true);
        routeActivity.editPanel.showRoutePoint(point);
    }
}

/*
 * Click handler on the route screen that hides the edit panel's menu and the panel, then passes
 * the held point to the route editor panel's deletePoint.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class RoutePointDeleteListener implements View.OnClickListener {
    public final Point point;
    public final RouteActivity routeActivity;

    public RoutePointDeleteListener(RouteActivity activity, Point point) {
        this.routeActivity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View v) {
        routeActivity.editPanel.hideMenu();
        routeActivity.editPanel.hidePanel();
        routeActivity.routeEditorPanel.deletePoint(point);

    }
}

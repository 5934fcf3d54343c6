/*
 * Click handler on the route screen that hides the edit panel and its menu, removes the held point
 * from the edited user route's point list, and then calls updatePoints on the route editor panel.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class RouteEditorPointDeleteListener implements View.OnClickListener {
    public final Point point;
    public final RouteActivity routeActivity;

    public RouteEditorPointDeleteListener(RouteActivity activity, Point point) {
        this.routeActivity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View v) {
        routeActivity.editPanel.hideMenu();
        routeActivity.editPanel.hidePanel();
        RouteEditorPanel panel = routeActivity.routeEditorPanel;
        // Removal matches by equals; when the point is not in the list, nothing changes, but the
        // panel still refreshes.
        AppData.getInstance().getEditedUserRoute().getPoints().remove(point);
        panel.updatePoints();
    }
}

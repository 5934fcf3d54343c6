/*
 * Click handler that closes the edit panel and its menu, deletes the held point straight from the
 * edited user route's point list, and has the route editor panel reload the points.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class MapPointRemoveListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final Point point;

    public MapPointRemoveListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View view) {
        activity.editPanel.hideMenu();
        activity.editPanel.hidePanel();
        RouteEditorPanel panel = activity.routeEditorPanel;
        // List.remove matches by equals; if the point is absent, nothing is removed, but
        // updatePoints still runs.
        AppData.getInstance().getEditedUserRoute().getPoints().remove(point);
        panel.updatePoints();
    }
}

/*
 * Click handler that hides the edit panel's menu, switches that panel into edit mode and shows the
 * held route point in it; edit mode is set before the point is shown.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class MapPointEditModeListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final Point point;

    public MapPointEditModeListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View view) {
        activity.editPanel.hideMenu();
        activity.editPanel.setEditMode(true);
        activity.editPanel.showRoutePoint(point);
    }
}

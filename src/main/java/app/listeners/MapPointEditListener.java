/*
 * Click handler that hides the edit panel's menu and the panel itself, then asks the route editor
 * panel to remove the held point.
 */
package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class MapPointEditListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final Point point;

    public MapPointEditListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View view) {
        activity.editPanel.hideMenu();
        activity.editPanel.hidePanel();
        // Removal goes through the panel's removePoint rather than through the route's point list
        // directly.
        activity.routeEditorPanel.removePoint(point);
    }
}

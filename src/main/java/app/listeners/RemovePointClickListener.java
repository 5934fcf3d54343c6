package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class RemovePointClickListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final Point point;

    public RemovePointClickListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick(View v) {
        // Hides and clears the edit panel before the point moves forward in the route editor
        // (move back is removePoint, as in RouteMapFragment's menu).
        activity.editPanel.hidePanel();
        activity.editPanel.clearMenu();
        activity.routeEditorPanel.deletePoint(point);
    }
}

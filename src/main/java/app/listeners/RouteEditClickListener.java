package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteEditClickListener implements View.OnClickListener {

    public final RouteActivity activity;

    public RouteEditClickListener(RouteActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View hiddenView) {
        // Edit mode is switched on before rename starts on the route editor panel.
        this.activity.routeEditorPanel.setEditMode(true);
        this.activity.routeEditorPanel.hideMenu();
    }
}

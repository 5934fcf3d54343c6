package app.listeners;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;

/**
 * Switches the route editor panel into edit mode, then hides its menu.
 */
public final class MapEditModeToggleListener implements View.OnClickListener {
    public final FastMapActivity activity;

    public MapEditModeToggleListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.routeEditorPanel.setEditMode(true);
        activity.routeEditorPanel.hideMenu();
    }
}

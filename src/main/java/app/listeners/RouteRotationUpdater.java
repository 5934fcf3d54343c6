/*
 * Runnable that sets the compass icon's rotation to the map view's current rotation each time it
 * runs.
 */
package app.listeners;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteRotationUpdater implements Runnable {
    public final RouteActivity activity;

    public RouteRotationUpdater(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.compassIcon.setRotation(activity.mapFragment.mapView.getMapRotation());
    }
}

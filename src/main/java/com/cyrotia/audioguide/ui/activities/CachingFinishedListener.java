/*
 * Guards the marker redraw so that a late notice reaches neither a destroyed map screen nor one
 * whose map view does not exist yet.
 */
package com.cyrotia.audioguide.ui.activities;

/** Told by AppData when POI photos came into memory: the map redraws its markers with them. */
public final class CachingFinishedListener {
    public final FastMapActivity activity;

    public CachingFinishedListener(FastMapActivity activity) {
        this.activity = activity;
    }

    /** Runs on the main thread. */
    public void onCachingFinished() {
        if (!activity.isDestroyed() && activity.mapView != null) {
            activity.updateMarkers();
        }
    }
}

/*
 * Animation end callback for the route map. Once the marker animation finishes, it hides the
 * animated marker and then switches the map view to the tracking mode captured at construction, so
 * tracking resumes only after the animation ends.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.view.animation.Animation;

import anim.AnimationEndAdapter;

import com.cyrotia.audioguide.data.map.TrackingMode;

public final class RouteAnimationEndListener extends AnimationEndAdapter {
    public final HotelInfoRouteActivity activity;
    public final TrackingMode trackingMode;

    public RouteAnimationEndListener(HotelInfoRouteActivity activity, TrackingMode mode) {
        this.activity = activity;
        this.trackingMode = mode;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.mapFragment.animatedMarker.setVisibility(View.GONE);
        activity.mapFragment.mapView.setUserLocationTrackingMode(this.trackingMode);
    }
}

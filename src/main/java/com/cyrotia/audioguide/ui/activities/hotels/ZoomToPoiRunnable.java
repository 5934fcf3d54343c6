/*
 * Runnable that sets the route map's zoom. If the launching intent carries a true zoomToPoi extra,
 * it collects the locations of the given POIs near the map's default center and zooms the map to
 * their bounds, passing each zoom change on to the map fragment. Otherwise it just reports the
 * current zoom level to the fragment.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.ui.listeners.RouteZoomCallback;
import poi.PoiItem;
import app.listeners.RouteMapFragment;
import utils.ActionUtils;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class ZoomToPoiRunnable implements Runnable {
    public final HotelInfoRouteActivity activity;
    public final List pois;

    public ZoomToPoiRunnable(HotelInfoRouteActivity activity, List pois) {
        this.activity = activity;
        this.pois = pois;
    }

    @Override
    public void run() {
        // Any exception in either branch, such as a POI with a null location, is caught and
        // ignored.
        try {
            // A missing intent, missing extras or an absent zoomToPoi key all take the else
            // branch, since getBoolean defaults to false.
            if (this.activity
                    .getIntent() != null &&
                    this.activity.getIntent().getExtras() != null &&
                    this.activity.getIntent().getExtras()
                            .getBoolean(
                                    "zoomToPoi"
                            )) {
                // Zoom to the POIs lying within 15 km of the default center
                LatLng ext = RouteMapFragment.getDefaultCenter();
                ArrayList<LatLng> list = new ArrayList<>();
                for (PoiItem poiItem : (List<PoiItem>) this.pois) {
                    LatLng loc = poiItem.location;
                    // Only points strictly under the limit are kept: a POI at 14,999 is added, one
                    // at 15,000 is not. If no POI qualifies, zoomToBounds receives an empty list.
                    if (
                            ActionUtils.distanceBetween(
                                    loc.getLat(),
                                    loc.getLng(),
                                    ext.getLat(),
                                    ext.getLng()
                            ) < 15000.0) {
                        list.add(loc);
                    }
                }
                this.activity.mapFragment.mapView.zoomToBounds(list, new RouteZoomCallback() {
                    @Override
                    public void onZoomChanged(float z) {
                        ZoomToPoiRunnable.this.activity.mapFragment.onZoomChanged(z);
                    }
                });
            } else {
                this.activity.mapFragment
                        .onZoomChanged(this.activity.mapFragment.mapView.getZoomLevel());
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Dialog button handler for HotelInfoServicesActivity that starts a location permission request
 * and carries along the region to check.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.misc.RegionLocation;

/**
 * On click, asks for the location permissions; LocationPermissionCallback then checks the stored
 * region.
 */
public final class LocationRegionClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    /**
     * Region handed on to LocationPermissionCallback, which receives the outcome of the permission
     * request.
     */
    public final RegionLocation region;

    public LocationRegionClickListener(HotelInfoServicesActivity activity, RegionLocation region) {
        this.activity = activity;
        this.region = region;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The request asks for the shared AGActionBarActivity.locationPermissions list.
        activity.requestPermissionsWithListener(AGActionBarActivity.locationPermissions, new LocationPermissionCallback(activity, region));
    }

}

/*
 * Handles the result of a permission request for the services activity. Whether the permission is
 * granted or denied, it asks the activity to check the visitor location for the stored region.
 * Only on grant does it first call DelayScheduler with 60000.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.mtg.model.misc.RegionLocation;

import location.DelayScheduler;

public final class LocationPermissionCallback extends PermissionRequestListener {
    public final HotelInfoServicesActivity activity;
    public final RegionLocation location;

    public LocationPermissionCallback(HotelInfoServicesActivity activity1, RegionLocation location1) {
        this.activity = activity1;
        this.location = location1;
    }

    @Override
    public final void onPermissionsGranted() {
        DelayScheduler.instance.schedule(60000L);
        this.activity.checkVisitorLocation(this.location);
    }

    @Override
    public final void onPermissionsDenied() {
        this.activity.checkVisitorLocation(this.location);
    }
}

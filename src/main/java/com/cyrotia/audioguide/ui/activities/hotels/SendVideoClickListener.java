/*
 * Connects a permission request to HotelInfoHotelAndCityEnterActivity: when the requested
 * permissions are granted, startHotelDownload runs on the activity given at construction.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;

/**
 * Below Android 11 the hotel's download waits for the storage permission
 * (ActivityDialogClickListener mode 0): once it is granted, the download starts.
 */
public final class SendVideoClickListener extends PermissionRequestListener {

    public final HotelInfoHotelAndCityEnterActivity activity;

    public SendVideoClickListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsGranted() {
        activity.startHotelDownload();
    }
}

/*
 * Dialog button handler that asks the start page's AppUpdateManager to complete a downloaded
 * update, which installs it and restarts the app.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class RestartUpdateClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoStartPageActivity activity;

    public RestartUpdateClickListener(HotelInfoStartPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.appUpdateManager.completeUpdate();
    }

}

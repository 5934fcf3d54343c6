/*
 * Dialog button listener that, for any button, calls completeUpdate on the services activity's
 * appUpdateManager to finish an app update held by that manager.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class UpdateCompleteClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    public UpdateCompleteClickListener(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.appUpdateManager.completeUpdate();
    }
}

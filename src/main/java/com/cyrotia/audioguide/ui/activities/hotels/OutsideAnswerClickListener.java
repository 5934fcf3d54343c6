/*
 * Handles the user's "outside" answer in HotelInfoServicesActivity: it clears the dialog flag,
 * records the state and the prompt time, resets the time count and starts background loads.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import app.prefs.AppPreferences;

public final class OutsideAnswerClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    public OutsideAnswerClickListener(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        activity.gpsDialogShown = false;

        HotelInfoServicesActivity.locationState = HotelInfoServicesActivity.LocationState.OUTSIDE_BY_USER_ANSWER;

        // Wall-clock milliseconds kept in a static field, so all instances of the activity share
        // it.
        HotelInfoServicesActivity.lastGpsPromptMillis = System.currentTimeMillis();

        AppPreferences.instance.setTimeCount(0);

        activity.startBackgroundLoads();

    }

}

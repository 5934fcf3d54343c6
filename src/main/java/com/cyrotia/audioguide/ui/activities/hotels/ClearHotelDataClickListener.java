/*
 * Handles the confirm button of a dialog for the current hotel. With no network it only shows a
 * toast. Otherwise it passes the stored hotel id to addDisPushOwners and removes it through
 * removeEnPushOwners and removeMustBePushOwners. It then clears the owner id to unsubscribe and
 * calls FirebaseService.unsubscribe.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

public final class ClearHotelDataClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public ClearHotelDataClickListener(HotelInfoHotelAndCityEnterActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The preference lists change only when online, so an offline tap leaves them as they
        // were.
        if (!NetworkUtils.isNetworkAvailable()) {
            AGActionBarActivity.showToast(this.activity.getResources().getString(R.string.network_unavailable));
        } else {
            AppPreferences.instance.addDisPushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeEnPushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeMustBePushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.setOwnerIdToUnsubscribe(null);
            FirebaseService.unsubscribe();
        }
    }
}

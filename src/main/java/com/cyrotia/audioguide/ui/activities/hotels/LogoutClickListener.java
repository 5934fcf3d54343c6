/*
 * Dialog button handler that turns off push for the current hotel. Offline, it only shows a
 * network toast and changes nothing. Online, it adds the hotel id to the disabled owners and
 * removes it from the enabled and must-be owners. It then clears the owner stored for
 * unsubscribing and calls FirebaseService.unsubscribe.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import utils.NetworkUtils;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    public final AGActionBarActivity activity;

    public LogoutClickListener(final AGActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (!NetworkUtils.isNetworkAvailable()) {
            AGActionBarActivity.showToast(this.activity.getResources().getString(R.string.network_unavailable));
        } else {
            // Each preference call fetches getHotelId again; all changes are made before
            // unsubscribe runs.
            AppPreferences.instance.addDisPushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeEnPushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeMustBePushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.setOwnerIdToUnsubscribe(null);
            FirebaseService.unsubscribe();
        }
    }
}

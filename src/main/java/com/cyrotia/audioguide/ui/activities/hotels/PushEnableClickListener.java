/*
 * Dialog button handler that turns on push for the current hotel. Offline, it shows a network
 * toast. If areNotificationsEnabled reports false for the app name string, it shows a dialog
 * asking to allow push, with settings and cancel buttons. Otherwise it adds the hotel id to the
 * enabled owners, removes it from the disabled owners and calls FirebaseService.subscribe.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import utils.NetworkUtils;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import dialogs.DialogFactory;

public final class PushEnableClickListener implements DialogInterface.OnClickListener {
    public final AGActionBarActivity activity;

    public PushEnableClickListener(final AGActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The checks run in order, network first and then notifications, so preferences change
        // only when both pass.
        if (!NetworkUtils.isNetworkAvailable()) {
            AGActionBarActivity.showToast(this.activity.getResources().getString(R.string.network_unavailable));
        } else if (!AGActionBarActivity.areNotificationsEnabled(this.activity, AGApplication.appContext.getString(R.string.app_name_any))) {
            // Notifications are blocked: offer to open the system settings
            DialogFactory.DialogBuilders.INSTANCE.createDialog
                    (this.activity,
                            "",
                            this.activity.getString(R.string.allow_push),
                            this.activity.getString(R.string.go_to_settings),
                            this.activity.getString(R.string.text_button_cancel),
                            new ImageLoadListener(this.activity),
                            null,
                            R.layout.alert_dialog_white).show();
        } else {

            // Mirrors LogoutClickListener: the enabled owners gain the id and the disabled owners
            // lose it before the subscribe call.
            AppPreferences.instance.addEnPushOwners(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeDisPushOwners(AppPreferences.instance.getHotelId());
            FirebaseService.subscribe();
        }
    }
}

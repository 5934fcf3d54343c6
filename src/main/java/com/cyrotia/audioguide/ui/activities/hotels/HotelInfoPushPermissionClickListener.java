/*
 * Dialog button handler that subscribes the current hotel to push messages. When offline it stops
 * with a toast. If the app's notifications are enabled, it adds the hotel id to the enabled push
 * owners, removes it from the disabled ones and calls FirebaseService.subscribe. If they are
 * disabled, it shows a dialog offering to open the settings instead.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import dialogs.DialogFactory;
import app.prefs.AppPreferences;
import utils.NetworkUtils;

public final class HotelInfoPushPermissionClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;


    public HotelInfoPushPermissionClickListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dx, int x) {
        final HotelInfoHotelAndCityEnterActivity activity = this.activity;

        // Checked first, so preferences stay unchanged when there is no network.
        boolean onLine = NetworkUtils.isNetworkAvailable();

        if (!onLine) {
            AGActionBarActivity.showToast(activity.getResources().getString(R.string.network_unavailable));
            return;
        }

        // check notifications permission
        final boolean areNotificationsEnabled = AGActionBarActivity.areNotificationsEnabled(activity,
                AGApplication.instance.getString(R.string.app_name_any));

        // The check uses the activity and the app_name_any string. When it fails, neither owner
        // list is touched and only the settings dialog appears.
        if (areNotificationsEnabled) {
            // subscribe
            AppPreferences.instance.addEnPushOwners(
                    AppPreferences.instance.getHotelId());
            // Removing the hotel from the disabled owners before subscribe makes the
            // update see the hotel as enabled.
            AppPreferences.instance.removeDisPushOwners(AppPreferences.instance.getHotelId());
            FirebaseService.subscribe();

        } else {
            // offer to allow notifications in the settings
            DialogFactory.DialogBuilders.INSTANCE
                    .createDialog(activity, "", activity.getString(R.string.allow_push),
                            activity.getString(R.string.go_to_settings),
                            activity.getString(R.string.text_button_cancel),
                            new ImageLoadListener(activity), null, R.layout.alert_dialog_white)
                    .show();
        }

    }
}

/*
 * Dialog confirmation that adds the current hotel to the enabled push owners, removes it from the
 * disabled ones and updates push subscriptions. It then refreshes the subscribe section and the
 * tabs.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;

import app.prefs.AppPreferences;

public final class HotelInfoSubscribeClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoServicesActivity activity;


    public HotelInfoSubscribeClickListener(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferences.instance.addEnPushOwners(AppPreferences.instance.getHotelId());
        AppPreferences.instance.removeDisPushOwners(AppPreferences.instance.getHotelId());
        FirebaseService.updateSubscriptions();

        final View view = activity.findViewById(R.id.subscribe_layout);
        // The subscribe section may be missing from the layout. When present, it is redrawn if
        // subscribing is still available for subscribeOwnerId and hidden otherwise.
        if (null != view) {
            if (activity.isSubscribeAvailable(activity.subscribeOwnerId)) {
                activity.updateSubscribeLayout();
            } else {
                view.setVisibility(View.GONE);
            }
        }

        activity.refreshTabs(activity);
    }
}

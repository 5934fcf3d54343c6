/*
 * Dialog button listener that, for any button, asks the hotel-and-city entry activity to remove a
 * city stored offline. It passes on the anchor view, key and parameter map captured when the
 * dialog was built.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

public final class CityEnterDialogClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoHotelAndCityEnterActivity activity;
    public final View anchorView;
    public final String key;
    public final Map params;

    public CityEnterDialogClickListener(HotelInfoHotelAndCityEnterActivity activity, View anchorView, String key, Map params) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.key = key;
        this.params = params;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.removeCityOffline(anchorView, key, params);
    }
}

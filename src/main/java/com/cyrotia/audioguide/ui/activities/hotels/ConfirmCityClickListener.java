/*
 * Dialog button listener that, when pressed, hands its stored view, city id and options map to the
 * activity's removePartnerOffline. All three values are fixed at construction, so one instance
 * serves exactly one city.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

public final class ConfirmCityClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;
    public final View view;
    public final String cityId;
    public final Map options;

    public ConfirmCityClickListener(HotelInfoHotelAndCityEnterActivity activity, View view, String cityId,
                             Map options) {
        this.activity = activity;
        this.view = view;
        this.cityId = cityId;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removePartnerOffline(this.view, this.cityId, this.options);
    }
}

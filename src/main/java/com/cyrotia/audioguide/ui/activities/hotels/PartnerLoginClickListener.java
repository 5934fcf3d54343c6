/*
 * Dialog button handler that loads the partner named by the two strings, registering the device
 * first when no login is stored. When both a token and a user id are saved, it calls loadPartner
 * directly. Otherwise it runs DeviceRegistrationTask with a DeviceForm and the joined strings
 * under the tag "R_A". When no device id is available, it shows an error toast instead.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import utils.NetworkUtils;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.DeviceForm;

public final class PartnerLoginClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoParentForLoadPartnerActivity activity;
    public final String first;
    public final String second;

    public PartnerLoginClickListener(final HotelInfoParentForLoadPartnerActivity activity, final String first, final String second) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Both the token and the user id must be non-empty; if either is empty, the registration
        // path is taken.
        if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()) {
            this.activity.loadPartner(this.first, this.second);
        } else {
            final String devId = NetworkUtils.getDeviceId();
            if (devId != null) {
                final Object[] devForm = new Object[]{new DeviceForm(devId),
                        this.first + '|' + this.second};
                this.activity.executeTask(new HotelInfoParentForLoadPartnerActivity.DeviceRegistrationTask(), devForm, "R_A");
            } else {
                AGActionBarActivity.showToast(this.activity.getString(R.string.something_went_wrong));
            }
        }
    }
}

/*
 * Dialog button handler shared by two activities and chosen by kind. Kind 0 resets the current
 * hotel's download tracking in HotelInfoHotelAndCityEnterActivity. Any other kind records that the
 * user answered they are inside, then starts background loads in HotelInfoServicesActivity.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.prefs.AppPreferences;

import java.util.Timer;

public final class DialogOptionClickListener implements DialogInterface.OnClickListener {

    public final AGActionBarActivity activity;

    /**
     * Selects the branch and so fixes the activity's real type: each branch casts the activity,
     * and a mismatch throws ClassCastException on click.
     */
    public final int kind;

    public DialogOptionClickListener(AGActionBarActivity activity, int kind) {

        this.kind = kind;

        this.activity = activity;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (kind) {

                case (0):
                    HotelInfoHotelAndCityEnterActivity hoctivity = (HotelInfoHotelAndCityEnterActivity)activity;

                    Timer timer;
                    String hotel = AppPreferences.instance.getHotelId();

                    // The hotel's old check timer is cancelled and removed before
                    // startTimerForHotel runs, so it stops before tracking restarts.
                    if ((timer = AppData.getInstance().getCheckDlsTimerForHotel2().get(hotel))!= null) {
                        timer.cancel();
                        AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotel);
                    }

                    // Clearing the stored percentage and showing the cancel image reset this
                    // hotel's progress state before the timer restarts.
                    AppData.getInstance().getHotelsPercents().remove(hotel);
                    if (hoctivity.avatarView != null) {
                        hoctivity.avatarView.setImageResource(R.drawable.cancel);
                    }
                    AppData.getInstance().startTimerForHotel();
                    hoctivity.refreshSpinner();
                    break;

                default:
                    HotelInfoServicesActivity services = (HotelInfoServicesActivity)activity;
                    services.gpsDialogShown = false;
                    HotelInfoServicesActivity.locationState = HotelInfoServicesActivity.LocationState.INSIDE_BY_USER_ANSWER;
                    // The stored time count is reset to zero before the loads start, as in the
                    // "outside" answer handler.
                    AppPreferences.instance.setTimeCount(0);
                    services.startBackgroundLoads();
                    break;
            }

    }

}

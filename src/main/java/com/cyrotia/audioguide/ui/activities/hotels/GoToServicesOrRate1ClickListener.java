/*
 * Click listener with two modes chosen by kind. Kind 0 treats the target as the hotel-and-city
 * activity and opens its hotel services screen with the clicked view. Any other kind casts the
 * target to a RateView and sets its rating to 1, so the target type must match the kind.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

public final class GoToServicesOrRate1ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public GoToServicesOrRate1ClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((HotelInfoHotelAndCityEnterActivity) this.target).goToHotelServicesActivity(v);
                return;
            default:
                RateView rate = (RateView) this.target;
                rate.setRating(1);
                return;
        }
    }
}

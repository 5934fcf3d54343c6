/*
 * Forwards touches on the city view to the activity's cityGestureDetector; returning its result
 * tells the view whether the event was consumed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

public final class CityTouchListener implements View.OnTouchListener {

    public final HotelInfoHotelAndCityEnterActivity activity;

    public CityTouchListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return activity.cityGestureDetector.onTouchEvent(event);
    }

}

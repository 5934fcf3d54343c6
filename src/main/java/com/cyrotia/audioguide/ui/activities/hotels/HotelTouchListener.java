/*
 * Forwards touches on the hotel view to the activity's hotelGestureDetector; returning its result
 * tells the view whether the event was consumed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

public final class HotelTouchListener implements View.OnTouchListener {

    public final HotelInfoHotelAndCityEnterActivity activity;

    public HotelTouchListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return activity.hotelGestureDetector.onTouchEvent(event);
    }

}

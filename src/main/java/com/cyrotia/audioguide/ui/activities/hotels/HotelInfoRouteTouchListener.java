/*
 * On the down event of a touch, resets the route view and selects the first tab. Every touch
 * action plays the press animation, and none is consumed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class HotelInfoRouteTouchListener implements View.OnTouchListener {
    public final HotelInfoRouteActivity activity;

    public HotelInfoRouteTouchListener(HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.activity.resetView();
            this.activity.selectTab(0);
        }

        return false;
    }
}
